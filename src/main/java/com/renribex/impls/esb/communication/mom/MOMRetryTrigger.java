/*
 * Retry trigger in which each attempt opens a message-client connection to the address's provider
 * URL. Any failure, such as a malformed URI or an unreachable server, is logged and gives null,
 * which makes Trigger sleep and try again. The first connection that opens ends the retrying and
 * goes to the callback.
 */
package com.renribex.impls.esb.communication.mom;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Connection;
import com.renribex.impls.esb.communication.Trigger;
import com.renribex.interfaces.esb.IAddress;

import java.net.URI;

public class MOMRetryTrigger extends Trigger<Connection> {
	private static MyLog log = MyLogHelper.getFactory().getLog(MOMRetryTrigger.class);
	private IAddress addr;
	public MOMRetryTrigger(IAddress addr){
		this.addr = addr;
	}
	public Connection shoot() {
		Connection connection = null;
		try {
			connection = new ConnectionImpl(new URI(addr.getProviderURL()));
		} catch (Exception e) {
			log.error("ESBResource queue [" + addr.getQueueName() + "] failed to create JMS Connection,system will retry to do it with URL " + addr.getProviderURL());
		} 

		return connection;
	}

}
