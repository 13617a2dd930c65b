package com.dc.eai.data;

/**
 * The value types a Field can hold; the name is the form used in message descriptions.
 */
public enum FieldType {

	FIELD_STRING("string"), FIELD_INT("int"), FIELD_LONG("long"), FIELD_FLOAT("float"), FIELD_DOUBLE("double");

	private final String name;

	private FieldType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Looks a type up by its name, ignoring case; an unknown or null name gives null.
	 */
	public static FieldType getEnum(String name) {
		if (name != null) {
			for (FieldType type : values()) {
				// The name is trimmed and its case ignored, so " INT " finds FIELD_INT.
				if (type.name.equalsIgnoreCase(name.trim()))
					return type;
			}
		}
		return null;
	}
}
