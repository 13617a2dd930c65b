/*
 * Stand-in for the SAP Java Connector (JCo), which no registry serves. An SAP system is not
 * rebuilt: destinations and servers are configured, but no SAP application server or gateway
 * answers, so a destination's repository and a server's calls are refused (JCoException).
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

public class Environment {
    private static DestinationDataProvider provider;

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider dataProvider) {
        if (provider != null) {
            throw new IllegalStateException("a destination data provider is already registered");
        }
        provider = dataProvider;
    }

    /** The provider's properties for name; null when none is registered or it has none. */
    public static synchronized Properties getDestinationProperties(String name) {
        return provider == null ? null : provider.getDestinationProperties(name);
    }
}
