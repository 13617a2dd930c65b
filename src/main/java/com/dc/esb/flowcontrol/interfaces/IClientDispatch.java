/*
 * Declares three token calls that each take a Properties request, returning a String id, a
 * Properties result or a boolean.
 */
package com.dc.esb.flowcontrol.interfaces;

import java.util.Properties;

public interface IClientDispatch {
    String getTokenID(Properties props);

    Properties getTokenProps(Properties props);

    boolean restoreTokenID(Properties props);
}
