/*
 * Singleton registry of RecListener instances grouped by service name: addSvcListener appends a
 * listener to its service's list, and cleanup closes every listener of a service and then removes
 * its entry.
 */
package com.renribex.impls.esb.client.invokers;

import com.renribex.impls.esb.client.RecListener;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ListenersUpdated {
    private static ListenersUpdated listenersUpdated = new ListenersUpdated();
    private Hashtable<String, Vector> oldListeners;
    private ListenersUpdated() {
        oldListeners = new Hashtable<String, Vector>();
    }
    
    public static ListenersUpdated getInstance() {
        if (listenersUpdated == null) {
            listenersUpdated = new ListenersUpdated();
        }
        return listenersUpdated;
    }
    
    /**
     * The Vector is created on the first listener for a name, and put stores it back each time, so
     * the first call registers the list.
     */
    public void addSvcListener(String serviceName, RecListener listener) {
        Vector listeners = oldListeners.get(serviceName);
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.add(listener);
        oldListeners.put(serviceName, listeners);
    }
    
    /**
     * An unknown service name returns without any effect.
     */
    public void cleanup(String serviceName) {
        Vector listeners = oldListeners.get(serviceName);
        if (listeners == null) {
            return;
        }
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            RecListener listener = (RecListener)it.next();
            // Listeners are closed in registration order, and the entry is removed only after all
            // of them have been closed.
            listener.close();
        }
        synchronized (oldListeners) {
            oldListeners.remove(serviceName);
        }
    }
}
