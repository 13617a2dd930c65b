/*
 * Page object for the flow configuration screen: it pairs one TransConfigDataBean, held as the
 * element container, with a TransConfigManageBean built around that same instance, and reset
 * delegates to that processor.
 */
package com.dc.esb.monitor.view.monitor.trans.transconfig;

import com.dc.esb.monitor.view.MPage;
import com.dc.esb.monitor.view.monitor.DataBean;

public class TransConfig implements MPage {

	public final static String BEANID = "transConfig";

	public final static String NODEID = "transConfigNode";

	private DataBean elementContainer = new TransConfigDataBean();

	/**
	 * Field initializers run in order, so the processor receives the bean created above; replacing
	 * the container later through the setter does not change what the processor holds.
	 */
	private TransConfigManageBean formProcessor = new TransConfigManageBean(elementContainer);

	public TransConfig() {

	}

	public DataBean getElementContainer(){
		return elementContainer;
    }

	public void setElementContainer(DataBean value){
		this.elementContainer = value;
    }

	public TransConfigManageBean getFormProcessor(){
		return formProcessor;
    }

	public void setFormProcessor(TransConfigManageBean  value){
		this.formProcessor = value;
    }

	@Override
	public void toFirstPage(String nodeid) {
	}

	public String reset(){
		formProcessor.reset();
		// Always answers the outcome "return".
		return "return";
	}
}
