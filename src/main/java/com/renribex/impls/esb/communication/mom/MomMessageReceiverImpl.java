/*
 * Receives from the message server by running several MomListener instances, each with its own
 * connection and receiver, all delivering to this object as their ReceiverListener. onMessage
 * passes each message to NormalMessageReceiverImpl. start creates as many listeners as the
 * address's session count, numbered from 0, and close and reStart apply to every listener in the
 * set. For a provider URL starting with "memory", start does nothing.
 */
package com.renribex.impls.esb.communication.mom;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.renribex.impls.esb.communication.NormalMessageReceiverImpl;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.communication.IMessageListener;
import com.renribex.interfaces.esb.communication.IMessageReceiver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MomMessageReceiverImpl extends NormalMessageReceiverImpl
		implements IMessageReceiver, ReceiverListener {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			MomMessageReceiverImpl.class);

	protected Set<MomListener> listeners = Collections.synchronizedSet(new HashSet<MomListener>());

	public MomMessageReceiverImpl() {
	}

	public void init(IMessageListener acceptor, IAddress addr,
			String messageSelector) {
		super.init(acceptor, addr, messageSelector);
	}

	private boolean isMemoryType(String providerURL) {

		return providerURL != null
				&& providerURL.trim().length() > 0
				&& providerURL.trim().toLowerCase().startsWith("memory");

	}

	public void start() {
		String providerURL = addr.getProviderURL();
		// 如果是memory类型，则不需要启动MQ
		if (this.isMemoryType(providerURL)) {
			return;
		}
		int listenerCount = addr.getSessionCount();

		// A session count of 0 or less starts no listener.
		for (int i = 0; i < listenerCount; i++) {
			MomListener recListener = new MomListener(addr, this, this.selector);
			recListener.setSequence(i);
			recListener.start();
			this.listeners.add(recListener);
		}

		if (log.isDebugEnabled()) {
			log.debug("start messageReceiver finished...");
		}

	}

	public void close() {
		// close leaves the listeners in the set, so a later reStart still reaches them, and a
		// later start adds new ones beside them.
		Iterator<MomListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			MomListener listener = it.next();
			listener.close();
		}
	}

	public void reStart() {
		Iterator<MomListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			MomListener listener = it.next();
			listener.reStart();
		}
	}

	public void onMessage(MessageServerBytesMessage message) {
		super.onMessage(message);
	}

}
