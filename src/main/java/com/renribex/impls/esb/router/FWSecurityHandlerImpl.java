package com.renribex.impls.esb.router;

import com.renribex.interfaces.esb.security.ISecurityHandler;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The router's message cipher: AES with a 128-bit key made from the SHA-256 digest of the key
 * bytes (the node id that FWKeyManagerImpl gives). Callers pass the key first, then the data. A
 * null or empty key leaves the data as it is.
 */
class FWSecurityHandlerImpl implements ISecurityHandler {

	public byte[] encrypt(byte[] key, byte[] data) {
		return run(Cipher.ENCRYPT_MODE, key, data);
	}

	public byte[] decrypt(byte[] key, byte[] data) {
		return run(Cipher.DECRYPT_MODE, key, data);
	}

	/**
	 * A null or empty key, or null data, returns the data unchanged. Without a key, encrypt and
	 * decrypt do nothing.
	 */
	private byte[] run(int mode, byte[] key, byte[] data) {
		if (key == null || key.length == 0 || data == null)
			return data;
		try {
			// Only the first 16 of the digest's 32 bytes are used. Both sides must derive the key
			// the same way.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
			// PKCS5 padding always adds at least one byte: 20 bytes of data encrypt to 32, and 16
			// also to 32.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Decrypting with a different key, or data that is truncated, fails here.
			throw new IllegalStateException("message " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption")
					+ " failed", e);
		}
	}
}
