/*
 * Sends byte payloads as JMS BytesMessages through pooled queue sessions, either directly or, in
 * batch mode, through a buffer that a background thread packs into batch messages. init builds a
 * SenderConnection, registers this object as its observer and creates the session pool; reset
 * closes these and retries init until it succeeds. update sets the shared block flag so _send
 * refuses work, then runs reset on a new thread. pendingResets, guarded by resetLock, keeps
 * sending blocked until every overlapping reset has finished.
 */
package com.renribex.impls.esb.communication;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.batch.BatMessageProcessor;
import com.renribex.impls.esb.client.batch.MessageUnit;
import com.renribex.impls.esb.client.batch.QueueBufferManager;
import com.renribex.impls.esb.pooling.QueueSessionPool;
import com.renribex.impls.esb.pooling.SenderConnection;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.communication.IMessageSender;
import com.renribex.interfaces.esb.pooling.JMSSessionObj;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.QueueSession;
import javax.naming.NamingException;

public class NormalMessageSenderImpl implements IMessageSender, Observer
{
	private static MyLog _log = MyLogHelper.getFactory().getLog(NormalMessageSenderImpl.class);
	
	protected String serviceName;
	private SenderConnection senderConn;
	protected IAddress _addr;
	private QueueSessionPool sessionPool;
	/**
	 * Volatile because update and reset threads change it while sending threads read it in _send.
	 */
	private volatile boolean block = false;
    protected boolean isBatchMessage = false;
    protected boolean isLocationDepend = false;
    private static final int DEFAULT_SLEEPTIME = 10000;
    /**
     * Pause in milliseconds between failed init attempts in reset: 10000, or 10 seconds.
     */
    private volatile int sleepTime = DEFAULT_SLEEPTIME;
    /**
     * Per-location unit lists that the drain thread reuses across batches; sendAll empties each
     * list after sending.
     */
    private ConcurrentMap<String, LinkedList<MessageUnit>> tables = new ConcurrentHashMap<String, LinkedList<MessageUnit>>();
    /**
     * Set once and never cleared, so the drain thread keeps running across close and reset.
     */
    private volatile boolean bufferThreadStarted = false;
    private final Object resetLock = new Object();
    /**
     * Number of resets started by update that have not finished; it is read and changed only under
     * resetLock.
     */
    private int pendingResets = 0;

    
	public void init(IAddress addr, String serviceName) throws NamingException, JMSException {
		this._addr = addr;
		this.serviceName = serviceName;
		init();
	}

	/**
	 * Also used by reset to rebuild everything. In batch mode, only the first call starts the
	 * buffer-draining thread.
	 */
	protected void init() throws NamingException, JMSException {
		// Each call builds a new connection and a pool sized by the address session count,
		// replacing the previous ones.
		senderConn = new SenderConnection(_addr, serviceName, null, null);
		senderConn.addObserver(this);
		sessionPool = new QueueSessionPool(senderConn, _addr.getSessionCount());
		isLocationDepend = _addr.isLocationDepend();
		isBatchMessage = ((Address) _addr).isBatchMessage();
		if (isBatchMessage) {
			// Registers the address's buffer with QueueBufferManager; send fills that buffer and
			// the drain thread empties it.
			QueueBufferManager.getInstance().addBatQueue(_addr);
			startThreadMonitorOnQueueBuffer();
		}
	}

