/*
 * Backs the token-assignment page by pairing one TokenAssignDataBean with a TokenAssignManageBean
 * built around it. reset hands the work to that processor.
 */
package com.dc.esb.monitor.view.monitor.flowControl.tokenAssign;

import com.dc.esb.monitor.view.MPage;
import com.dc.esb.monitor.view.monitor.DataBean;

public class TokenAssign implements MPage{

	public static final String BEANID ="tokenAssign";
	public static final String NODEID ="tokenAssignNode";

	private DataBean elementContainer = new TokenAssignDataBean();


	/**
	 * Fields initialize in declaration order, so elementContainer is already set here and the
	 * processor receives that same bean instance.
	 */
	private TokenAssignManageBean formProcessor = new TokenAssignManageBean(elementContainer);

	public DataBean getElementContainer() {
		return elementContainer;
	}

	public void setElementContainer(DataBean elementContainer) {
		this.elementContainer = elementContainer;
	}

	public TokenAssignManageBean getFormProcessor() {
		return formProcessor;
	}

	public void setFormProcessor(TokenAssignManageBean val) {
		this.formProcessor = val;
	}

	@Override
	public void toFirstPage(String nodeid) {
	}

	public String reset(){
		formProcessor.reset();
		// The caller always receives the fixed outcome string "return", whatever the reset did.
		return "return";
	}

}
