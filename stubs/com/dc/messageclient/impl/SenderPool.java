/*
 * Stand-in for the message client's SenderPool (the message server's client, the maker's product,
 * served by no registry): a fixed number of senders to one queue, lent out one at a time.
 */
package com.dc.messageclient.impl;

import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SenderPool {

    private final BlockingQueue<Sender> senders = new LinkedBlockingQueue<Sender>();

    /** At least one sender is made. */
    public SenderPool(String queueName, Session session, int size) {
        for (int i = 0; i < Math.max(size, 1); i++) {
            senders.add(session.createSender(queueName));
        }
    }

    /** Waits until a sender is free; null when the wait is interrupted. */
    public Sender getSender() {
        try {
            return senders.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void releaseSender(Sender sender) {
        if (sender != null) {
            senders.offer(sender);
        }
    }
}
