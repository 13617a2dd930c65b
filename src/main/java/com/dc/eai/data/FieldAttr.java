package com.dc.eai.data;

/**
 * The declared type, length and scale (digits after the point) of a Field.
 */
public class FieldAttr {

	private FieldType type;

	private int length;

	private int scale;

	/**
	 * Scale defaults to 0. There are no setters, so an attribute stays as it was built.
	 */
	public FieldAttr(FieldType type, int length) {
		this(type, length, 0);
	}

	public FieldAttr(FieldType type, int length, int scale) {
		this.type = type;
		this.length = length;
		this.scale = scale;
	}

	public FieldType getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public int getScale() {
		return scale;
	}
}
