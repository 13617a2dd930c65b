/*
 * Receives JMS messages through several RecListener instances and turns each message into an
 * IMXSDMessage for the configured listener. init must run before start, because start reads the
 * address and selector that init stores, and each RecListener is given this receiver. In batch
 * mode, BatMessageProcessor splits one message body into units and each unit is delivered
 * separately. Otherwise one JMS message maps to one IMXSDMessage. close and reStart forward to
 * every listener that start created.
 */
package com.renribex.impls.esb.communication;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.MXSDMessage;
import com.renribex.impls.esb.client.RecListener;
import com.renribex.impls.esb.client.batch.BatMessageProcessor;
import com.renribex.impls.esb.client.batch.MessageUnit;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.IMXSDMessage;
import com.renribex.interfaces.esb.communication.IMessageListener;
import com.renribex.interfaces.esb.communication.IMessageReceiver;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public class NormalMessageReceiverImpl implements IMessageReceiver, MessageListener {
	private static MyLog log = MyLogHelper.getFactory().getLog(NormalMessageReceiverImpl.class);

	protected IAddress addr;
	protected String selector = "";
	/**
	 * Filled by start; close and reStart walk it.
	 */
	protected Set listeners = Collections.synchronizedSet(new HashSet());
	protected IMessageListener listenerImpl;
    /**
     * Copied from the Address in init, and selects unit splitting in onMessage.
     */
    private boolean isBatchMessage;

	public NormalMessageReceiverImpl() {
	}

	public void close() {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			RecListener listener = (RecListener) it.next();
			listener.close();
		}
	}

	public void init(IMessageListener listener, IAddress address, String seletor) {
		addr = address;
		selector = seletor;
		listenerImpl = listener;
		// The address must be an Address instance, or this cast throws.
		isBatchMessage = ((Address) address).isBatchMessage();
		if (log.isDebugEnabled())
			log.debug("init messageReceiver finished...");
	}

	public void reStart() {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			RecListener listener = (RecListener) it.next();
			listener.reStart();
		}
	}

	public void start() {
		// A session count of 3 creates listeners numbered 0, 1 and 2. Calling start again adds
		// another full set instead of replacing the existing one.
		int listenerCount = addr.getSessionCount();
		for (int i = 0; i < listenerCount; i++) {
			RecListener recListener = new RecListener(addr, this, selector);
			recListener.setSequence(i);
			recListener.start();
			listeners.add(recListener);
		}
		if (log.isDebugEnabled())
			log.debug("start messageReceiver finished...");
	}

	/**
	 * Reads the whole body of a BytesMessage and then resets the message, so its body can be read
	 * again later. Any other message type yields null. For a 5-byte body, the first readBytes
	 * returns 5, which is written, and the next returns -1.
	 */
	public byte[] readFromMessage(Message msg) throws JMSException {
		if (msg instanceof BytesMessage) {
			long bodyLength = ((BytesMessage) msg).getBodyLength();
			byte[] bytes = new byte[(int) bodyLength];
			// An empty body returns the zero-length array at once, without reading.
			if (bodyLength == 0)
				return bytes;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			long len = 0;
			while ((len = ((BytesMessage) msg).readBytes(bytes)) != -1) {
				bout.write(bytes, 0, (int) len);
			}
			((BytesMessage) msg).reset();

			return bout.toByteArray();
		}
		return null;
	}

	public void onMessage(Message msg) {
		String timestamp = "";
		// The trace stamp is built only when warn logging is on; otherwise every message gets "".
		if (log.isWarnEnabled())
			timestamp = getTimestamp(msg);
		IMXSDMessage mxmsg = null;
        // All units from one JMS message share its timestamp. A JMSException from the listener is
        // logged, and the next unit is still delivered.
        if (isBatchMessage) {
            try {
                byte[] body = readFromMessage(msg);
                LinkedList<MessageUnit> allMsgs = BatMessageProcessor.getMessages(body);
                while (allMsgs.size() > 0) {
                    MessageUnit msgunit = allMsgs.remove();
                    mxmsg = new MXSDMessage(msgunit, timestamp);
                    try {
                        listenerImpl.onMessage(mxmsg);
                    } catch (JMSException e) {
                        log.error("IMessageListener deal mxsdmsg error!", e);
                    }

                }
            } catch (JMSException e1) {
                e1.printStackTrace();
            } catch (Throwable e) {
                logBadMessage(msg);
                return;
            }
        } else {
            // If the message cannot be built, the listener is not called: a JMSException is
            // logged, and anything else logs the message properties.
            try {
                mxmsg = new MXSDMessage(msg, timestamp);
            } catch (JMSException e) {
                log.error("construct MXSDMessage error!", e);
                return;
            } catch (Throwable e) {
                logBadMessage(msg);
                return;
            }
            try {
                // Construction succeeded, so mxmsg is set when it is passed on here.
                listenerImpl.onMessage(mxmsg);
            } catch (JMSException e) {
                log.error("IMessageListener deal mxsdmsg error!", e);
            }

        }
    }

    /**
     * Logs each String-named property with its string value between two marker lines, and only
     * when error logging is on. A failed property read is printed and ends the listing.
     */
    private void logBadMessage(Message msg) {
        if (log.isErrorEnabled()) {
            log.error("the bad message with property following:<!--");
            try {
                Enumeration<Object> enu = msg.getPropertyNames();
                while (enu.hasMoreElements()) {
                    Object key = enu.nextElement();
                    Object value = null;
                    if (key instanceof String) {
                        value = msg.getStringProperty((String) key);
                        log.error("key:" + key + "-> value:" + value);
                    }
                }
                log.error("-->");
            } catch (JMSException e1) {
                e1.printStackTrace();
            }
        }

    }

	/**
	 * Joins the sender's MXSD_TIMESTAMP, this client's configured location and the receive time in
	 * milliseconds, e.g. "T1 in location [L] received at <millis>". An absent property appears as
	 * "null", and a read failure leaves "".
	 */
	private String getTimestamp(Message msg) {
		String timestamp = "";
		try {
			timestamp = msg.getStringProperty("MXSD_TIMESTAMP") + " in location ["
					+ ESBConfig.getConfig().getProperty("com.renribex.esb.client.location") + "] received at "
					+ System.currentTimeMillis();
		} catch (JMSException e) {
			e.printStackTrace();
		}
		return timestamp;
	}
}
