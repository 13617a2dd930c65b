/*
 * Wraps the log-configuration DAO so that callers get a boolean instead of an exception. Each call
 * builds a fresh LogConfigDao and hands it the map unchanged. Any Exception is logged and turns
 * the result into false.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.impl.LogConfigDao;

import java.util.Map;

public class LogConfigSvc {
    private static MyLog logger = MyLogHelper.getFactory().getLog(LogConfigSvc.class);

    public boolean addLogConfig(Map logConfig) {
        boolean result = true;
        try {
            LogConfigDao logConfigDao = new LogConfigDao();
            logConfigDao.add(logConfig);
        } catch (Exception e) {
            result = false;
            logger.error(e, e);
        }
        return result;
    }

    /**
     * Works like addLogConfig, so true means only that update threw nothing.
     */
    public boolean updateLogConfig(Map logConfig) {
        boolean result = true;
        try {
            LogConfigDao logConfigDao = new LogConfigDao();
            logConfigDao.update(logConfig);
        } catch (Exception e) {
            result = false;
            logger.error(e, e);
        }
        return result;
    }
}
