package com.renribex.interfaces.esb.mxsdclient;

/**
 * Per-service setting that decides whether results for a service name are cached.
 */
public interface IMXSDClientConfig
{
    /**
     * 指定服务是否需要缓存
     *
     * @param serviceName
     * @return
     */
    public boolean shouldCache(String serviceName);
}
