package com.dc.esb.monitor.view.reversal.reversalconfig;

import com.dc.esb.monitor.view.MPage;
import com.dc.esb.monitor.view.monitor.DataBean;

/**
 * Page entry for reversal configuration; the form processor is built around this page's own data
 * bean.
 */
public class RevConfig implements MPage {

	/**
	 * bean id
	 */
	public static final String BEANID = "revConfig";

	/**
	 * node id
	 */
	public static final String NODEID = "revConfigNode";

	/**
	 * data model
	 */
	private DataBean elementContainer = new RevConfigDataBean();

	/**
	 * form processor
	 */
	private RevConfigManageBean formProcessor = new RevConfigManageBean(
			elementContainer);

	/**
	 * @return the elementContainer
	 */
	public DataBean getElementContainer() {
		return elementContainer;
	}

	/**
	 * @param elementContainer
	 *            the elementContainer to set
	 */
	public void setElementContainer(DataBean elementContainer) {
		this.elementContainer = elementContainer;
	}

	/**
	 * @return the formProcessor
	 */
	public RevConfigManageBean getFormProcessor() {
		return formProcessor;
	}

	/**
	 * @param value
	 *            the formProcessor to set
	 */
	public void setFormProcessor(RevConfigManageBean value) {
		this.formProcessor = value;
	}

	public void toFirstPage(String nodeid) {
	}

	/**
	 * Clears the form and returns the "return" navigation outcome.
	 */
	public String reset() {
		formProcessor.reset();
		return "return";
	}
}
