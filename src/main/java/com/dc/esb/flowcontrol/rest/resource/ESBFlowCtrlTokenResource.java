package com.dc.esb.flowcontrol.rest.resource;

/**
 * 令牌资源的更新计数：为 0 时，全量更新（updateAll）前先清空本地备份
 */
public class ESBFlowCtrlTokenResource {

	/**
	 * Starts at 0, so the first full update clears the backup.
	 */
	public static int count = 0;
}
