/*
 * Stand-in for the SAP Java Connector (JCo), which no registry serves. An SAP system is not
 * rebuilt: destinations and servers are configured, but no SAP application server or gateway
 * answers, so a destination's repository and a server's calls are refused (JCoException).
 */
package com.sap.conn.jco;

import java.util.Properties;

/** A configured destination; its repository lives on the SAP system, which is not rebuilt. */
public class JCoDestination {
    private final String name;
    private final Properties properties;

    JCoDestination(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public JCoRepository getRepository() throws JCoException {
        throw new JCoException("no SAP application server answers for destination " + name + " ("
                + properties.getProperty("jco.client.ashost") + ")");
    }
}
