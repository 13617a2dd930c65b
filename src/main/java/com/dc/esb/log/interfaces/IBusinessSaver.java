/*
 * Persists business log beans between a start and a stop call.
 */
package com.dc.esb.log.interfaces;

import com.dc.esb.log.handler.BusinessLogFileBean;

public interface IBusinessSaver {

    /**
     * 保存交易相关日志
     */
    void save(BusinessLogFileBean businessLog);

    void start();

    void stop();
}
