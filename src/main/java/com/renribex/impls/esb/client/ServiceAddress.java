/*
 * Holds a service's name, a single inbound address, a list of inbound addresses and a list of
 * outbound addresses, and hands out the outbound addresses in turn.
 */
package com.renribex.impls.esb.client;

import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.client.IServiceAddress;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *@see IServiceAddress 实现 
 */
public class ServiceAddress implements IServiceAddress {

	private String serviceName;
	private IAddress in;
	private ArrayList<IAddress> out = new ArrayList<IAddress>();
	private ArrayList<IAddress> ins = new ArrayList<IAddress>();
	private AtomicInteger count = new AtomicInteger();//多输出时轮询

	/**
	 * An explicitly set in address wins; otherwise the first entry of ins is returned, or null if
	 * there is none.
	 */
	public IAddress getInAddress() {
		if (in != null)
			return in;
		if (ins != null && ins.size()>0)
			return ins.get(0);
		return null;
	}

	public IAddress getOutAddress() {
		IAddress currentAddress = null;
		synchronized (out) {
			int size = out.size();
			if (size > 0){
				// Round robin: with three addresses, count goes 0, 1, 2, then hits 3 and resets to
				// 0. Resetting on >= also covers a list that has shrunk.
				if (count.get() >= size) {
					count.set(0);
				}
				currentAddress = out.get(count.getAndAdd(1));
			}
		}
		return currentAddress;
	}
	
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

	public void setInAddress(IAddress address) {
		this.in = address;
	}

	public void setOutAddress(IAddress address) {
		// The unlocked check is a fast exit, and it is repeated under the lock before adding, so
		// the list holds no duplicates.
		if(out.contains(address))
			return;
		synchronized(out){
			if(!out.contains(address)){
				out.add(address);
			}
		}
	}

	public ArrayList<IAddress> getOutboxSet() {
		// Returns the live list, so a caller's changes affect the rotation.
		return this.out;
	}

	public void setOutAddress(ArrayList<IAddress> addressSet) {
		// count keeps its value and is reset on the next getOutAddress if it is past the new size.
		this.out = addressSet;
	}
	
	public void addInAddress(IAddress address) {
		if(ins.contains(address))
			return;
		synchronized(ins){
			if(!ins.contains(address)){
				ins.add(address);
			}
		}
	}
	
	public ArrayList<IAddress> getInboxSet() {
		return this.ins;
	}
	
	public void setInAddress(ArrayList<IAddress> addressSet) {
		this.ins = addressSet;
	}
	
	

}
