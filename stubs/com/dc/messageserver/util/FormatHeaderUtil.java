/*
 * Stand-in for the message server's FormatHeaderUtil (the maker's product, served by no registry):
 * encodes a message header, a map of strings, to bytes and back. Each entry is written as text,
 * "<length>:<key><length>:<value>" with lengths in characters and -1 for a null value, in UTF-8.
 */
package com.dc.messageserver.util;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class FormatHeaderUtil {

    static final Charset UTF8 = Charset.forName("UTF-8");

    private static final FormatHeaderUtil instance = new FormatHeaderUtil();

    public static FormatHeaderUtil getInstance() {
        return instance;
    }

    /** Keys and values are written as their strings; a null map gives no bytes. */
    public byte[] map2bytes(Map map) {
        StringBuilder out = new StringBuilder();
        if (map != null) {
            for (Object o : map.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                appendField(out, String.valueOf(entry.getKey()));
                appendField(out, entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
        return out.toString().getBytes(UTF8);
    }

    /** Throws IllegalArgumentException when the bytes are not in this format. */
    public HashMap bytes2map(byte[] bytes) {
        HashMap<String, String> map = new HashMap<String, String>();
        String text = bytes == null ? "" : new String(bytes, UTF8);
        int[] pos = { 0 };
        while (pos[0] < text.length()) {
            String key = readField(text, pos);
            map.put(key, readField(text, pos));
        }
        return map;
    }

    static void appendField(StringBuilder out, String value) {
        out.append(value == null ? -1 : value.length()).append(':');
        if (value != null) {
            out.append(value);
        }
    }

    static String readField(String text, int[] pos) {
        int colon = text.indexOf(':', pos[0]);
        if (colon < 0) {
            throw new IllegalArgumentException("no field length at " + pos[0]);
        }
        int length = Integer.parseInt(text.substring(pos[0], colon));
        pos[0] = colon + 1;
        if (length < 0) {
            return null;
        }
        if (pos[0] + length > text.length()) {
            throw new IllegalArgumentException("field of length " + length + " runs past the end");
        }
        pos[0] += length;
        return text.substring(pos[0] - length, pos[0]);
    }
}
