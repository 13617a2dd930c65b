/*
 * Process-wide registry mapping a protocol ID to its advance configuration string, backed by a
 * ConcurrentHashMap for concurrent access.
 */
package com.dc.esb.container.protocol;

import java.util.concurrent.ConcurrentHashMap;

public class ProtocolAdvanceManager {

    private static ProtocolAdvanceManager manager = null;

    private ConcurrentHashMap<String, String> advance = new ConcurrentHashMap<>();

    private ProtocolAdvanceManager() {

    }

    /**
     * Double-checked locking creates the single instance on first call.
     */
    public static ProtocolAdvanceManager getInstance() {
        if (manager == null) {
            synchronized (ProtocolAdvanceManager.class) {
                if (manager == null) {
                    manager = new ProtocolAdvanceManager();
                }
            }
        }
        return manager;
    }

    /**
     * A second put for the same ID replaces the earlier config. A null ID or config throws
     * NullPointerException, since ConcurrentHashMap rejects nulls.
     */
    public void putAdvance(String protocolID, String config) {
        advance.put(protocolID, config);
    }

    /**
     * Returns the removed config, or null if none was registered; getAdvance likewise returns null
     * for unknown IDs.
     */
    public String removeAdvance(String protocolID) {
        return advance.remove(protocolID);
    }

    public String getAdvance(String protocolID) {
        return advance.get(protocolID);
    }

    public void clearAll() {
        advance.clear();
    }
}
