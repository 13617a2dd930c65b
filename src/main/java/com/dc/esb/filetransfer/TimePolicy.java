package com.dc.esb.filetransfer;

import java.util.Date;

/**
 * When an automatic transfer scan runs: first at firstTime, then every period milliseconds.
 */
public class TimePolicy {
    private Date firstTime;
    /**
     * In milliseconds; the constructor does not check that it is positive.
     */
    private long period;

    public TimePolicy(Date firstTime, long period) {
        this.firstTime = firstTime;
        this.period = period;
    }

    public Date getFirstTime() {
        return firstTime;
    }

    public long getPeriod() {
        return period;
    }
}
