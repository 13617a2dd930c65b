/*
 * Drives one JSONScanner over the whole message. The private parse and parserArray recurse into
 * each other, share the scanner's cursor, and write every scalar into the one contextValues map
 * under a path built from the enclosing tags. Values are the raw strings that the scanner returns.
 * An object reader returns while standing on its closing brace, and its caller steps over that
 * brace.
 */
package com.dc.esb.util.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Flattens a JSON message into a map keyed by slash-separated paths,
 * e.g. /o/lat; objects inside arrays are indexed as /name[i]/...
 */

public class JsonParser {
	private JSONScanner scanner;
	private Map<String, Object> contextValues;

	public JsonParser(byte[] content) {

		scanner = new JSONScanner(content);
	}

	/**
	 * If parsing throws, the stack trace is printed and the map still holds every entry stored
	 * before the failure.
	 */
	public Map<String, Object> parse() {
		String parentTag = ""; // root tag
		contextValues = new HashMap<String, Object>();
		try {
			contextValues = parse(parentTag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contextValues;
	}

	/**
	 * The first increment skips the byte under the cursor, which is taken to be an opening brace.
	 * Keys are prefixed with parentTag and a slash, so root key a becomes /a and key b inside it
	 * becomes /a/b. The method returns on the closing brace without consuming it.
	 */
	private Map<String, Object> parse(String parentTag) throws Exception {

		// 对应一级或者n级
		byte ch;
		
		String tag = null;
		scanner.incrementBufferPosition();
		while (true) {
			scanner.skipWhitespace();
			tag = null;
			ch = scanner.getCurrent();
			// Consumes any number of separating commas before the next key.
			while (ch == ',') {
				scanner.incrementBufferPosition();
				scanner.skipWhitespace();
				ch = scanner.getCurrent();
			}
			
			if (ch == '"') {
				tag = scanner.getString();

				if (null != parentTag) {
					tag = parentTag + "/" + tag;
				}
				scanner.skipWhitespace();
				ch = scanner.getCurrent();
				if (':' != ch) {
					throw new Exception();
				}
				scanner.incrementBufferPosition();
				scanner.skipWhitespace();
				ch = scanner.getCurrent();

				if ('[' == ch) {
					parserArray(tag);
					continue;
				} else if ((ch >= '0' && ch <= '9') || ch == '-') {
					// parse value (Number)
					String numbStr = scanner.getNumber();
					contextValues.put(tag, numbStr);
					continue;
				} else if (ch == '\"') {
					String strValue = scanner.getString();
					contextValues.put(tag, strValue);
					continue;
				} else if (ch == '{') {
					scanner.skipWhitespace();
					parse(tag);
					// Steps over the closing brace that the nested call stopped on.
					scanner.incrementBufferPosition();
					continue;
				} else if (ch == 't' || ch == 'T') {
					contextValues.put(tag, scanner.getTrue());
					continue;
				} else if (ch == 'f' || ch == 'F') {
					contextValues.put(tag, scanner.getFalse());
					continue;
				} else if (ch == 'n' || ch == 'N') {
					contextValues.put(tag, scanner.getNullStr());
					continue;
				} else {
					throw new Exception("报文格式错误  " + ch);
				}

			} else if (ch == '}') {
				return contextValues;
			} else {
				throw new Exception("报文格式错误  " + ch);
			}

		}

	}

	/**
	 * Elements are numbered from 0. Scalars are stored under getPath. An object element is parsed
	 * under name[i], and its closing brace is then skipped by the comma-or-brace branch. The
	 * method returns after consuming the closing bracket.
	 */
	private void parserArray(String arrayRootTag)
			throws Exception {

		StringBuilder builder = new StringBuilder();
		String path = null;
		String value = null;
		int i= 0;
		scanner.skipWhitespace();
		scanner.incrementBufferPosition();
		byte ch;
		// 循环内部数组中的每一个元素
		while (true) {
			scanner.skipWhitespace();
			ch = scanner.getCurrent();
			if (ch == '\"') {
				path =getPath(arrayRootTag,builder,i++);
				value = scanner.getString();
				contextValues.put(path, value);
				continue;
			} else if ((ch >= '0' && ch <= '9') || ch == '-') {
				path = getPath(arrayRootTag,builder,i++);
				contextValues.put(path, scanner.getNumber());
				continue;
			} else if (ch == '{') {
				path = arrayRootTag+"["+i++ +"]";
				parse(path);
				continue;
			} else if (ch == 't' || ch == 'T') {
				path = getPath(arrayRootTag,builder,i++);
				contextValues.put(path, scanner.getTrue());
				continue;
			} else if (ch == 'f' || ch == 'F') {
				path = getPath(arrayRootTag,builder,i++);
				contextValues.put(path, scanner.getFalse());
				continue;
			} else if (ch == 'n' || ch == 'N') {
				path = getPath(arrayRootTag,builder,i++);
				contextValues.put(path, scanner.getNullStr());
				continue;
			} else if (ch == ',' || ch == '}') {
				scanner.incrementBufferPosition();
				continue;
			} else if (ch == ']') {
				scanner.incrementBufferPosition();
				return;
			} else {
				throw new Exception("报文格式错误  " + ch);
			}

		}
	}

	/**
	 * Joins the array path, an s, the index and the last path segment, so /a/list with 2 gives
	 * /a/lists[2]/list; the builder is cleared because parserArray reuses it for every element.
	 */
	private String getPath(String arrayRootTag,StringBuilder builder,int i) {
		builder.delete(0, builder.length());
		String[] tags = arrayRootTag.split("/");
		String currentTag = tags[tags.length-1];
		String path = builder.append(arrayRootTag).append("s").append("[").append(i).append("]").append("/").append(currentTag).toString();
		return path;
	}
}
