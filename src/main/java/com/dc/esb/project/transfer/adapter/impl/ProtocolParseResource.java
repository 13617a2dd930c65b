package com.dc.esb.project.transfer.adapter.impl;

/**
 * A protocol resource turned into what the container registers: the protocol definition and
 * the request and response adapter flows bound to it (either may be null).
 */
public class ProtocolParseResource {
    /**
     * All fields are final and set once in the constructor, so an instance never changes.
     */
    private final String protocolContent;
    private final String requestAdapter;
    private final String responseAdaprer;

    /**
     * Either adapter may be null, when the definition names none or is not XML.
     */
    public ProtocolParseResource(String protocolContent, String requestAdapter, String responseAdaprer) {
        this.protocolContent = protocolContent;
        this.requestAdapter = requestAdapter;
        this.responseAdaprer = responseAdaprer;
    }

    public String getProtocolContent() {
        return protocolContent;
    }

    public String getRequestAdapter() {
        return requestAdapter;
    }

    public String getResponseAdaprer() {
        return responseAdaprer;
    }
}
