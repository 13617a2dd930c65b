package com.dc.esb.container.protocol.health.interfaces.io;

/**
 * <p/>
 * 探测Internet协议的信息。
 * <p/>
 *
 */
public interface IMsgFilter<T> {

    /**
     * 判断是否是符合条件的内容
     *
     * @param msg 待判断的内容
     * @return 是否符合条件
     */
    boolean isDection(T msg);
}
