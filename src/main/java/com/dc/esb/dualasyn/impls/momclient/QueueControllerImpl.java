/*
 * Keeps a process-wide collection of isolated queue addresses in a lock-free queue, reached
 * through the eagerly created singleton from getInstance. Health checks call isolate and recovery,
 * and callers ask isolated before using an address; matching relies on Address equality.
 */
package com.dc.esb.dualasyn.impls.momclient;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.esb.dualasyn.interfaces.momclient.QueueController;

import java.util.concurrent.ConcurrentLinkedQueue;

public class QueueControllerImpl implements QueueController {

    private static MyLog logger = MyLogHelper.getFactory().getLog(
            QueueControllerImpl.class);

    /**
     * Holds Address objects and may contain the same address more than once.
     */
    private ConcurrentLinkedQueue isolatedQueueAddress = new ConcurrentLinkedQueue();

    public static QueueController getInstance() {
        return controller;
    }

    private static QueueController controller = new QueueControllerImpl();

    private QueueControllerImpl() {
    }

    public void isolate(Address address) {
        // No duplicate check; isolating twice stores two entries, so recovery removes every entry
        // for the address.
        isolatedQueueAddress.add(address);

        if (logger.isInfoEnabled()) {
            logger.info("Queue address [" + address + "] has been isolated.");
        }
    }

    public boolean isolated(Address address) {
        return isolatedQueueAddress.contains(address);
    }

    /**
     * Repeats remove until it returns false, clearing every copy; when the address is absent it
     * only logs.
     */
    public void recovery(Address address) {
        if (isolatedQueueAddress.contains(address)) {
            while (isolatedQueueAddress.remove(address)) {
            }
            if (logger.isInfoEnabled()) {
                logger.info("Queue address [" + address + "] has been recovered.");
            }
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("Queue address [" + address + "] has not been isolated.");
            }
        }
    }

}
