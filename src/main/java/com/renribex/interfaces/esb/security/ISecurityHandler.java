package com.renribex.interfaces.esb.security;

/**
 * Symmetric pair; decrypt with the same key reverses encrypt.
 */
public interface ISecurityHandler {
    /**
     * 对消息体加密
     *
     * @param message 待加密消息
     * @param key     密钥
     * @return 消息体密文
     */
    public byte[] encrypt(byte[] message, byte[] key);

    /**
     * 对消息体解密
     *
     * @param message 待解密消息
     * @param key     密钥
     * @return 消息体明文
     */
    public byte[] decrypt(byte[] message, byte[] key);
}
