/*
 * Reacts to a JMS connection failure by tearing down the Reconnectable it wraps and retrying
 * establish until it succeeds, the object stops reporting started, or the wait between tries is
 * interrupted. The retry loop runs on the thread that delivered the exception and pauses for the
 * Reconnectable's interval after each ConnectException.
 */
package com.dc.esb.container.protocol.jms;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.Reconnectable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

public class JMSExceptionListener implements ExceptionListener{

	private Reconnectable reconn = null;
	private long waitTime = 1000*5;
	private int reconnCount = 0;
	private static final MyLog log=MyLogHelper.getFactory().getLog(JMSExceptionListener.class);
	
	public JMSExceptionListener(Reconnectable reconn){
		this.reconn = reconn;
		// The interval from the Reconnectable replaces the initial 5000 ms.
		this.waitTime = reconn.getInterval();
	}
	
	
	@Override
	public void onException(JMSException e) {
		if(reconn.isStarted()){
			try {
				reconn.destroy();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}		
		while(reconn.isStarted()){
			try {
				// Counts tries since the last success, so the logged number climbs 1, 2, 3 until
				// establish returns.
				reconnCount++;
				if(log.isErrorEnabled()){
					log.error("Reconnect JMS connection, count: "+reconnCount);
				}
				reconn.establish();
				reconnCount = 0;
				if(log.isDebugEnabled()){
					log.debug("Reconnect JMS connection successfully!");
				}
				break;
			} catch (ConnectException e1) {
				e1.printStackTrace();
				synchronized(this){
					try {
						this.wait(waitTime);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
						break;
					}
				}
			}			
		}				
	}

}
