package com.renribex.impls.esb.admin.dbprocess;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of short texts (passwords in dbconfig.xml and proxool.xml, message fragments):
 * the key is made from the UTF-8 bytes of the key text, the cipher text is written as upper-case
 * hexadecimal.
 */
public class DESKey {

	public static String desEncrypt(String text, String key) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(out.length * 2);
		for (byte b : out) {
			// Two hex digits per byte, high nibble first, e.g. the byte 0x3A gives "3A".
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
		}
		return sb.toString();
	}

	public static String desDecrypt(String hex, String key) throws Exception {
		// Reads two hex digits per byte. With an odd count of digits, the last one is ignored.
		byte[] in = new byte[hex.length() / 2];
		for (int i = 0; i < in.length; i++) {
			in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(in), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		byte[] k8 = new byte[8];
		// Only the first 8 key bytes are used. A shorter key is padded with zero bytes.
		System.arraycopy(k, 0, k8, 0, Math.min(8, k.length));
		// PKCS5 padding always adds 1 to 8 bytes, so a 5-byte text gives 8 cipher bytes, written
		// as 16 hex digits.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k8)));
		return cipher;
	}
}
