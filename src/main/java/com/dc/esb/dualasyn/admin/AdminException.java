package com.dc.esb.dualasyn.admin;

/**
 * 管理组件异常
 * 
 */
public class AdminException extends Exception {
	/**
	 * 创建异常
	 * 
	 * @param message -
	 *            错误信息
	 * @param e -
	 *            异常
	 */
	public AdminException(String message, Throwable e) {
		// Keeps the cause, so its stack trace prints with this exception.
		super(message, e);
	}

	/**
	 * 创建异常
	 * 
	 * @param message -
	 *            错误信息
	 */
	public AdminException(String message) {
		super(message);
	}

	/**
	 * 创建异常
	 * 
	 * @param e -
	 *            异常
	 */
	public AdminException(Throwable e) {
		super(e);
	}
}
