/*
 * Reacts to asynchronous transport failures by tearing down the Reconnectable and calling
 * establish() until it succeeds, the component is no longer started, or the sleeping thread is
 * interrupted, waiting the component's interval between tries.
 */
package com.dc.esb.container.protocol.jms;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.Reconnectable;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class MOMExceptionListener implements TransportExceptionListener {

	private Reconnectable reconn = null;
	
	private long waitTime = 5000;
	
	private int reconnCount = 0;
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(MOMExceptionListener.class);
	
	private AtomicBoolean success = new AtomicBoolean();
	
	public MOMExceptionListener(Reconnectable reconn){
		this.reconn = reconn;
		waitTime = reconn.getInterval();
	}
	
	public synchronized void onAsyncException(Throwable t) {
		// The success flag is only ever set and never cleared, so once a reconnect succeeds every
		// later exception returns here at once.
		if(success.get()) return;
		if(reconn.isStarted()){
			try {
				reconn.destroy();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		// isStarted() is rechecked each round, so a stopped component ends the retries;
		// reconnCount restarts at zero after a success.
		while(reconn.isStarted()){
			try {
				reconnCount++;
				if(log.isErrorEnabled()) log.error("Reconnect JMS connection, count: "+reconnCount);
				reconn.establish();
				reconnCount = 0;
				if(log.isDebugEnabled()) log.debug("Reconnect JMS connection successfully!");
				success.compareAndSet(false, true);
				break;
			} catch (ConnectException e1) {
				e1.printStackTrace();
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
					break;
				}
			}
		}
	}

}
