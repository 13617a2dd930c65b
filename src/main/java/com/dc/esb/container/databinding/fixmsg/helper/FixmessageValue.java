package com.dc.esb.container.databinding.fixmsg.helper;

/** A field value read from a fixed-format message, with its type and length in bytes. */
public class FixmessageValue {

	private final FixmessageType type;

	private final String value;

	private final int length;

	public FixmessageValue(FixmessageType type, String value, int length) {
		this.type = type;
		this.value = value;
		this.length = length;
	}

	public FixmessageType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public int getLength() {
		return length;
	}
}
