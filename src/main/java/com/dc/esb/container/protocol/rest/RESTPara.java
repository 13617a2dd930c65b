package com.dc.esb.container.protocol.rest;

/**
 * One REST call: the path appended to the configured URI, the HTTP method and the data sent.
 */
public class RESTPara {

	/**
	 * These values are fixed at construction because there are no setters. The parameter may be
	 * any object, including null.
	 */
	private String path;
	private String operationType;
	private Object parameter;

	public RESTPara(String path, String operationType, Object parameter) {
		this.path = path;
		this.operationType = operationType;
		this.parameter = parameter;
	}

	public String getPath() {
		return path;
	}

	public String getOperationType() {
		return operationType;
	}

	public Object getParameter() {
		return parameter;
	}
}
