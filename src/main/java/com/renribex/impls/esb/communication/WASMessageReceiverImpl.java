/*
 * Receiver whose lifecycle methods do nothing: init, close and reStart are empty, and start only
 * logs at debug level that messages come in through a message-driven bean. No connection, listener
 * or polling is set up here.
 */
package com.renribex.impls.esb.communication;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.communication.IMessageListener;
import com.renribex.interfaces.esb.communication.IMessageReceiver;

public class WASMessageReceiverImpl implements IMessageReceiver {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			WASMessageReceiverImpl.class);

	public WASMessageReceiverImpl() {
	}

	public void close() {
	}

	public void init(IMessageListener acceptor, IAddress addr,
			String messageSelector) {
	}

	public void reStart() {
	}

	public void start() {
		if (log.isDebugEnabled()) {
			log.debug("use message driver bean to receive message...");
		}

	}

}
