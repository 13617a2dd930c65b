/*
 * WSDL part of a service description: the operation name, the inherited element name and content,
 * and an optional map of related files.
 */
package com.dc.esb.monitor.impls.metadata.description;

import java.util.Map;

public class WSDLElement extends BaseElement{

	/**
	 * 操作名称
	 */
	private String operation;
	
	private Map<String, byte[]> ele;
	
	public Map<String, byte[]> getRelation(){
		return ele;
	}
	
	public void setRelation(Map<String, byte[]> wsdl){
		this.ele = wsdl;
	}
	
	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
}
