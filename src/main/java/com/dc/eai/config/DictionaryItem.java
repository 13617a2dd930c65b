package com.dc.eai.config;

import com.dc.eai.data.FieldType;

/** One entry of the data dictionary: a field's name, type, length and scale. */
public class DictionaryItem {

	/**
	 * A plain holder: type stays null and length and scale stay 0 until they are set.
	 */
	private String name;

	private FieldType type;

	private int length;

	private int scale;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}
