/*
 * Holds one static map from UUID to buffer. Every TransRollingFileAppender shares it, and closing
 * any one of them empties it.
 */
package com.dc.esb.container.log4j.extended;

import java.util.concurrent.ConcurrentHashMap;

public class TransBuffers {

    private static final ConcurrentHashMap<String, TransRollingFileBuffer> map =
            new ConcurrentHashMap<String, TransRollingFileBuffer>();

    public static ConcurrentHashMap<String, TransRollingFileBuffer> getBuffers() {
        return map;
    }
}
