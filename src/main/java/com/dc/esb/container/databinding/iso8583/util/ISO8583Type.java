package com.dc.esb.container.databinding.iso8583.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The ISO 8583 field types: fixed NUMERIC and ALPHA fields take their length from the rules,
 * LLVAR and LLLVAR carry a length prefix, the dates, TIME and AMOUNT have the length of the type.
 */
public enum ISO8583Type {

	NUMERIC(true, 0), ALPHA(true, 0), LLVAR(false, 0), LLLVAR(false, 0),
	DATE10(false, 10), DATE4(false, 4), DATE_EXP(false, 4), TIME(false, 6), AMOUNT(false, 12);

	private final boolean needsLength;

	private final int length;

	ISO8583Type(boolean needsLength, int length) {
		this.needsLength = needsLength;
		this.length = length;
	}

	public boolean needsLength() {
		return needsLength;
	}

	public int getLength() {
		return length;
	}

	/** Dates and times as the digits of the type: MMddHHmmss, MMdd, yyMM, HHmmss. */
	public String format(Date value) {
		String pattern;
		if (this == DATE10)
			pattern = "MMddHHmmss";
		else if (this == DATE4)
			pattern = "MMdd";
		else if (this == DATE_EXP)
			pattern = "yyMM";
		else if (this == TIME)
			pattern = "HHmmss";
		else
			throw new IllegalArgumentException("Cannot format date as " + this);
		return new SimpleDateFormat(pattern).format(value);
	}

	/** ALPHA is padded with spaces on the right, NUMERIC with zeros on the left, to length. */
	public String format(String value, int length) {
		if (this == ALPHA) {
			StringBuilder sb = new StringBuilder(value == null ? "" : value);
			while (sb.length() < length)
				sb.append(' ');
			return sb.length() > length ? sb.substring(0, length) : sb.toString();
		} else if (this == NUMERIC || this == AMOUNT) {
			String digits = value == null ? "" : value.trim();
			if (digits.length() > length)
				throw new IllegalArgumentException("Numeric value is larger than the field: " + value);
			StringBuilder sb = new StringBuilder();
			while (sb.length() + digits.length() < length)
				sb.append('0');
			return sb.append(digits).toString();
		} else if (this == LLVAR || this == LLLVAR) {
			return value;
		}
		return value;
	}

	public String format(long value, int length) {
		return format(String.valueOf(value), length);
	}

	/** An amount as its cents, zero-padded to length digits. */
	public String format(BigDecimal value, int length) {
		if (this != AMOUNT)
			return format(value.toPlainString(), length);
		return format(value.movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString(), length);
	}
}
