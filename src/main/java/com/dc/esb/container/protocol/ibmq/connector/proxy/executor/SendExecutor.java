/*
 * Contract for senders: set up, stop, and send a context's message, returning a result.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

import com.dc.esb.container.core.sclite.IBaseContext;

public interface SendExecutor extends Initializable,Stopped{
	Object send(IBaseContext ctx)throws Exception;
}
