/*
 * Receiver that forwards close, init, reStart and start unchanged to NormalMessageReceiverImpl. It
 * adds no behaviour of its own beyond declaring its own log.
 */
package com.renribex.impls.esb.communication;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.communication.IMessageListener;

public class WeblogicMessageReceiverImpl extends NormalMessageReceiverImpl {

	private static MyLog _log = MyLogHelper.getFactory().getLog(
			WeblogicMessageReceiverImpl.class);

	public void close() {
		super.close();
	}

	public void init(IMessageListener acceptor, IAddress addr,
			String messageSelector) {
		super.init(acceptor, addr, messageSelector);
	}

	public void reStart() {
		super.reStart();
	}

	public void start() {
		super.start();
	}

}
