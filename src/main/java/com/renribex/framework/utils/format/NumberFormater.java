package com.renribex.framework.utils.format;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats a number with the scale of its field: scale digits after the point, rounded half up,
 * without exponent. The length is the field's total width and does not cut the text.
 */
public class NumberFormater {

	public String execute(Double value, int length, int scale) {
		// Double.toString gives the shortest decimal text, so 2.675 stays 2.675 and rounds to 2.68
		// at scale 2. A null value throws.
		return format(new BigDecimal(value.toString()), scale);
	}

	public String execute(Float value, int length, int scale) {
		return format(new BigDecimal(value.toString()), scale);
	}

	private String format(BigDecimal value, int scale) {
		// A negative scale is treated as 0.
		return value.setScale(Math.max(scale, 0), RoundingMode.HALF_UP).toPlainString();
	}
}
