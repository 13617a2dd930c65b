/*
 * Stand-in for the SAP Java Connector (JCo), which no registry serves. An SAP system is not
 * rebuilt: destinations and servers are configured, but no SAP application server or gateway
 * answers, so a destination's repository and a server's calls are refused (JCoException).
 */
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class JCoServerFactory {
    /** The server whose settings are in the file name + ".jcoServer". */
    public static JCoServer getServer(String name) throws JCoException {
        Properties properties = new Properties();
        try {
            InputStream in = new FileInputStream(name + ".jcoServer");
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new JCoException("server settings " + name + ".jcoServer cannot be read: " + e.getMessage());
        }
        return new JCoServer(properties);
    }
}
