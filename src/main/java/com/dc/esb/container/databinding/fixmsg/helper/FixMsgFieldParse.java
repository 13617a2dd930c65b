package com.dc.esb.container.databinding.fixmsg.helper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * Reads one field of a fixed-format message. A string field is the defined number of bytes; an
 * llvar/lllvar field is its length in characters, written as plain digits (as
 * FixmsgTool.adjustValueAttr writes it), then the value. After parse, getLength() is the length of
 * the value without its prefix.
 */
public class FixMsgFieldParse {

	private final FixmessageType type;

	private final String encoding;

	private int length;

	public FixMsgFieldParse(FixmessageType type, int length, String encoding) {
		this.type = type;
		this.length = length;
		this.encoding = encoding;
	}

	public int getLength() {
		return length;
	}

	public FixmessageValue parse(byte[] buf, int pos) throws ParseException, UnsupportedEncodingException {
		if (type == FixmessageType.string) {
			check(buf, pos, length);
			return new FixmessageValue(type, new String(buf, pos, length, encoding), length);
		}
		int maxDigits = type == FixmessageType.llvar ? 2 : 3;
		// The prefix has as many digits as the length has, so the widest prefix that reads as a
		// length without leading zeros and fits in the message is taken.
		for (int digits = maxDigits; digits >= 1; digits--) {
			if (pos + digits > buf.length)
				continue;
			String prefix = new String(buf, pos, digits, encoding);
			if (!prefix.matches("[1-9][0-9]*|0"))
				continue;
			int len = Integer.parseInt(prefix);
			String value = len == 0 ? "" : null;
			if (value == null) {
				int end = pos + digits;
				// the length counts characters: take bytes until that many characters are read
				for (int n = len; n <= buf.length - end; n++) {
					String s = new String(buf, end, n, encoding);
					if (s.length() == len) {
						value = s;
						length = n;
						break;
					}
					if (s.length() > len)
						break;
				}
			} else {
				length = 0;
			}
			if (value != null)
				return new FixmessageValue(type, value, length);
		}
		throw new ParseException("No " + type + " field at " + pos, pos);
	}

	private static void check(byte[] buf, int pos, int len) throws ParseException {
		if (pos < 0 || len < 0 || pos > buf.length - len)
			throw new ParseException("Insufficient data for field of length " + len, pos);
	}
}
