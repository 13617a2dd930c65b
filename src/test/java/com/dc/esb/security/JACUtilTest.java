package com.dc.esb.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;

import org.junit.Test;

/**
 * JACUtil encrypts in the mode an algorithm names: under DESede/CBC/PKCS5Padding two equal plain
 * blocks give two different cipher blocks, and the data decrypts back.
 */
public class JACUtilTest {

	@Test
	public void encryptsAndDecryptsInTheNamedMode() {
		JACUtil jac = JACUtil.getInstance(null);
		String algorithm = "DESede/CBC/PKCS5Padding";
		Key key = jac.generateSymmeticKey(algorithm, 168);
		byte[] plain = "8 bytes!8 bytes!".getBytes(StandardCharsets.US_ASCII);

		byte[] cipher = jac.encrypt(plain, algorithm, key);
		int first = cipher.length - 24;
		assertFalse(Arrays.equals(Arrays.copyOfRange(cipher, first, first + 8), Arrays.copyOfRange(cipher, first + 8, first + 16)));
		assertArrayEquals(plain, jac.decrypt(cipher, algorithm, key));
	}
}
