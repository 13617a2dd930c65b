/*
 * Shared string keys for channel, service and location partitions; each *_PARTITION constant is
 * its base name plus PARTITION_SUFFIX.
 */
package com.dc.esb.monitor.impls.service;

public abstract interface IPartition {
	public String CHANNEL = "CHANNEL";
	public String SERVICE = "SERVICE";
	public String LOCATION = "LOCATION";
	public String PARTITION_SUFFIX = "_PARTITION";
	public String CH_PARTITION = "CHANNEL_PARTITION";
	public String SVC_PARTITION = "SERVICE_PARTITION";
}
