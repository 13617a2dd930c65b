/*
 * Carries a string-keyed map of EmergencyBean and a total; total is set separately, and nothing
 * here keeps it equal to the map's size.
 */
package com.dc.esb.rest.model;

import java.util.Map;

public class EmcModel {
    private Map<String, EmergencyBean> alarms;
    private int total;

    public int getTotal() {
        return total;
    }

    public Map<String, EmergencyBean> getAlarms() {
        return alarms;
    }

    public void setAlarms(Map<String, EmergencyBean> alarms) {
        this.alarms = alarms;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
