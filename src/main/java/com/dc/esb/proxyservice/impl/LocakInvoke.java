/*
 * An InvokeHandle that sends messages back into ProxyServiceEngin on its thread pools. The varargs
 * invoke tags the message with a target id and a step index, then resubmits it on the engine's
 * dangban pool after a pause. dataProcess applies the same tags synchronously and also sets the
 * service id from a URI. The one-argument invoke resubmits a deep copy on the single-thread pool.
 * Both invoke forms return null at once, so callers get no result back.
 */
package com.dc.esb.proxyservice.impl;

import com.dc.esb.proxyservice.InvokeHandle;
import com.dc.esb.proxyservice.message.ExchangeMessage;

public class LocakInvoke implements InvokeHandle {
    /**
     * Static, so it is shared by all instances and pool threads; its only use is the progress
     * print.
     */
    static int count1 = 0;

    public ExchangeMessage invoke(ExchangeMessage exchangeMessage, Object... obj) {
        final ExchangeMessage queuedMessage = exchangeMessage;
        // obj[0] must be an Integer index and obj[1] a String id. Other types throw
        // ClassCastException, and fewer than two elements throw ArrayIndexOutOfBoundsException,
        // before anything is queued.
        final int index = (Integer) obj[0];
        final String id = (String) obj[1];
        ProxyServiceEngin.getInstance().getDangban_es().execute(new Runnable() {
            public void run() {
                // Appends =[id]=messageId to the key body value, so each hop adds to a trail; for
                // example, "k" with id B on message 7 becomes "k=[B]=7".
                queuedMessage.setBody("key", queuedMessage.getBody("key") + "=[" + id + "]=" + queuedMessage.getId());
                queuedMessage.setHeader("toId", id);
                queuedMessage.setIndex(index);
                try {
                    // Waits up to two seconds on the runnable's own monitor before resubmitting;
                    // an interrupt ends the wait early and is swallowed.
                    synchronized(this) {
                        this.wait(2000);
                    }
                } catch (InterruptedException e) {
                }
                System.out.println("================"+count1++);
                ProxyServiceEngin.getInstance().process(queuedMessage);
            }
        });
        return null;
    }

    @Override
    public ExchangeMessage dataProcess(ExchangeMessage exchangeMessage, Object... obj) {
        final int index = (Integer) obj[0];
        final String id = (String) obj[1];
        final String uri = (String) obj[2];
        String serviceId = uri;
        // Strips a prefix up to the first colon: "local:S1" gives "S1". A colon at position 0, or
        // no colon at all, keeps the whole URI.
        if (uri.indexOf(":") > 0) {
            serviceId = uri.substring(uri.indexOf(":") + 1);
        }
        exchangeMessage.setServiceId(serviceId);
        exchangeMessage.setHeader("toId", id);
        exchangeMessage.setIndex(index);
        return exchangeMessage;
    }

    @Override
    public ExchangeMessage invoke(ExchangeMessage exchangeMessage) {
        final ExchangeMessage queuedMessage = exchangeMessage;

        ProxyServiceEngin.getInstance().getEs().execute(new Runnable() {
            public void run() {
                queuedMessage.setBody("key", queuedMessage.getBody("key") + "=[" + queuedMessage.getHeader("toId") + "]=" + queuedMessage.getId());
                // The engine receives the result of deepCopy, taken after the key update, rather
                // than the message the caller passed in.
                ProxyServiceEngin.getInstance().process(queuedMessage.deepCopy());
            }
        });
        return null;
    }
}
