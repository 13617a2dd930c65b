/*
 * Shared string constants that name protocol configuration sections; HEADERS matches the headers
 * element used in the protocolName lookup.
 */
package com.dc.esb.container.protocol;

public class ProtocolConstants {
    public static final String HEADERS = "headers";
    public static final String COMMON = "common";
    public static final String REQUEST = "request";
    public static final String RESPONSE = "response";
    public static final String ADVANCED = "advanced";
    public static final String SECURITY = "security";
}
