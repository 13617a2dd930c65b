package com.dc.esb.project.bean;

/**
 * A protocol definition type: its config, connector and parser classes and its side.
 */
public class ProtocolDefinitionResource {
    private String resourceName;
    /**
     * The three implementations are class names as strings; nothing here loads them or checks that
     * they exist.
     */
    private String configImpl;
    private String connectorImpl;
    private String parserImpl;
    /**
     * IN, OUT or ALL; null when the input does not give it.
     */
    private Location location;

    public String getResourceName() {
        return resourceName;
    }

    public String getConfigImpl() {
        return configImpl;
    }

    public String getConnectorImpl() {
        return connectorImpl;
    }

    public String getParserImpl() {
        return parserImpl;
    }

    public Location getLocation() {
        return location;
    }

}
