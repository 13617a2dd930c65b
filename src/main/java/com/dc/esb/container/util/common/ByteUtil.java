package com.dc.esb.container.util.common;

import java.util.Arrays;

/**
 * Byte array helpers for messages framed with decimal length headers.
 */
public class ByteUtil {

    /**
     * a followed by b; a null part counts as empty.
     */
    public static byte[] joint(byte[] a, byte[] b) {
        if (a == null) {
            a = new byte[0];
        }
        if (b == null) {
            b = new byte[0];
        }
        // Always a new array, even when one part is empty.
        byte[] ret = new byte[a.length + b.length];
        System.arraycopy(a, 0, ret, 0, a.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }

    /**
     * The length of bytes as headerLen decimal digits, zero-padded, followed by bytes: "ab" with
     * a header of 6 gives "000002ab". A null array is empty.
     */
    public static byte[] addLenHeader(byte[] bytes, int headerLen) {
        int len = bytes == null ? 0 : bytes.length;
        String header = String.valueOf(len);
        // The length is refused rather than cut: 1000 bytes with a 3-digit header would need
        // "1000".
        if (header.length() > headerLen) {
            throw new IllegalArgumentException("length " + len + " does not fit in " + headerLen + " digits");
        }
        while (header.length() < headerLen) {
            header = "0" + header;
        }
        // The header is digits only, so it takes exactly headerLen bytes ahead of the data.
        return joint(header.getBytes(), bytes);
    }

    public static boolean isEqualBytes(byte[] a, byte[] b) {
        // Two nulls are equal; null and an empty array are not.
        return Arrays.equals(a, b);
    }
}
