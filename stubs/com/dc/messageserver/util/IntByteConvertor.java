/*
 * Stand-in for the message server's IntByteConvertor (the maker's product, served by no registry):
 * big-endian conversions for the length fields that the callers frame their messages with.
 */
package com.dc.messageserver.util;

public class IntByteConvertor {

    /** Four bytes, most significant first. */
    public static byte[] int2Byte(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    /** Reads the first four bytes, most significant first. */
    public static int byte2Int(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }

    /** Reads two bytes at offset, most significant first, as an unsigned value. */
    public static int bytes2Short(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }
}
