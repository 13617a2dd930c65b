package com.renribex.interfaces.esb.security;

/**
 * Pairs a key manager with the handler that uses those keys.
 */
public interface ISecurityConfig {
    /**
     * 返回加解密密钥管理接口
     *
     * @return IKeyManager对象
     */
    public IKeyManager getKeyManager();

    /**
     * 返回加解密处理接口
     *
     * @return 指定加解密算法的ISecurityHandler对象
     */
    public ISecurityHandler getSecurityHandler();
}
