/*
 * Stand-in for the message server's FormatHeaderUtilExt (the maker's product, served by no
 * registry): like FormatHeaderUtil, but each value keeps its type, so strings, numbers, booleans and
 * byte arrays come back as they went in. An entry is "<length>:<key><type><length>:<value>", all text
 * in UTF-8 (byte arrays in Base64), so the bytes survive a round trip through a UTF-8 string.
 * Values of other types are kept as their strings.
 */
package com.dc.messageserver.util;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class FormatHeaderUtilExt {

    private static final FormatHeaderUtilExt instance = new FormatHeaderUtilExt();

    public static FormatHeaderUtilExt getInstance() {
        return instance;
    }

    public byte[] map2bytes(Map map) {
        StringBuilder out = new StringBuilder();
        if (map != null) {
            for (Object o : map.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                Object value = entry.getValue();
                FormatHeaderUtil.appendField(out, String.valueOf(entry.getKey()));
                if (value instanceof byte[]) {
                    out.append('Y');
                    value = Base64.getEncoder().encodeToString((byte[]) value);
                } else {
                    out.append(value instanceof Integer ? 'I' : value instanceof Long ? 'L'
                            : value instanceof Double ? 'D' : value instanceof Boolean ? 'B' : 'S');
                }
                FormatHeaderUtil.appendField(out, value == null ? null : value.toString());
            }
        }
        return out.toString().getBytes(FormatHeaderUtil.UTF8);
    }

    /** Throws IllegalArgumentException when the bytes are not in this format. */
    public HashMap bytes2map(byte[] bytes) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        String text = bytes == null ? "" : new String(bytes, FormatHeaderUtil.UTF8);
        int[] pos = { 0 };
        while (pos[0] < text.length()) {
            String key = FormatHeaderUtil.readField(text, pos);
            if (pos[0] >= text.length()) {
                throw new IllegalArgumentException("no value type for key " + key);
            }
            char type = text.charAt(pos[0]++);
            String value = FormatHeaderUtil.readField(text, pos);
            map.put(key, value == null ? null : type == 'Y' ? Base64.getDecoder().decode(value)
                    : type == 'I' ? Integer.valueOf(value) : type == 'L' ? Long.valueOf(value)
                    : type == 'D' ? Double.valueOf(value) : type == 'B' ? Boolean.valueOf(value) : value);
        }
        return map;
    }
}
