/*
 * Holds one sender, one receiver and the data source that made them, as built by MOMSessionPool.
 * close stops the receiver and then the sender, and leaves the data source's connection open.
 */
package com.dc.esb.container.protocol.jms.util;

import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageserver.core.interfaces.ServerException;

public class MOMContext   {

	private Sender sender = null;
	private Receiver receiver = null;
	private MOMDataSource datasource = null;
	private boolean init = true;

	public MOMContext() {
	}

	public Sender getSender() {
		return this.sender;
	}
	
	public void setSender(Sender sender) {
		this.sender = sender;
	}

	public Receiver getReceiver() {
		return this.receiver;
	}
	
	public void setReceiver(Receiver receiver) {
		this.receiver = receiver;
	}

	public MOMDataSource getDatasource() {
		return datasource;
	}

	public void setDatasource(MOMDataSource datasource) {
		this.datasource = datasource;
	}

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	/**
	 * Each stop has its own try, so a ServerException from the receiver is printed and the sender
	 * is still stopped.
	 */
	public void close() {
		if(receiver != null){
			try {
				receiver.stop();
			} catch (ServerException e) {
				e.printStackTrace();
			}
		}
		if(sender != null){
			try {
				sender.stop();
			} catch (ServerException e) {
				e.printStackTrace();
			}
		}
	}

}
