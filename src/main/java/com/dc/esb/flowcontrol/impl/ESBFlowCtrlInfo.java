/*
 * Carries one flow-control rule: the consumer and service it applies to, the token ceiling, and
 * five optional date-window strings. The consumer, service and ceiling are fixed at construction.
 * Only the date fields have setters, so a rule's time scope can change after creation while its
 * key and limit cannot.
 */
package com.dc.esb.flowcontrol.impl;

/**
 * 管理流控规则的信息类，每一个规则对应一个该类型的实例
 */
public class ESBFlowCtrlInfo {
    private String consumerID;
    private String serviceID;
    /**最大令牌值*/
    private int max;
    /**
     * Date-window fields are kept as raw strings; nothing in this class parses or validates their
     * format.
     */
    private String inMultiDate;
    private String inDate;
    private String inWeek;
    private String inMonth;
    private String inYear;

    /**
     * Short form leaves all five date fields null.
     */
    public ESBFlowCtrlInfo(String consumerID, String serviceID, int max) {
        this.consumerID = consumerID;
        this.serviceID = serviceID;
        this.max = max;
    }

    /**
     * Full form stores the date strings exactly as passed, including nulls.
     */
    public ESBFlowCtrlInfo(String consumerID, String serviceID, int max, String inMultiDate, String inDate, String inWeek, String inMonth, String inYear) {
        this.consumerID = consumerID;
        this.serviceID = serviceID;
        this.max = max;
        this.inMultiDate = inMultiDate;
        this.inDate = inDate;
        this.inWeek = inWeek;
        this.inMonth = inMonth;
        this.inYear = inYear;
    }

    public String getConsumerID() {
        return consumerID;
    }

    public String getServiceID() {
        return serviceID;
    }

    public int getMax() {
        return max;
    }

    public String getInMultiDate() {
        return inMultiDate;
    }

    public void setInMultiDate(String inMultiDate) {
        this.inMultiDate = inMultiDate;
    }

    public String getInDate() {
        return inDate;
    }

    public void setInDate(String inDate) {
        this.inDate = inDate;
    }

    public String getInWeek() {
        return inWeek;
    }

    public void setInWeek(String inWeek) {
        this.inWeek = inWeek;
    }

    public String getInMonth() {
        return inMonth;
    }

    public void setInMonth(String inMonth) {
        this.inMonth = inMonth;
    }

    public String getInYear() {
        return inYear;
    }

    public void setInYear(String inYear) {
        this.inYear = inYear;
    }
}
