/*
 * Stand-in for the microservice runtime (saturn) of the maker, which no registry serves:
 * connections over asynchronous TCP channels carrying frames of a 4-byte big-endian length and
 * the message bytes.
 */
package com.dalnovex.saturn.runtime.impl.protocol;

import com.dalnovex.saturn.runtime.interfaces.protocol.IConnect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** Idle connections are handed out in turn; a handed-out one comes back through releaseConnect. */
public class ConnectPool {
    private final List<IConnect> all = new ArrayList<IConnect>();
    private final LinkedList<IConnect> idle = new LinkedList<IConnect>();

    public synchronized void addConnect(IConnect connect) {
        all.add(connect);
        idle.addLast(connect);
    }

    /** An idle connection, or null when all are busy or none is left. */
    public synchronized IConnect getConnect() {
        return idle.pollFirst();
    }

    public synchronized void releaseConnect(IConnect connect) {
        if (all.contains(connect) && !idle.contains(connect)) {
            idle.addLast(connect);
        }
    }

    public synchronized void removeConnect(IConnect connect) {
        all.remove(connect);
        idle.remove(connect);
    }

    public synchronized void removeAndStopConnectGroup(String groupID) {
        for (Iterator<IConnect> it = all.iterator(); it.hasNext();) {
            IConnect connect = it.next();
            if (groupID.equals(connect.getGroupID())) {
                it.remove();
                idle.remove(connect);
                connect.stop();
            }
        }
    }

    public synchronized void close() {
        for (IConnect connect : all) {
            connect.stop();
        }
        all.clear();
        idle.clear();
    }
}
