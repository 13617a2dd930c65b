/*
 * Stand-in for the SAP Java Connector (JCo), which no registry serves. An SAP system is not
 * rebuilt: destinations and servers are configured, but no SAP application server or gateway
 * answers, so a destination's repository and a server's calls are refused (JCoException).
 */
package com.sap.conn.jco;

public class JCo {
    public static JCoListMetaData createListMetaData(String name) {
        return new JCoListMetaData(name);
    }

    public static JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports,
            JCoListMetaData exports, JCoListMetaData changing, JCoListMetaData tables, AbapException[] exceptions) {
        // Drops exceptions, which real JCo keeps.
        return new JCoFunctionTemplate(name, imports, exports, changing, tables);
    }
}
