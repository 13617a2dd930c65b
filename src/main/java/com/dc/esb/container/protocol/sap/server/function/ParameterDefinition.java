package com.dc.esb.container.protocol.sap.server.function;

import java.io.Serializable;

/**
 * One parameter of an SAP function: name, type, length, offsets and flags.
 */
public class ParameterDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every value is stored as given, with no range or consistency check. Unset numbers stay 0.
	 */
	private String paramName;
	/**
	 * This class gives type and flags no meaning; they are raw ints passed through unchanged.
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
