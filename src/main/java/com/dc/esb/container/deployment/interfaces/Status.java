package com.dc.esb.container.deployment.interfaces;

/**
 * 工程管理模块
 *
 */
public enum Status {
	/**
	 * state of running project or running service.<br>
	 * 工程或服务处于启动状态
	 */
	RUNNING,
	/**
	 * state of stopping project or stopping service.<br>
	 * 工程或服务处于停止状态：不能被调用，如果是服务，其声明会被取消
	 */
	STOPPED, 
	/**
	 * state of standby project or standby service.<br>
	 * 工程或服务处于待命状态：可以被调用，如果是服务，其声明不会被取消
	 */
	STANDBY
}
