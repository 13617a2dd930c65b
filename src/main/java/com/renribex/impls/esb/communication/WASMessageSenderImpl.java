/*
 * Sends byte messages to a JMS queue using resources from WASSendResource, opening a new
 * connection, session and producer for each send and closing them afterwards. init stores the
 * address and service name so that reset and the retry path in send can rebuild the base resources
 * by calling init again. Header keys that start with "MXSD_" become string properties on the
 * message. The delivery mode comes from the argument, or from the address when the argument is
 * empty.
 */
package com.renribex.impls.esb.communication;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.client.WASSendResource;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.communication.IMessageSender;

import java.util.Enumeration;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.naming.NamingException;

public class WASMessageSenderImpl extends WASSendResource implements IMessageSender{
	private MyLog log = MyLogHelper.getFactory().getLog(WASMessageSenderImpl.class);
	private String serviceName;
	private IAddress addr;

	public void init(IAddress addr, String serviceName) throws JMSException, NamingException {
		super.init(addr,serviceName);
		this.addr = addr;
		this.serviceName = serviceName;
	}
	public void reset(){
		this.close();
		try {
			init(addr,serviceName);
		} catch (JMSException e) {
			if(log.isErrorEnabled())
				log.error("reset producer resource of service [" + serviceName + " ] error:",e);
		} catch (NamingException e) {
			if(log.isErrorEnabled())
				log.error("reset producer resource of service [" + serviceName + " ] error:",e);
		}
	}

	public void send(byte[] msg, Properties msgHeader, String correlationID,String deliveryMode)
			throws JMSException {
		BytesMessage producerMsg = null;
		MessageProducer producer = null;
		QueueConnection conn = null;
		QueueSession session = null;
		// The loop repeats only when creating the resources or the message throws. It re-inits and
		// tries again, and returns after a single producer.send attempt whether that succeeds or
		// throws. A NamingException from init ends the loop as a JMSException, and a JMSException
		// from init propagates directly.
		while (true) {
			try {
				conn = createQueueConnection();
				session = createSession(conn);
				producer = createProducer(session);
				producerMsg = session.createBytesMessage();
				producerMsg.setJMSCorrelationID(correlationID);
				producerMsg.writeBytes(msg);
			} catch (Throwable e) {
				// Under JMS, closing the connection also closes any session and producer already
				// created on it, so a failed attempt leaves nothing open before the re-init.
				if (conn != null) {
					try {
						conn.close();
					} catch (JMSException e2) {
						log.error("close connection error", e2);
					}
					conn = null;
				}
				// 资源创建失败时重新初始化后重试
				try {
					init(addr, serviceName);
				} catch (NamingException e1) {
					throw new JMSException("init wasSenderResource error");
				}
				continue;
			}
			// A failure to copy one header is logged, and the other keys are still copied and the
			// message is still sent.
			Enumeration en = msgHeader.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				if (key.startsWith("MXSD_")) { 

					try {
						producerMsg
								.setStringProperty(key, msgHeader.getProperty(key));
					} catch (JMSException e) {
						log.error(
								"Set property [" + key + "] error", e);
					}
				}
			}

			try {
				// 设置JMS持久化参数
				String mode = "";
				// The three-argument send passes "", so the address's mode applies. Only
				// "NON_PERSISTENT", in any case, changes the producer; any other value or null
				// keeps the producer's default.
				if (deliveryMode != null && !deliveryMode.equals("")) {
					mode = deliveryMode;
				} else {
					mode = addr.getDeliveryMode();
				}
				if (mode != null && mode.equalsIgnoreCase("NON_PERSISTENT")) {
					producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				}
				producer.send(producerMsg);
			} finally {
				// The finally closes producer, session and connection in that order even when send
				// throws.
				releaseResource(producer, session, conn);
			}
			return;
		}

	}

	@Override
	public void send(byte[] msg, Properties msgHeader, String correlationID)
			throws JMSException {
		// The empty string makes the four-argument send fall back to the address's delivery mode.
		send(msg, msgHeader, correlationID, "");
	}

	private void releaseResource(MessageProducer producer, QueueSession session,
			QueueConnection conn) throws JMSException {
		if (producer != null) {
			producer.close();
		}

		if (session != null) {
			session.close();
		}

		if (conn != null) {
			conn.close();
		}
	}

	public void close() {
		super.close();
	}

}
