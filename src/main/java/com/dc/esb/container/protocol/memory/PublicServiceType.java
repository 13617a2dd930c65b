/*
 * String constants matching the publicServiceType values that the memory-queue connector's send
 * compares, ignoring case, to pick a target queue.
 */
package com.dc.esb.container.protocol.memory;

public class PublicServiceType {
	public final static String JOURNALIN = "journalIN";
	public final static String JOURNALOUT = "journalOUT";
	public final static String REVERSAL = "reversal";
	public final static String PROXYSERVICE = "proxy";
	public final static String STOREFORWARD = "storeforward";
	public final static String REVERSALRES = "reversalres";
	public final static String NEGATIVEREVERSAL = "negativereversal";
	public final static String BRIDAGE = "bridage";

}
