/*
 * Process-wide singleton that keeps one concurrent FIFO buffer of message units for each queue,
 * keyed by the string form of the queue's IAddress. Buffers are created lazily by addBatQueue or
 * getQueueBuffer using a check, then a lock on the manager, then a second check, so concurrent
 * callers for the same address end up sharing one queue. addMessageToBuffer appends a unit and
 * then notifies on the queue object itself, so a consumer must wait on that same queue instance to
 * be woken. Addresses whose valueOfString results are equal share one buffer.
 */
package com.renribex.impls.esb.client.batch;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.IAddress;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class QueueBufferManager {
    
	private static MyLog log = MyLogHelper.getFactory().getLog(QueueBufferManager.class);

    private static QueueBufferManager manager = null;
    
    /**
     * Synchronized so that concurrent first calls cannot create two managers.
     */
    public synchronized static QueueBufferManager getInstance() {
        if (manager == null) {
            manager = new QueueBufferManager();
        }
        return manager;
    }
    
    /**
     * Field marker: queue address & buffered message units
     */
    private ConcurrentMap<String, ConcurrentLinkedQueue<MessageUnit>>
                marker = new ConcurrentHashMap<String, ConcurrentLinkedQueue<MessageUnit>>();
    
    private QueueBufferManager() {
    }

    public void addBatQueue(IAddress queue) {
    	String senderKey = queue.valueOfString();
    	ConcurrentLinkedQueue<MessageUnit> buffer = marker.get(senderKey);
    	if (buffer == null) {
    		// The second lookup inside the lock keeps two threads that both saw no buffer from
    		// each installing their own, which would make one of them write to an orphaned queue.
    		synchronized (this) {
    			buffer = marker.get(senderKey);
				if (buffer == null) {
			    	buffer = new ConcurrentLinkedQueue<MessageUnit>();
			    	marker.put(senderKey, buffer);
			    	if (log.isInfoEnabled()) {
			    		log.info("add bat queue buffer for queue " + senderKey + " finish.");
			    	}
				}
			}
    	}
    }
    
    /**
     * Always returns a buffer, creating and registering an empty one when the address has none
     * yet.
     */
    public ConcurrentLinkedQueue<MessageUnit> getQueueBuffer(IAddress queue) {
    	String valueOfString = queue.valueOfString();
		ConcurrentLinkedQueue<MessageUnit> buffer = marker.get(valueOfString);
		if(buffer == null) {
			synchronized(this) {
				buffer = marker.get(valueOfString);
				if (buffer == null) {
					buffer = new ConcurrentLinkedQueue<MessageUnit>();
					marker.put(valueOfString, buffer);
			    	if (log.isInfoEnabled()) {
			    		log.info("add bat queue buffer for queue " + valueOfString + " finish.");
			    	}
				}
			}
		}
		return buffer;
    }
    
    public void addMessageToBuffer(IAddress queue, MessageUnit msg) {
        ConcurrentLinkedQueue<MessageUnit> concurrentLinkedQueue = getQueueBuffer(queue);
        if (concurrentLinkedQueue != null) {
            concurrentLinkedQueue.add(msg);
            // notify requires holding the queue's monitor, and it wakes at most one thread waiting
            // on it for each message added.
            synchronized(concurrentLinkedQueue) {
            	concurrentLinkedQueue.notify();
            }
            log.info("add msg unit " + msg + " to buffer of queue [" + queue + "] finsih. the size of buffer is " + concurrentLinkedQueue.size());
        }
        else {
            log.error("the queue with [" + queue + "] has no buffer.");
        }
    }
}
