/*
 * Wraps a Receiver and forwards every call to it. It also keeps its own reference to the listener,
 * so getListener returns whatever was set through the proxy.
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;

import javax.jms.JMSException;

public class ReceiverProxy implements Receiver {

	public ReceiverListener listener = null;

	private Receiver receiver = null;

	public ReceiverProxy(Receiver receiver) {
		this.receiver = receiver;
	}

	/**
	 * The listener is set on the wrapped receiver first and then recorded here.
	 */
	public void setListener(ReceiverListener listener) {
		receiver.setListener(listener);
		this.listener = listener;
	}

	/**
	 * Returns the proxy's copy without asking the wrapped receiver, so a listener set directly on
	 * that receiver is not seen here.
	 */
	public ReceiverListener getListener() {
		return listener;
	}

	public String getQueueName() {
		return receiver.getQueueName();
	}

	public String getSoleID() {
		return receiver.getSoleID();
	}

	public Transport getTransport() {
		return receiver.getTransport();
	}

	public boolean modifySelector(String selector) {
		return receiver.modifySelector(selector);
	}

	public void stop() throws ServerException {
		receiver.stop();
	}

	public boolean modifySelectorAndReset(String arg0, String arg1) {
		return receiver.modifySelectorAndReset(arg0, arg1);
	}

	public MessageServerBytesMessage receive() throws JMSException {
		return receiver.receive();
	}

	public MessageServerBytesMessage receive(long timeout) throws JMSException {
		return receiver.receive(timeout);
	}

	public MessageServerBytesMessage receiveNoWait() throws JMSException {
		return receiver.receiveNoWait();
	}

}
