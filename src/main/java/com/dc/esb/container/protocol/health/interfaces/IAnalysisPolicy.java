package com.dc.esb.container.protocol.health.interfaces;

/**
 * <p/>
 * 判断成功或者失败的的监控策略接口。
 * <p/>
 *
 */
public interface IAnalysisPolicy<T> {

    /**
     * 判断是否失败的信息
     *
     * @param message 消息
     * @return 是否失败
     */
    public boolean isFailed(T message);
}
