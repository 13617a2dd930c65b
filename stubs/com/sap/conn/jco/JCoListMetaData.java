/*
 * Stand-in for the SAP Java Connector (JCo), which no registry serves. An SAP system is not
 * rebuilt: destinations and servers are configured, but no SAP application server or gateway
 * answers, so a destination's repository and a server's calls are refused (JCoException).
 */
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/** The parameters of one list (IMPORT, EXPORT, CHANGING, TABLE) of a function template. */
public class JCoListMetaData {
    private final String name;
    private final List<String> names = new ArrayList<String>();
    private final List<int[]> layouts = new ArrayList<int[]>();

    JCoListMetaData(String name) {
        this.name = name;
    }

    public void add(String paramName, int type, int length, int offset, int decimals, String recordName,
            String defaultValue, int flags, Object recordMetaData, String description) {
        // Ignores record, default and description, which real JCo keeps.
        names.add(paramName);
        layouts.add(new int[] { type, length, offset, decimals, flags });
    }
}
