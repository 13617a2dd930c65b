/*
 * Page holder that builds a LogConfigDataBean and hands that same instance to a
 * LogConfigManageBean, so the form processor edits the container the page exposes; reset delegates
 * to the processor and returns the navigation outcome "return".
 */
package com.dc.esb.monitor.view.monitor.log.logConfig;

import com.dc.esb.monitor.view.MPage;
import com.dc.esb.monitor.view.monitor.DataBean;

public class LogConfig implements MPage
{
    public static final String BEANID = "logConfig";
    public static final String NODEID = "logConfigNode";
    
	private DataBean elementContainer;
	private LogConfigManageBean formProcessor;
	
	public LogConfig()
	{
		this.elementContainer = new LogConfigDataBean();
		this.formProcessor = new LogConfigManageBean(this.elementContainer);
	}
	
	@Override
	public void toFirstPage(String tplid) 
	{
	}
	
	public DataBean getElementContainer() 
	{
		return this.elementContainer;
	}
	
	public void setElementContainer(DataBean dataBean)
	{
		this.elementContainer = dataBean;
	}
	
	public LogConfigManageBean getFormProcessor()
	{
		return this.formProcessor;
	}
	
	public void setFormProcessor(LogConfigManageBean formProcessor) 
	{
		this.formProcessor = formProcessor;
	}
	
	public String reset()
	{
		this.formProcessor.reset();
		return "return";
	}
}
