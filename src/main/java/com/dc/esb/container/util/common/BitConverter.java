package com.dc.esb.container.util.common;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Numbers and strings to and from bytes; numbers are big-endian (long 8 bytes, int 4 bytes).
 */
public class BitConverter {

    public static byte[] long2Bytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * Example: 258 gives {0, 0, 1, 2}.
     */
    public static byte[] int2Bytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * Reads the 8 bytes at offset; ByteBuffer.wrap throws IndexOutOfBoundsException when fewer
     * remain.
     */
    public static long bytes2Long(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 8).getLong();
    }

    public static int bytes2Int(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).getInt();
    }

    public static byte[] string2Bytes(String value, String encoding) {
        try {
            return value.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name surfaces as an unchecked IllegalArgumentException, so
            // callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    public static String byts2String(byte[] bytes, String encoding) {
        try {
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
