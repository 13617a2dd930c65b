/*
 * Validates and normalises a typed variable at construction. The name and type must be non-blank,
 * and a non-null value is converted to the Java wrapper for its type string. Numeric and boolean
 * types turn an empty string into zero or false, while string, date, time and dateTime keep the
 * value's text. A null value only checks that the type is known and leaves the value as the empty
 * string from the field initializer. The setters afterwards change fields with no further checks.
 */
package com.dc.esb.monitor.mapping.data_info;

import java.io.Serializable;

public class VariableInfo implements Serializable {

	public static final String TYPE_INT = "int";

	public static final String TYPE_STRING = "string";

	public static final String TYPE_DOUBLE = "double";

	public static final String TYPE_FLOAT = "float";

	public static final String TYPE_BOOLEAN = "boolean";

	public static final String TYPE_LONG = "long";

	public static final String TYPE_DATE = "date";
	public static final String TYPE_TIME = "time";
	public static final String TYPE_DATETIME = "dateTime";
	public static final String TYPE_INTEGER = "integer";

	//变量名
	private String name = "";

	//变量类型
	private String type = "";

	//变量值
	private Object value = "";

	//描述
	private String desc = "";

	/**
	 * Type matching is exact and case-sensitive, since trim is used only for the blank check. For
	 * example, "int " with a trailing space or "Int" is rejected as invalid.
	 */
	public VariableInfo(String name, String type, Object value)
			throws Exception {
		//变量名、变量类型不许为空！
		if (name == null || name.trim().length() == 0)
			throw new Exception("变量名不能为空！");
		if (type == null || type.trim().length() == 0)
			throw new Exception("变量类型不能为空！");
		// isType stays false only when the type matches none of the ten constants. It is tested
		// after both branches, so an unknown type fails whether the value is null or not.
		boolean isType = false;

		this.name = name;
		this.type = type;

		//判断变量值与类型是否匹配
		if (value != null) {
			try {
				//判断整型
				if (type.equals(TYPE_INT)) {
					isType = true;
					// Worked cases: "" gives Integer 0 and "42" gives 42. A Double 3.5 becomes the
					// text "3.5", fails Integer parsing, and is rethrown below as a mismatch.
					if (!value.toString().equals(""))
						this.value = new Integer(value.toString());
					else
						this.value = new Integer("0");
				}

				//判断布尔型
				if (type.equals(TYPE_BOOLEAN)) {
					isType = true;
					// Boolean parsing never fails: any text other than "true", ignoring case,
					// gives false.
					if (!value.toString().equals(""))
						this.value = new Boolean(value.toString());
					else
						this.value = new Boolean("false");
				}

				//判断双精度型
				if (type.equals(TYPE_DOUBLE)) {
					isType = true;
					if (!value.toString().equals(""))
						this.value = new Double(Double.parseDouble(value
								.toString()));
					else
						this.value = new Double("0.0");

				}

				//判断浮点型
				if (type.equals(TYPE_FLOAT)) {
					isType = true;
					if (!value.toString().equals(""))
						this.value = new Float(value.toString());
					else
						this.value = new Float("0.0");
				}

				//判断字符型
				if (type.equals(TYPE_STRING)) {
					isType = true;
					this.value = value.toString();
				}

				//判断长整型
				if (type.equals(TYPE_LONG)) {
					isType = true;
					if (!value.toString().equals(""))
						this.value = new Long(value.toString());
					else
						this.value = new Long("0");
				}

				//判断日期型
				if (type.equals(TYPE_DATE)) {
					isType = true;
					this.value = value.toString();
				}

				//判断时间型
				if (type.equals(TYPE_TIME)) {
					isType = true;
					this.value = value.toString();
				}

				//判断日期/时间型
				if (type.equals(TYPE_DATETIME)) {
					isType = true;
					this.value = value.toString();
				}

				//判断整型
				if (type.equals(TYPE_INTEGER)) {
					isType = true;
					if (!value.toString().equals(""))
						 this.value = new Integer(value.toString());
					else
						 this.value = new Integer("0");
				}

			} catch (Exception e) {
				
				// Every parse failure in the branches above ends here, and the message carries
				// both the value and the type.
				throw new Exception("变量值与变量类型不匹配！变量值为：" + value.toString()
						+ ";变量类型为:" + type);
			}
		} else {
			isType = type.equals(TYPE_INT) || type.equals(TYPE_STRING)
					|| type.equals(TYPE_DOUBLE) || type.equals(TYPE_FLOAT)
					|| type.equals(TYPE_BOOLEAN) || type.equals(TYPE_LONG)
					|| type.equals(TYPE_DATE) || type.equals(TYPE_TIME)
					|| type.equals(TYPE_DATETIME) || type.equals(TYPE_INTEGER);
		}

		if (!isType) {
			throw new Exception("变量类型无效！");
		}
	}

	public VariableInfo(String name, String type, Object value, String desc)
			throws Exception {
		// desc is assigned only after validation passes and may be null; getDescription then
		// returns "".
		this(name, type, value);
		this.desc = desc;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Object getValue() {
		if (value == null)
			return "";
		else
			return value;
	}
	/**
	 * Bypasses the type check, so a value of any class can replace the converted one.
	 */
	public void setValue(Object value) {
		this.value = value;
	}
	public String getDescription() {
		if (desc == null)
			return "";
		else
			return desc;
	}
	public void setDescription(String desc) {
		this.desc = desc;
	}
	public  void setName(String name){
		this.name=name;
	}
}
