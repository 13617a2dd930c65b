package com.dc.esb.container.protocol;

/**
 * Byte helpers of the protocol adapters: hex dumps for the logs and big-endian int encoding.
 */
public class ProtocolUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Hex dump, sixteen bytes a line: offset, hex bytes, then the printable characters. */
	public static String printToHex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < bytes.length; line += 16) {
			sb.append(String.format("%08X  ", line));
			StringBuilder chars = new StringBuilder();
			for (int i = line; i < line + 16; i++) {
				if (i < bytes.length) {
					int b = bytes[i] & 0xff;
					sb.append(HEX[b >> 4]).append(HEX[b & 0xf]).append(' ');
					chars.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(chars).append('\n');
		}
		return sb.toString();
	}

	public static String printToHex(String title, byte[] bytes) {
		return title + "\n" + printToHex(bytes);
	}

	/** Writes value big-endian into four bytes of dest from offset. */
	public static void int2Byte(int value, byte[] dest, int offset) {
		dest[offset] = (byte) (value >>> 24);
		dest[offset + 1] = (byte) (value >>> 16);
		dest[offset + 2] = (byte) (value >>> 8);
		dest[offset + 3] = (byte) value;
	}
}
