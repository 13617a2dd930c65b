/*
 * Holds the settings read for one switch-case element of a service block: a mode, an expression
 * stored as xpath, a map of cases, a namespace map, an encoding, impl, merge and a connection
 * character. All but the parser are given to the constructor; the parser, the encoding and the
 * connection character can be replaced afterwards through setters.
 */
package com.dc.esb.container.util.common;

import com.dc.esb.container.service.serviceIdentify.interfaces.MessageParser;

import java.util.Map;

/**
 * <p>
 * A bean to store case element's information of service block
 * </p>
 */
public class SwitchCase{

	private String mode = "";

	private String xpath = ""; //xpath of switchcase element in service block

	private Map<String, String> cases = null;  //store case elements of service block

	private Map<String, String> namespace = null;

	private String encode = null;
	
	private String impl = "";
	
	private String merge = "";
	
	
	private MessageParser parser;
	
	//String connection character
	private String connchar = "";


	/**
	 * The maps are kept by reference, so later changes to the caller's maps show through getCases
	 * and getNamespace.
	 */
	public SwitchCase(String mode, String expression, Map<String, String> cases,
			Map<String, String> namespace, String encode, String impl,String merge,String connchar) {

		this.mode = mode;
		this.xpath = expression;
		this.cases = cases;
		this.namespace = namespace;
		this.encode = encode;
		this.impl = impl;
		this.merge = merge;
		this.connchar = connchar;
	}

	public String getMode() {
		return mode;
	}

	public String getXpath() {
		return xpath;
	}

	public Map<String, String> getCases() {
		return this.cases;
	}

	public Map<String, String> getNamespace() {
		return this.namespace;
	}

	public String getEncode() {
		return this.encode;
	}
	
	public void setEncode(String encode) {
		this.encode = encode;
	}
	
	public String getImpl(){
		return this.impl;
	}
	
	/**
	 * Returns the merge value given to the constructor; the field has no setter.
	 */
	public String gerMerge(){
		return this.merge;
	}
	
	public MessageParser getParser() {
		return parser;
	}

	public void setParser(MessageParser parser) {
		this.parser = parser;
	}


	@Override
	public String toString() {
		return "SwitchCase [cases=" + cases + ", encode=" + encode + ", impl="
				+ impl + ", merge=" + merge + ", mode=" + mode + ", namespace="
				+ namespace + ", xpath=" + xpath + ", connchar=" + connchar + "]";
	}

	public String getConnchar() {
		return connchar;
	}

	public void setConnchar(String connchar) {
		this.connchar = connchar;
	}

}
