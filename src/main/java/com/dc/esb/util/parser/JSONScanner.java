/*
 * Walks a byte array with a single cursor, bufferIndex, and keeps the byte under it in ch. Each
 * reader starts on the first byte of a token and leaves ch on the byte after it, so a caller can
 * check getCurrent and choose the next reader. Readers return raw token text: escapes are not
 * decoded and numbers are not converted.
 */
package com.dc.esb.util.parser;

import java.io.UnsupportedEncodingException;

public class JSONScanner {
	private static byte[] nullLowerCase = {'n', 'u', 'l', 'l'};
	private static byte[] nullUpperCase = {'N', 'U', 'L', 'L'};

	private static byte[] trueLowerCase = {'t', 'r', 'u', 'e'};
	private static byte[] trueUpperCase = {'T', 'R', 'U', 'E'};

	private static byte[] falseLowerCase = {'f', 'a', 'l', 's', 'e'};
	private static byte[] falseUpperCase = {'F', 'A', 'L', 'S', 'E'};

	private byte ch;

	private final byte[] buffer;

	private int bufferIndex;

	private final int buflen;

	/**
	 * Starting at -1 and pre-incrementing loads the first byte into ch; an empty array leaves
	 * bufferIndex at -1 and ch at 0.
	 */
	public JSONScanner(byte[] input) {
		buffer = input;

		buflen = buffer.length;

		bufferIndex = -1;
		ch = buflen > 0 ? buffer[++bufferIndex] : 0;

		skipWhitespace();
	}

