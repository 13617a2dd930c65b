package com.dc.esb.rest.util;

/**
 * Indents a JSON text, one level per brace or bracket, with the given indent.
 */
public class JsonFormatTool {

	public static String formatJson(String json, String indent) {
		StringBuilder sb = new StringBuilder();
		int level = 0;
		boolean inString = false;
		boolean escaped = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (c == '"' && !escaped) {
				inString = !inString;
			}
			escaped = inString && c == '\\' && !escaped;
			if (inString) {
				sb.append(c);
				continue;
			}
			switch (c) {
			case '{':
			case '[':
				sb.append(c).append('\n');
				level++;
				indent(sb, level, indent);
				break;
			case '}':
			case ']':
				sb.append('\n');
				level--;
				indent(sb, level, indent);
				sb.append(c);
				break;
			case ',':
				sb.append(c).append('\n');
				indent(sb, level, indent);
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void indent(StringBuilder sb, int level, String indent) {
		for (int i = 0; i < level; i++) {
			sb.append(indent);
		}
	}
}
