package com.dc.esb.log.interfaces;

import java.util.Map;

/**
 * Filter that returns nothing, so any filtering must change the given map.
 */
public interface ILogSafeInfoFilter {

    void filter(Map<String, Object> interceptedMap);
}