	/**
	 * Expects the cursor on an opening quote. Bytes are counted up to a quote that is not escaped,
	 * the bytes between the quotes are decoded as UTF-8 with backslashes kept, and ch moves past
	 * the closing quote.
	 */
	public String getString() {
		int offset = bufferIndex;
		int length = 0;

		for (;;) {
			byte ch = buffer[++bufferIndex];

			if (ch == '\"') {
				if (bufferIndex > 1) {
					if (!isEscaped(bufferIndex, offset)) {
						this.ch = buffer[++bufferIndex];
						try {
							return new String(buffer, offset + 1, length,
									"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						return "";
					}
				}
			}

			length++;
		}
	}

	/**
	 * An odd run of backslashes before index, counted no further back than start, means the quote
	 * is escaped: in "a\"b" one backslash escapes the quote, and in "a\\" two leave the last quote
	 * closing.
	 */
	private boolean isEscaped(int index, int start) {
		int count = 0;
		while (index - 1 - count > start && buffer[index - 1 - count] == '\\') {
			count++;
		}
		return (count & 1) == 1;
	}

	public final byte getCurrent() {
		return this.ch;
	}

	public final static boolean isWhitespace(byte ch) {
		return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t'
				|| ch == '\f' || ch == '\b';
	}

	// 是否空报文
	public boolean isBlankInput() {
		for (int i = 0; i < buflen; i++) {
			byte ch = buffer[i];
			if (!isWhitespace(ch)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Lookup table indexed by unsigned byte value; it flags the same six bytes that isWhitespace
	 * tests.
	 */
	private static boolean[] whitespaceFlags = new boolean[256];
	static {
		whitespaceFlags[' '] = true;
		whitespaceFlags['\n'] = true;
		whitespaceFlags['\r'] = true;
		whitespaceFlags['\t'] = true;
		whitespaceFlags['\f'] = true;
		whitespaceFlags['\b'] = true;
	}

	public final void skipWhitespace() {
		// Stops on the last byte even if that byte is whitespace, so the cursor never passes the
		// array end; masking with 0xFF turns bytes above 127 into valid indexes.
		while (whitespaceFlags[ch & 0xFF] && bufferIndex + 1 < buflen) {
			ch = buffer[++bufferIndex];
		}
	}

	/**
	 * Returns the byte under the cursor and loads the following byte into ch.
	 */
	public final byte incrementBufferPosition() {
		byte current = buffer[bufferIndex];
		ch = buffer[++bufferIndex];
		return current;
	}

	/**
	 * Reads an optional minus, digits and an optional fraction, then either one suffix letter L,
	 * S, B, F or D, or an exponent with an optional sign. For -12.5e+3 followed by a comma, length
	 * reaches 8 and ch stops on the comma.
	 */
	public String getNumber() {
		int offset = bufferIndex;
		int length = 0;

		if (ch == '-') {
			length++;
			ch = buffer[++bufferIndex];
		}

		for (; ch >= '0' && ch <= '9'; ch = buffer[++bufferIndex]) {
			length++;
		}

		if (ch == '.') {
			length++;
			ch = buffer[++bufferIndex];

			for (; ch >= '0' && ch <= '9'; ch = buffer[++bufferIndex]) {
				length++;
			}
		}

		if (ch == 'L') {
			length++;
			ch = buffer[++bufferIndex];
		} else if (ch == 'S') {
			length++;
			ch = buffer[++bufferIndex];
		} else if (ch == 'B') {
			length++;
			ch = buffer[++bufferIndex];
		} else if (ch == 'F') {
			length++;
			ch = buffer[++bufferIndex];
		} else if (ch == 'D') {
			length++;
			ch = buffer[++bufferIndex];
		} else if (ch == 'e' || ch == 'E') {
			length++;
			ch = buffer[++bufferIndex];

			if (ch == '+' || ch == '-') {
				length++;
				ch = buffer[++bufferIndex];
			}

			for (; ch >= '0' && ch <= '9'; ch = buffer[++bufferIndex]) {
				length++;
			}

			return new String(buffer, offset, length);
		}

		return new String(buffer, offset, length);
	}

	/**
	 * Each position matches in either case, so FaLsE passes. The post-increments leave bufferIndex
	 * just past the literal, and the byte there must be a space, comma, closing brace or bracket,
	 * or control whitespace, or an exception is thrown.
	 */
	public String getFalse() throws Exception {
		for (int i = 0; i < falseLowerCase.length; ++i) {
			byte ch = buffer[bufferIndex++];
			if (ch != falseLowerCase[i] && ch != falseUpperCase[i]) {
				throw new Exception("报文格式错误  " + ch + " , 在[" + bufferIndex
						+ "]附近");
			}
		}

		this.ch = buffer[bufferIndex];

		if (this.ch == ' ' || this.ch == ',' || this.ch == '}'
				|| this.ch == ']' || this.ch == '\n' || this.ch == '\r'
				|| this.ch == '\t' || this.ch == '\f' || this.ch == '\b') {
			return "false";
		}

		throw new Exception("报文格式错误  " + ch + " , 在[" + bufferIndex + "]附近");
	}

	/**
	 * Same check as getFalse, over four bytes.
	 */
	public String getTrue() throws Exception {
		for (int i = 0; i < trueLowerCase.length; ++i) {
			byte ch = buffer[bufferIndex++];
			if (ch != trueLowerCase[i] && ch != trueUpperCase[i]) {
				throw new Exception("报文格式错误  " + ch + " , 在[" + bufferIndex
						+ "]附近");
			}
		}

		this.ch = buffer[bufferIndex];
		if (this.ch == ' ' || this.ch == ',' || this.ch == '}'
				|| this.ch == ']' || this.ch == '\n' || this.ch == '\r'
				|| this.ch == '\t' || this.ch == '\f' || this.ch == '\b') {
			return "true";
		}

		throw new Exception("报文格式错误  " + ch + " , 在[" + bufferIndex + "]附近");
	}

	public String getNullStr() throws Exception {
		for (int i = 0; i < nullLowerCase.length; ++i) {
			byte ch = buffer[bufferIndex++];
			if (ch != nullLowerCase[i] && ch != nullUpperCase[i]) {
				throw new Exception("报文格式错误  " + ch + " , 在[" + bufferIndex
						+ "]附近");
			}
		}

		this.ch = buffer[bufferIndex];
		if (this.ch == ' ' || this.ch == ',' || this.ch == '}'
				|| this.ch == ']' || this.ch == '\n' || this.ch == '\r'
				|| this.ch == '\t' || this.ch == '\f' || this.ch == '\b') {
			return "null";
		}

		throw new Exception("报文格式错误  " + ch + " , 在[" + bufferIndex + "]附近");
	}
}
