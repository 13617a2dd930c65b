package com.dc.esb.monitor.view.configMng.protocolmng;

import com.dc.esb.monitor.view.DataObject;

/**
 * One parameter of a SAP function on the SAP protocol page: its name, type, length, offset,
 * decimals and flags, as the SAP server function's ParameterDefinition holds them.
 */
public class SAPFunctionParam extends DataObject {
	private String paramName;
	/**
	 * Type, length, offset, decimals and flags are kept as the plain ints of the parameter
	 * definition. They are 0 until set, and no range is checked.
	 */
	private int type;
	private int length;
	private int offset;
	private int decimals;
	private int flags;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
}
