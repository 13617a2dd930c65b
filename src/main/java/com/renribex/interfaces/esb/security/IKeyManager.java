/*
 * Supplies the byte key used to encrypt or decrypt a given message. The key is chosen by mode
 * (DECRYPT_MODE 0 or ENCRYPT_MODE 1) and by the route's service config.
 */
package com.renribex.interfaces.esb.security;

import com.renribex.interfaces.esb.IMXSDMessage;
import com.renribex.interfaces.esb.router.IServiceConfig;

public interface IKeyManager {
    public static final String DEST_ROUTER = "router";
    /**
     * 解密模式
     */
    public static final int DECRYPT_MODE = 0;
    /**
     * 加密模式
     */
    public static final int ENCRYPT_MODE = 1;

    /**
     * 返回指定消息的加解密密钥
     *
     * @param ioMsg
     * @param mode  加解密模式
     * @param config
     */
    public byte[] getKey(IMXSDMessage ioMsg, int mode, IServiceConfig config);
}
