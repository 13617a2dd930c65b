/*
 * Matches synchronous MQ replies to waiting senders by JMS correlation ID. synSendMQMessage
 * registers a lock under the request's ID, sends and waits on it; onMessage, as the response-queue
 * listener, swaps the lock for the reply and wakes the sender. Each entry is removed after its
 * wait, so a later reply finds nothing and is dropped.
 */
package com.dc.esb.container.protocol.jms.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.concurrent.ConcurrentHashMap;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;

public class MQMessageDataHandler implements MessageListener {
    private static final MyLog log = MyLogHelper.getFactory().getLog(MQMessageDataHandler.class);

    // correlation id -> lock object while waiting, or the response message once it arrived
    private ConcurrentHashMap hWaitingReqs = new ConcurrentHashMap();

    public Message synSendMQMessage(MessageProducer producer, Message msg, long timeOut) throws JMSException {
        String corrid = null;
        try {
            corrid = msg.getJMSCorrelationID();
        } catch (JMSException e1) {
            e1.printStackTrace();
        }

        // Without a correlation ID no reply could be matched, so nothing is sent and null is
        // returned.
        if (corrid == null) {
            log.error("JMSCorrelationID = " + corrid);
            return null;
        }

        Object synLock = null;
        synLock = new Object();

        // Registered before sending so a fast reply always finds its waiter. In-flight IDs must be
        // unique: a second put under the same ID replaces the first lock.
        hWaitingReqs.put(corrid, synLock);
        boolean sent = false;
        try {
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            producer.send(msg);
            sent = true;
        } finally {
            // If send throws, the entry is removed and the JMSException reaches the caller.
            if (!sent)
                hWaitingReqs.remove(corrid);
        }

        Message o = null;
        Object obj = null;
        synchronized (synLock) {
            // Checked under the lock onMessage also takes, so a reply delivered before this point
            // is picked up here and its notify is not lost.
            obj = hWaitingReqs.get(corrid);

            if (obj instanceof Message)
                o = (Message) obj;

            else if (timeOut > 0) {
                try {
                    synLock.wait(timeOut);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        obj = hWaitingReqs.remove(corrid);
        if (obj instanceof Message)
            o = (Message) obj;

        if (o == null) {
            return null;
        } else {
            return o;
        }
    }

    public void onMessage(Message msg) {
        String corrid = null;
        try {
            corrid = msg.getJMSCorrelationID();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (corrid == null) {
            log.error("JMSCorrelationID is null !");
            return;
        }

        Object synLock = hWaitingReqs.get(corrid);
        if (log.isDebugEnabled())
            log.debug(synLock + "in corID is : " + corrid);

        if (synLock != null) {
            synchronized (synLock) {
                if (corrid != null) {
                    hWaitingReqs.put(corrid, msg);
                }
                synLock.notify();
            }

        }
    }

}
