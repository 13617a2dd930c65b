/*
 * Stand-in for the SAP Java Connector (JCo), which no registry serves. An SAP system is not
 * rebuilt: destinations and servers are configured, but no SAP application server or gateway
 * answers, so a destination's repository and a server's calls are refused (JCoException).
 */
package com.sap.conn.jco;

/** The fields of a parameter list, a structure or the current row of a table. */
public interface JCoRecord extends Iterable<JCoField> {
    JCoFieldIterator getFieldIterator();
}
