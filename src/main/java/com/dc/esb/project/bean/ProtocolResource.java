package com.dc.esb.project.bean;

/**
 * A protocol instance of a project: its type, side and definition (protocolContent, XML).
 */
public class ProtocolResource {
    /**
     * Kept as the text of the definition; ProtocolAdapterFactory.transfer returns content that is
     * not XML unchanged, with no adapter flows.
     */
    private String resourceName;
    private String protocolType;
    private Location location;
    private String protocolContent;

    public String getResourceName() {
        return resourceName;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public Location getLocation() {
        return location;
    }

    public String getProtocolContent() {
        return protocolContent;
    }

}
