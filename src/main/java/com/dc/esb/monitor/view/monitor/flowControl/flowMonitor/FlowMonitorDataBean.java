/*
 * Holds one sample of flow-control token counts as trimmed strings; StubServer fills one per poll,
 * and the manage bean turns samples into numeric pairs for the chart.
 */
package com.dc.esb.monitor.view.monitor.flowControl.flowMonitor;

import com.dc.esb.monitor.view.monitor.DataBean;

public class FlowMonitorDataBean extends DataBean {

    public FlowMonitorDataBean() {
    }
    
    private String tokenTotalQuantity = "";
    private String tokenUsedQuantity = "";
        
    public String getTokenTotalQuantity() {
        return tokenTotalQuantity;
    }
    /**
     * Trimming means a null value throws NullPointerException; both fields start as empty strings
     * until set.
     */
    public void setTokenTotalQuantity(String value) {
        tokenTotalQuantity = value.trim();
    }
    public String getTokenUsedQuantity() {
        return tokenUsedQuantity;
    }
    public void setTokenUsedQuantity(String value) {
        tokenUsedQuantity = value.trim();
    }
    
    /**
     * Copies into the argument, not from it: the target receives this bean's two values.
     */
    public void valueCopy(FlowMonitorDataBean dataBean) {
        dataBean.tokenTotalQuantity = tokenTotalQuantity;
        dataBean.tokenUsedQuantity = tokenUsedQuantity;
    }
    
    /**
     * Returns {total, used}. Each string must parse as an int, so an unset empty field or "3.5"
     * throws NumberFormatException, while " 42 " was already trimmed to "42" by its setter.
     */
    public double[] toArray(){
        double[] arr = new double[]{
                Integer.parseInt(tokenTotalQuantity),
                Integer.parseInt(tokenUsedQuantity)
        };
        return arr;
    }
}
