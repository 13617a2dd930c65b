/*
 * Sends byte messages through a MomSenderConnection, which this class creates in init and rebuilds
 * after failures. The public send methods go to NormalMessageSenderImpl, and _send is the
 * protected step that builds and transmits one message. The class observes the connection: update
 * closes and re-inits when a MomSenderConnection reports a JMSException, or when called with
 * "Force". For batch addresses, init also registers the address with QueueBufferManager and starts
 * the queue-buffer monitor.
 */
package com.renribex.impls.esb.communication.mom;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.jms.JMSExceptionSupport;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Sender;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.batch.QueueBufferManager;
import com.renribex.impls.esb.communication.NormalMessageSenderImpl;
import com.renribex.interfaces.esb.communication.IMessageSender;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

public class MomMessageSenderImpl extends NormalMessageSenderImpl implements
		IMessageSender, Observer {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			MomMessageSenderImpl.class);
	protected String serviceName;
	private MomSenderConnection senderConn;

	/**
	 * The IOException is wrapped with its message so that reset and update only have to handle
	 * JMSException.
	 */
	protected void init() throws JMSException {
		try {
			_init();
		} catch (IOException e) {
			e.printStackTrace();
			throw new JMSException(e.getLocalizedMessage());
		}
	}

	private void _init() throws JMSException, IOException {
		// Passing this lets the connection report failures back through update.
		senderConn = new MomSenderConnection(_addr, serviceName, this);
		isLocationDepend = _addr.isLocationDepend();
		this.isBatchMessage = ((Address)_addr).isBatchMessage();
		// Every init, including those from reset and update, registers the batch queue and starts
		// the monitor again.
		if(isBatchMessage){
			QueueBufferManager.getInstance().addBatQueue(_addr);
			startThreadMonitorOnQueueBuffer();
		}
	}

	public void send(byte[] msg, Properties msgHeader, String correlationID, String deliveryMode)
			throws JMSException {
		super.send(msg, msgHeader, correlationID, deliveryMode);
	}
	
	protected void _send(byte[] msg, Properties msgHeader, String correlationID,
			String deliveryMode) throws JMSException {
		boolean shouldReconn = false;
		// While the connection is missing or invalid, a send fails at once with a JMSException
		// instead of waiting for reconnection.
		if (senderConn == null || !senderConn.isValid()) {
			log
					.error("method send is blocked because of sender resource error,recovering now...");
			throw new JMSException(
					"System on reconnecting MOM Server, can not accessing service!");
		} else {
			Sender sender = senderConn.getSender();
			// When getSender returns null, the method returns without sending and without an
			// exception.
			if (sender != null) {
				try {
					MessageServerBytesMessage message = new MessageServerBytesMessage();
					message.writeBytes(msg);
					message.setJMSCorrelationID(correlationID);
					filterHeader(msgHeader, message);

					// 设置JMS持久化参数
					String mode = "";
					if (deliveryMode != null && !deliveryMode.equalsIgnoreCase("")) {
						mode = deliveryMode;
					} else {
						mode = _addr.getDeliveryMode();
					}

					if (mode != null
							&& mode.equalsIgnoreCase("NON_PERSISTENT")) {
						message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
					}
					// The timestamp property is set only when warn logging is enabled.
					if (log.isWarnEnabled()) 
						addTimeStamp(msgHeader, message);
					message.onSend();
					sender.send(message);
				} catch (IOException ioe) {
					// 通道已关闭时需及时重连
					if (ioe != null
							&& ioe instanceof ClosedChannelException)
						shouldReconn = true;

					// Only a ClosedChannelException sets the reconnect flag; other IOExceptions
					// are just converted, and JMSExceptions from building the message propagate
					// without a reconnect.
					throw JMSExceptionSupport.create(ioe);
				} finally {
					// The sender goes back to the connection before any forced reconnect closes
					// that connection.
					senderConn.releaseSender(sender);

					if (shouldReconn) {
						// 强制重连
						update(null, "Force");
					}
				}
			}
		}
	}

	/**
	 * MXSD_前缀的属性加入到Message属性中
	 * 
	 * @param msgHeader
	 * @param message
	 * @throws JMSException
	 */
	@SuppressWarnings("unchecked")
	protected void filterHeader(Properties msgHeader,
			MessageServerBytesMessage message) throws JMSException {
		Iterator<Object> itHeaders = msgHeader.keySet().iterator();
		while (itHeaders.hasNext()) {
			String key = (String) itHeaders.next();
			if (key.startsWith("MXSD_")) {
				message.setStringProperty(key, msgHeader.getProperty(key));
			}
		}
	}
	private void addTimeStamp(Properties msgHeader, MessageServerBytesMessage producerMsg) throws JMSException{
		String timestamp ="";
		try{
			// Example: header "A" and location "L" give "A in location [L] before send " followed
			// by the current milliseconds; if building the string throws, an empty value is set
			// instead.
			timestamp = msgHeader.getProperty(
				"MXSD_TIMESTAMP", "")
				+ " in location ["
				+ESBConfig.getConfig().getProperty("com.renribex.esb.client.location")
				+ "] before send "
				+ System.currentTimeMillis();
		}catch(Exception e){
			e.printStackTrace();
		}
				// timestamp附带现场标示和发送时间
		producerMsg.setStringProperty(
				"MXSD_TIMESTAMP", timestamp);
		if (log.isDebugEnabled())
			log.debug("添加消息头["+timestamp+"]成功");
	}
	public void send(byte[] msg, Properties msgHeader, String correlationID)
			throws JMSException {
		send(msg, msgHeader, correlationID,"");
	}

	public void close() {
		if (senderConn != null) {
			senderConn.close();
		}
	}

	/**
	 * If init fails here, the error is only logged, and sends keep failing until a later reset or
	 * update succeeds.
	 */
	public void reset() {
		close();
		try {
			init();
		} catch (JMSException e) {
			log.error("reset sender resources error ", e);
		}
	}

	public void update(Observable o, Object arg) {
		// A JMSException from the connection and a "Force" string, in any case, both cause a close
		// and re-init; any other notification is ignored.
		if (o instanceof MomSenderConnection && arg instanceof JMSException) {
			if (log.isErrorEnabled())
				log.error("update sender resources by [observer] mode");
			this.close();
			try {
				init();
			} catch (JMSException e) {
				log.error("reset sender resources error ", e);
			}
		} else if (arg instanceof String
				&& ((String) arg).equalsIgnoreCase("Force")) {
			if (log.isErrorEnabled())
				log.error("update sender resources by [force] mode");

			this.close();
			try {
				init();
			} catch (JMSException e) {
				log.error("reset sender resources error ", e);
			}
		}
	}

}
