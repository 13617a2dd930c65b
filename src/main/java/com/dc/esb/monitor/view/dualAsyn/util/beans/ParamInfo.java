package com.dc.esb.monitor.view.dualAsyn.util.beans;

import com.dc.esb.monitor.view.DataObject;

/**
 * One parameter of a dual-async node: name, value, type and whether it is required (a required
 * parameter cannot be removed). Required is kept as the text "true"/"false" of the template.
 */
public class ParamInfo extends DataObject {
	private String paramName;
	private String paramValue;
	private String paramType;
	/**
	 * Kept as the text "true" or "false". Compare it as a string: null or any other text counts as
	 * neither.
	 */
	private String requiredParam;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	public String getRequiredParam() {
		return requiredParam;
	}

	public void setRequiredParam(String requiredParam) {
		this.requiredParam = requiredParam;
	}
}
