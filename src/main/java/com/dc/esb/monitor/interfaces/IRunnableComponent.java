/*
 * Combines the IModule bundles and the IActionType action constants with a console command name
 * and two target kinds, channel and protocol.
 */
package com.dc.esb.monitor.interfaces;

/**
 * 此接口应该是各可运行模块的功能模块接口
 */
public interface IRunnableComponent extends IModule, IActionType {

	public final static String CONSOLE_CMD_RNNABLE_MNG = "RUNNABLE_MANAGER";
	/**
	 * 管理通道
	 */
	public final static String CHANNEL = "CHANNEL";
	/**
	 * 管理服务
	 */
	public final static String PROTOCOL = "PROTOCOL";

}
