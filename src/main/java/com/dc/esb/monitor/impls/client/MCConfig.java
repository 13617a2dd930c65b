/*
 * Lazily created singleton holding the two switches that MessageCollector.autoRun checks before
 * starting its report threads. Application monitoring defaults to on and log monitoring to off.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class MCConfig {

    private static final MyLog log = MyLogHelper.getFactory().getLog(MCConfig.class);

    private boolean appEnabled;

    private boolean logEnabled;

    private static MCConfig instance;

    private MCConfig() {
        setAppEnabled(true);
        setLogEnabled(false);
    }

    /**
     * @param logEnabled the logEnabled to set
     */
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * @return the logEnabled
     */
    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * @param appEnabled the appEnabled to set
     */
    public void setAppEnabled(boolean appEnabled) {
        this.appEnabled = appEnabled;
    }

    /**
     * @return the appEnabled
     */
    public boolean isAppEnabled() {
        return appEnabled;
    }

    /**
     * Not synchronized, so concurrent first calls can create separate instances, each with the
     * default flags.
     */
    public static MCConfig getInstance() {
        if (instance == null) {
            instance = new MCConfig();
        }
        return instance;
    }

}
