package com.dc.esb.project.bean;

/**
 * A node property sent by the console: key, value and description.
 */
public class Param {
    /**
     * Only getters; key, value and description stay null unless the input sets them.
     */
    private String paramKey;
    private String paramValue;
    private String paramDescription;

    public String getParamKey() {
        return paramKey;
    }

    public String getParamValue() {
        return paramValue;
    }

    public String getParamDescription() {
        return paramDescription;
    }

}
