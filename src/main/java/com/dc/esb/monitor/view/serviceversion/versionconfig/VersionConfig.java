/*
 * Page object for service version configuration: it creates one VersionConfigDataBean and passes
 * that same instance to a VersionConfigManageBean, so the form bean and the processor work on one
 * shared object. Page navigation and reset are handed on to the processor.
 */
package com.dc.esb.monitor.view.serviceversion.versionconfig;

import com.dc.esb.monitor.view.MPage;
import com.dc.esb.monitor.view.monitor.DataBean;

public class VersionConfig implements MPage
{
	public static final String BEANID = "versionConfig";
	public static final String NODEID = "versionConfigNode";
	
	private DataBean elementContainer;
	private VersionConfigManageBean formProcessor;
	
	public VersionConfig()
	{
		// Created first because the processor constructor on the next line casts this instance and
		// keeps it as its form bean.
		elementContainer = new VersionConfigDataBean();
		formProcessor = new VersionConfigManageBean(elementContainer);
	}
	
	public DataBean getElementContainer() 
	{
		return elementContainer;
	}
	public void setElementContainer(DataBean elementContainer) 
	{
		this.elementContainer = elementContainer;
	}
	public VersionConfigManageBean getFormProcessor() 
	{
		return formProcessor;
	}
	public void setFormProcessor(VersionConfigManageBean formProcessor) 
	{
		this.formProcessor = formProcessor;
	}
	
	/* (non-Javadoc)
	 * @see com.dc.esb.monitor.view.MPage#toFirstPage(java.lang.String)
	 */
	@Override
	public void toFirstPage(String nodeid) 
	{
		// Null guard, since setFormProcessor may have replaced the processor with null.
		if (formProcessor != null){
			formProcessor.toFirstPage(nodeid);
		}
	}
	
	
	/**
	 * <code>返回</code> reset() | <p>return: String</p>
	 */
	public String reset()
	{	
		formProcessor.reset();
		return "return";
	}	
	
	
}
