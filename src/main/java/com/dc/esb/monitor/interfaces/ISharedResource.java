/*
 * Adds command and sub-command names and the message field name under which a resource name is
 * sent, on top of the action constants and bundles.
 */
package com.dc.esb.monitor.interfaces;

/**
 * 共享资源管理使用的常量定义
 */
public interface ISharedResource extends IActionType, IModule {

	public final static String CONSOLE_CMD_SHARED_RESOURCE = "SHARED_RESOURCE";
	public final static String CONSOLE_SUBCMD_RESOURCE_JAR = "RESOURCE";
	
 	public final static String MSG_FIELD_NAME_RESOURCENAME = "MXSD_RESOURCENAME";

}
