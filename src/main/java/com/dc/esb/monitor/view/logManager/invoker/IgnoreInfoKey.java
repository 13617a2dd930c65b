/*
 * Keeps a fixed set of keys for isIgnore to recognise: the adaptor node name, the container type
 * and three literal keys.
 */
package com.dc.esb.monitor.view.logManager.invoker;

import java.util.ArrayList;
import java.util.List;

public class IgnoreInfoKey {
    private static List<String> list = new ArrayList<String>();

    static {
        list.add(IKeyWord.ADAPTOR_NODENAME);
        list.add(IKeyWord.CONTAINER_TYPE);
        list.add("ESB_LOG");
        list.add("timestamp_begin");
        list.add("timestamp_end");
    }

    /**
     * Exact, case-sensitive match against the fixed set; a null key returns false.
     */
    public static boolean isIgnore(String key) {
        return list.contains(key);
    }
}
