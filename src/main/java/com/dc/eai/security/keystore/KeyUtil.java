package com.dc.eai.security.keystore;

/**
 * Key helpers: bytes as hexadecimal text.
 */
public class KeyUtil {

	public static String byteArr2HexStr(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Lowercase, two digits per byte: {0x0A, (byte) 0xFF} gives "0aff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
