/*
 * Page bean for manual reversal that pairs a ManualRevDataBean with a ManualRevManageBean built on
 * that same instance; reset is delegated to the processor.
 */
package com.dc.esb.monitor.view.reversal.manualreversal;

import com.dc.esb.monitor.view.MPage;
import com.dc.esb.monitor.view.monitor.DataBean;

public class ManualRev implements MPage {

	public static final String BEANID = "manualRev";

	public static final String NODEID = "manualRevNode";

	private DataBean elementContainer_ = new ManualRevDataBean();

	private ManualRevManageBean formProcessor_ = new ManualRevManageBean(
			elementContainer_);

	public DataBean getElementContainer() {
		return elementContainer_;
	}

	/**
	 * Replacing the container leaves the processor working on its original instance.
	 */
	public void setElementContainer(DataBean elementContainer) {
		elementContainer_ = elementContainer;
	}

	public ManualRevManageBean getFormProcessor() {
		return formProcessor_;
	}

	public void setFormProcessor(ManualRevManageBean value) {
		formProcessor_ = value;
	}

	@Override
	public void toFirstPage(String nodeid) {
	}
	
	/**
	 * Clears the form through the processor and returns the outcome string "return".
	 */
	public String reset(){
		formProcessor_.reset();
		return "return";
	}
}
