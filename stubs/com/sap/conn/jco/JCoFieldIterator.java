/*
 * Stand-in for the SAP Java Connector (JCo), which no registry serves. An SAP system is not
 * rebuilt: destinations and servers are configured, but no SAP application server or gateway
 * answers, so a destination's repository and a server's calls are refused (JCoException).
 */
package com.sap.conn.jco;

public interface JCoFieldIterator {
    boolean hasNextField();

    JCoField nextField();
}
