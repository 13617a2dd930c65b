/*
 * Stand-in for the microservice runtime (saturn) of the maker, which no registry serves:
 * connections over asynchronous TCP channels carrying frames of a 4-byte big-endian length and
 * the message bytes.
 */
package com.dalnovex.saturn.runtime.impl.cluster;

import com.dalnovex.saturn.runtime.interfaces.cluster.ISystemState;

public class SystemStateManager {
    private static final SystemStateManager manager = new SystemStateManager();

    public static SystemStateManager getManager() {
        return manager;
    }

    /** The state of this node; nothing is measured in this stand-in. */
    public ISystemState getState() {
        return new ISystemState() {
        };
    }
}
