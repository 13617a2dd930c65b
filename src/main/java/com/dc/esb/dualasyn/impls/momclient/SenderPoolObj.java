/*
 * Immutable pairing of a sender pool with the queue address it belongs to, exposed through two
 * getters.
 */
package com.dc.esb.dualasyn.impls.momclient;

import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.messageclient.impl.SenderPool;

public class SenderPoolObj {
	private SenderPool pool;
	private Address qAddress;
	
	public SenderPoolObj(SenderPool pool,Address qAddress){
		this.pool = pool;
		this.qAddress = qAddress;
	}
	
	public SenderPool getPool(){
		return pool;
	}
	
	public Address getQAddress(){
		return qAddress; 
	}
}