	/**
	 * Runs forever. It waits on the buffer's monitor while the buffer is empty, then drains
	 * everything into one batch and sends it. Only the first call of a sender starts it.
	 */
	protected void startThreadMonitorOnQueueBuffer() {
		if (bufferThreadStarted)
			return;
		bufferThreadStarted = true;
		new Thread() {
			public void run() {
				ConcurrentLinkedQueue<MessageUnit> buffer = QueueBufferManager.getInstance().getQueueBuffer(_addr);
                LinkedList<MessageUnit> allMsgs = new LinkedList<MessageUnit>();
                while (true) {
                    // The check is repeated under the buffer's monitor, so the thread does not
                    // wait when units arrived after the first check. An interrupted wait still
                    // goes on to drain.
                    if (buffer.isEmpty()) {
                        synchronized (buffer) {
                            if (buffer.isEmpty()) {
                                try {
                                    buffer.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Units that arrive during the drain join this batch. allMsgs is reused and is
                    // emptied by sendBuffer or sendAll.
                    while (!buffer.isEmpty()) {
                        allMsgs.add(buffer.poll());
                    }
                    if (_log.isInfoEnabled()) {
                        _log.info("message unit count is " + buffer.size() + " in buffer of queue " + _addr);
                    }
					sendBuffer(allMsgs);
				}
			}

		}.start();
		if (_log.isInfoEnabled())
			_log.info("start sende batchmessage thread finish.");
	}

	/**
	 * With location dependence, units are grouped by their MXSD_DISTINCT_TO header into one batch
	 * per location, plus one batch for units without a location. For units to A, B and A plus one
	 * with no location, there are three sends: A with 2 units, B with 1, and no-location with 1,
	 * with A and B in map order.
	 */
	private void sendBuffer(LinkedList<MessageUnit> allMsgs) {
		if (isLocationDepend) {
			LinkedList<MessageUnit> noLocation = new LinkedList<MessageUnit>();
			while (allMsgs.size() > 0) {
				MessageUnit msg = allMsgs.remove();
				String location = (String) msg.getAppHeader().get("MXSD_DISTINCT_TO");
				if (location == null) {
					noLocation.add(msg);
					continue;
				}
				LinkedList<MessageUnit> buffer = tables.get(location);
				if (buffer == null) {
					buffer = new LinkedList<MessageUnit>();
					tables.put(location, buffer);
				}
				buffer.add(msg);

			}
			Set<Map.Entry<String, LinkedList<MessageUnit>>> entrySet = tables.entrySet();
			for (Map.Entry<String, LinkedList<MessageUnit>> entry : entrySet) {
				String location = entry.getKey();
				LinkedList<MessageUnit> msgs = entry.getValue();
				// Lists left in the map from earlier batches are empty and are skipped.
				if (msgs.isEmpty())
					continue;
				sendAll(msgs, location);
			}
			if (!noLocation.isEmpty())
				sendAll(noLocation, null);
		} else {
			sendAll(allMsgs, null);
		}
	}

	/**
	 * Packs the units into one batch message and sends it through _send with an empty correlation
	 * ID and the address delivery mode. The MXSD_DISTINCT_TO property is added only when a
	 * location is given.
	 */
	private void sendAll(LinkedList<MessageUnit> allMsgs, String location) {
		try {
            byte[] batMessage = BatMessageProcessor.getBatMessage(allMsgs);
            Properties pro = new Properties();
            if (location != null)
				pro.setProperty("MXSD_DISTINCT_TO", location);
            if (_log.isInfoEnabled()) {
                _log.info("begin to send batch message " + batMessage);
            }
            this._send(batMessage, pro, "", _addr.getDeliveryMode());
            if (_log.isInfoEnabled()) {
                _log.info("batch message send finish.");
            }
		} catch (Exception e) {
			e.printStackTrace();

		}
        // The list is cleared whether or not the send succeeded, so the units of a failed batch
        // are discarded, not resent.
        allMsgs.clear();
	}

	/**
	 * In batch mode the payload only joins the address buffer as a MessageUnit. The deliveryMode
	 * argument is therefore not used, and connection errors never reach this caller. Otherwise the
	 * payload goes straight to _send.
	 */
	public void send(byte[] msg, Properties msgHeader, String correlationID, String deliveryMode) throws JMSException {
		if (isBatchMessage) {
			QueueBufferManager.getInstance().addMessageToBuffer(_addr, new MessageUnit(msgHeader, msg, correlationID));
		} else {
			this._send(msg, msgHeader, correlationID, deliveryMode);
		}
	}

	protected void _send(byte[] msg, Properties msgHeader, String correlationID, String deliveryMode)
			throws JMSException {
		// While any reset is pending, sends fail at once instead of using the pool that is being
		// rebuilt.
		if (block) {
			_log.error("method send is blocked because of sender resource error,recovering now...");
			throw new JMSException("System on reconnecting JMS Server, can not accessing service!");
		}

		JMSSessionObj obj = null;
		QueueSession session = null;
		MessageProducer producer = null;

		try {
			obj = sessionPool.getSession();
		} catch (NamingException e) {
			_log.error("Get session from sessionPool error!", e);
			// A session lookup failure is reported to the caller as a JMSException.
			JMSException je = new JMSException("Get session from sessionPool error!");
			je.setLinkedException(e);
			throw je;
		}

		// The session and producer belong to the pooled JMSSessionObj, and the finally below
		// returns it to the pool even when building or sending the message fails.
		session = obj.session;
		producer = obj.sender;

		try {
			BytesMessage producerMsg = session.createBytesMessage();
			producerMsg.writeBytes(msg);
			producerMsg.setJMSCorrelationID(correlationID);
			Enumeration en = msgHeader.keys();
			String key;

			while (en.hasMoreElements()) {
				key = (String) en.nextElement();
				if (key.startsWith("MXSD_")) {
					producerMsg.setStringProperty(key, msgHeader.getProperty(key));
				}
			}
			String mode = "";
			// An explicit mode takes precedence over the address default. NON_PERSISTENT makes
			// the producer non-persistent; any other value sets it back to persistent.
			if (deliveryMode != null && !deliveryMode.equalsIgnoreCase("")) {
				mode = deliveryMode;
			} else {
				mode = _addr.getDeliveryMode();
			}
			if (mode != null && mode.equalsIgnoreCase("NON_PERSISTENT")) {
				// The mode is set on the pooled producer on every send, because the producer is
				// reused across calls.
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			} else {
				producer.setDeliveryMode(DeliveryMode.PERSISTENT);
			}

			// With warn logging on, MXSD_TIMESTAMP on the outgoing message is replaced by a trace
			// stamp, and the receiver appends its own receive time to it.
			if (_log.isWarnEnabled())
				addTimeStamp(msgHeader, producerMsg);
			producer.send(producerMsg);
		} finally {
			sessionPool.releaseSession(obj);
		}
	}

	/**
	 * Header stamp "T1" and location L give "T1 in location [L] before send <millis>". A missing
	 * header stamp starts the text with "", not "null".
	 */
	private void addTimeStamp(Properties msgHeader, BytesMessage producerMsg) throws JMSException {
		String timestamp = "";
		try {
			timestamp = msgHeader.getProperty("MXSD_TIMESTAMP", "") + " in location ["
					+ ESBConfig.getConfig().getProperty("com.renribex.esb.client.location") + "] before send "
					+ System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
		producerMsg.setStringProperty("MXSD_TIMESTAMP", timestamp);
		if (_log.isDebugEnabled())
			_log.debug("添加消息头[" + timestamp + "]成功");
	}

	public void send(byte[] msg, Properties msgHeader, String correlationID) throws JMSException {
		// An empty mode makes _send use the address default. This call dispatches to any subclass
		// override of the four-argument send.
		send(msg, msgHeader, correlationID, "");
	}

	/**
	 * Drops the pool reference and closes the connection's qcon; a close failure is only logged.
	 */
	public void close() {
		if (sessionPool != null)
			sessionPool = null;
		if (senderConn != null) {
			try {
				senderConn.qcon.close();
			} catch (JMSException e) {
				_log.error("close connection with url " + _addr.getProviderURL() + " error,", e);
			}
		}
	}

	/**
	 * Synchronized, so overlapping update threads rebuild one at a time. Each one closes, then
	 * retries init every sleepTime milliseconds until it succeeds, so it does not return while
	 * init keeps failing.
	 */
	public synchronized void reset() {
		close();
		while (true) {
			try {
				init();
				return;
			} catch (Throwable e) {
				e.printStackTrace();
				_log.error("reset producer resources error ", e);
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * Any call blocks sending and starts an asynchronous reset; the argument only changes which
	 * message is logged. Sending is unblocked once all pending resets return.
	 */
	public void update(Observable o, Object arg) {
		// The counter is raised before the thread starts, so an earlier reset cannot clear block
		// while this one is pending. With two updates the count becomes 2; the first reset leaves
		// 1 and sending stays blocked, and the second leaves 0 and unblocks it.
		synchronized (resetLock) {
			pendingResets++;
			block = true;
		}
		if (o instanceof SenderConnection && arg instanceof JMSException) {
			if (_log.isErrorEnabled())
				_log.error("update sender resources by [observer] mode");
		} else if (arg instanceof String && ((String) arg).equalsIgnoreCase("Force")) {
			if (_log.isErrorEnabled())
				_log.error("update sender resources by [force] mode");
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The block flag is cleared only after reset returns, that is, once init has
				// succeeded.
				reset();
				synchronized (resetLock) {
					if (--pendingResets == 0)
						block = false;
				}
			}

		}).start();
	}

}
