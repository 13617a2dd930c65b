/*
 * Stand-in for the SAP Java Connector (JCo), which no registry serves. An SAP system is not
 * rebuilt: destinations and servers are configured, but no SAP application server or gateway
 * answers, so a destination's repository and a server's calls are refused (JCoException).
 */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

public class JCoDestinationManager {
    /** The destination whose logon properties the registered provider holds under name. */
    public static JCoDestination getDestination(String name) throws JCoException {
        Properties properties = Environment.getDestinationProperties(name);
        // Unlike JCo, no .jcoDestination file is read.
        if (properties == null) {
            throw new JCoException("destination " + name + " does not exist");
        }
        return new JCoDestination(name, properties);
    }
}
