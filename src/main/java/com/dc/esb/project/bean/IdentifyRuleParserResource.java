package com.dc.esb.project.bean;

/**
 * Identify-rule parser class of a flow.
 */
public class IdentifyRuleParserResource {
    private String resourceName;
    /**
     * A class name held as text; nothing here loads or checks it.
     */
    private String parserImpl;

    public String getResourceName() {
        return resourceName;
    }

    public String getParserImpl() {
        return parserImpl;
    }

}
