/*
 * Stand-in for the message server's ConnectorBean (the maker's product, served by no registry):
 * where the server listens, as its configuration says.
 */
package com.dc.messageserver.core.impl.config;

public class ConnectorBean {

    private final String protocol;
    private final String host;
    private final int port;

    public ConnectorBean(String protocol, String host, int port) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
