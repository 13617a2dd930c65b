/*
 * Picks the routing entries of each service in turn. getNextServiceConf fetches the service's
 * entry list from RouterManager, advances the position stored for that name under the instance
 * lock (wrapping to 0), and returns the entry at that position. getLastPosition reports the
 * position before the stored one. One shared instance is created at class load.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.router.IServiceConfig;
import com.renribex.interfaces.esb.router.IServiceManager;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ServiceManagerInTurn implements IServiceManager {
    private static MyLog log = MyLogHelper.getFactory().getLog(ServiceManagerInTurn.class);
    private Hashtable count = new Hashtable();

    public IServiceConfig getNextServiceConf(String serviceName) throws UnknowServiceException, IOException, SAXException, ParserConfigurationException {
        Vector configSet = RouterManager.getInstance().nameToService(serviceName);

        // round robin: advance past the last used position, wrapping to 0
        int currentPosition = 0;
        synchronized (this) {
            if (count.containsKey(serviceName)) {
                Integer lastPosition = (Integer) count.get(serviceName);

                // Example with three entries: successive calls return positions 0, 1, 2, 0; a
                // stored position past a shrunken list also resets to 0.
                if (lastPosition.intValue() < configSet.size() - 1) {
                    currentPosition = lastPosition.intValue() + 1;
                }
            }
            count.put(serviceName, new Integer(currentPosition));
        }
        // The list is read outside the lock, and an empty list makes get throw
        // ArrayIndexOutOfBoundsException.
        return (IServiceConfig) configSet.get(currentPosition);
    }

    public int getLastPosition(String serviceName) {
        int lastPosition = 0;
        Integer current;
        synchronized (this) {
            current = (Integer) count.get(serviceName);
        }
        // Needs a prior getNextServiceConf for this name. A stored 2 gives 1, and a stored 0 gives
        // 0 rather than wrapping.
        if (current.intValue() > 0) {
            lastPosition = current.intValue() - 1;
        }
        return lastPosition;
    }

    private static IServiceManager sManager = new ServiceManagerInTurn();

    public static IServiceManager getInstance() {
        if (sManager == null) {
            synchronized (ServiceManagerInTurn.class) {
                if (sManager == null) {
                    sManager = new ServiceManagerInTurn();
                }
            }
        }
        return sManager;
    }

    private ServiceManagerInTurn() {
    }

}
