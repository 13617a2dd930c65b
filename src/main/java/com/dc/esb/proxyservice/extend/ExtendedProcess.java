/*
 * A pluggable step that transforms an exchange message and can load variables from a string; l, r,
 * m and s hold brace, colon and comma strings.
 */
package com.dc.esb.proxyservice.extend;

import com.dc.esb.proxyservice.message.ExchangeMessage;

public interface ExtendedProcess {
    public static final String l = "{";
    public static final String r = "}";
    public static final String m = ":";
    public static final String s = ",";

    public ExchangeMessage process(ExchangeMessage msg);
    public void loadVars(String var);
}
