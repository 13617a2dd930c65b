package com.dc.esb.project.bean;

/**
 * A key, value and description, as a flow, service or base service attribute.
 */
public class SelfParam {
    /**
     * Key, value and description are all plain text. Nothing here parses or checks the value.
     */
    private String selfParamKey;
    private String selfParamValue;
    private String selfParamDescription;

    public String getSelfParamKey() {
        return selfParamKey;
    }

    public String getSelfParamValue() {
        return selfParamValue;
    }

    public String getSelfParamDescription() {
        return selfParamDescription;
    }

}
