package com.dc.esb.container.util.common;

import java.io.UnsupportedEncodingException;

/**
 * Reads a value out of raw message bytes by its surrounding tags, without parsing the message.
 */
public class StringOffsetUtil {

    /**
     * The text between the first begin tag and the first end tag after it, decoded with the given
     * encoding; null if either tag is missing or the encoding is unsupported.
     */
    public static String getMiddleContext(Object originalData, String strBeginTag, String strEndTag, String encoding) {
        byte[] objByte = null;
        byte[] byteBeginTag = null;
        byte[] byteEndTag = null;
        try {
            // A String is encoded with the same encoding as the tags so that all three are
            // compared as bytes; any other type gives null.
            if (originalData instanceof String) {
                objByte = ((String) originalData).getBytes(encoding);
            } else if (originalData instanceof byte[]) {
                objByte = (byte[]) originalData;
            } else {
                return null;
            }
            // A null tag throws NullPointerException; only an unsupported encoding is caught
            // below.
            byteBeginTag = strBeginTag.getBytes(encoding);
            byteEndTag = strEndTag.getBytes(encoding);
            int begin = indexOf(objByte, byteBeginTag, 0);
            if (begin == -1) {
                return null;
            }
            // The end tag is searched for only after the begin tag, so identical tags such as "|"
            // and "|" find the next one. Example: "<a>12</a>" with "<a>" and "</a>" gives begin 3,
            // end 5, and "12".
            begin += byteBeginTag.length;
            int end = indexOf(objByte, byteEndTag, begin);
            if (end == -1) {
                return null;
            }
            // Adjacent tags give an empty string, not null.
            return new String(objByte, begin, end - begin, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Start of the first occurrence of target in source, or -1.
     */
    public static int indexOf(byte[] source, byte[] target) {
        return indexOf(source, target, 0);
    }

    private static int indexOf(byte[] source, byte[] target, int fromIndex) {
        outer:
        for (int i = fromIndex; i <= source.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (source[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
