/*
 * Partition-management key strings; CH_PARTITION and SVC_PARTITION equal CHANNEL and SERVICE each
 * followed by PARTITION_SUFFIX.
 */
package com.renribex.impls.esb.admin.dbprocess;

public interface IPartition {

	// 分区管理
	public static final String CHANNEL = "CHANNEL";
	public static final String SERVICE = "SERVICE";
	public static final String LOCATION = "LOCATION";
	public static final String PARTITION_SUFFIX = "_PARTITION";
	
	public static final String CH_PARTITION = "CHANNEL_PARTITION";
	public static final String SVC_PARTITION = "SERVICE_PARTITION";
	
}
