package com.dc.eai.data;

/**
 * A typed leaf of the data tree. Every value set is converted to the Java type of the field's
 * FieldType (String, Integer, Long, Float or Double), so getValue always returns that type.
 */
public class Field extends AtomData {

	private FieldAttr attr;

	/**
	 * Null means the field has no value; otherwise this is the Java type of the field's FieldType.
	 */
	private Object value;

	public Field(FieldAttr attr) {
		this.attr = attr;
	}

	public FieldAttr getAttr() {
		return attr;
	}

	public FieldType getFieldType() {
		return attr.getType();
	}

	public Object getValue() {
		return value;
	}

	/**
	 * A numeric field parses the trimmed text; blank text leaves it without a value.
	 */
	public void setValue(String value) {
		// A string field keeps blank text as it is. Only numeric fields treat blank text as no
		// value.
		if (value == null || (getFieldType() != FieldType.FIELD_STRING && value.trim().length() == 0)) {
			this.value = null;
			return;
		}
		switch (getFieldType()) {
		case FIELD_INT:
			// Text that is not a number throws NumberFormatException, and the old value stays.
			this.value = Integer.valueOf(value.trim());
			break;
		case FIELD_LONG:
			this.value = Long.valueOf(value.trim());
			break;
		case FIELD_FLOAT:
			this.value = Float.valueOf(value.trim());
			break;
		case FIELD_DOUBLE:
			this.value = Double.valueOf(value.trim());
			break;
		default:
			this.value = value;
		}
	}

	public void setValue(int value) {
		setNumber(Integer.valueOf(value));
	}

	public void setValue(long value) {
		setNumber(Long.valueOf(value));
	}

	public void setValue(float value) {
		setNumber(Float.valueOf(value));
	}

	public void setValue(double value) {
		setNumber(Double.valueOf(value));
	}

	/**
	 * Integer types drop the fraction of a floating value; a string field keeps its text form.
	 */
	private void setNumber(Number number) {
		switch (getFieldType()) {
		case FIELD_INT:
			// 3.9 becomes 3. A long beyond the int range wraps, as intValue does.
			value = Integer.valueOf(number.intValue());
			break;
		case FIELD_LONG:
			value = Long.valueOf(number.longValue());
			break;
		case FIELD_FLOAT:
			value = Float.valueOf(number.floatValue());
			break;
		case FIELD_DOUBLE:
			value = Double.valueOf(number.doubleValue());
			break;
		default:
			// A string field stores the number's text, so 2.5f is stored as "2.5".
			value = number.toString();
		}
	}

	/**
	 * The value as an int: a number loses its fraction, a text is parsed.
	 */
	public int intValue() {
		if (value instanceof Number)
			return ((Number) value).intValue();
		// A text value must hold a whole number, or NumberFormatException is thrown.
		return Integer.parseInt(strValue().trim());
	}

	/**
	 * The value as text, or null when the field has none.
	 */
	public String strValue() {
		return value == null ? null : value.toString();
	}

	/**
	 * The named attribute of the field: value, type (its name), length or scale; other names give
	 * null.
	 */
	public Object getAttribute(String name) {
		// Names match ignoring case. Length and scale come back as Integer.
		if ("value".equalsIgnoreCase(name))
			return value;
		if ("type".equalsIgnoreCase(name))
			return getFieldType().getName();
		if ("length".equalsIgnoreCase(name))
			return attr.getLength();
		if ("scale".equalsIgnoreCase(name))
			return attr.getScale();
		return null;
	}

	public String toString() {
		return strValue();
	}
}
