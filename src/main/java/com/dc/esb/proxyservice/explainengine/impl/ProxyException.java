package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.log.MyLog;

/**
 * 代理服务引擎异常，带错误码与错误信息
 */
public class ProxyException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errorCode = null;
	private String errorMsg = null;

	/**
	 * Constructors without a message leave errorMsg null. With only a cause, getMessage still
	 * carries the cause's text.
	 */
	public ProxyException() {
		super();
	}

	public ProxyException(String message) {
		super(message);
		this.errorMsg = message;
	}

	public ProxyException(Throwable cause) {
		super(cause);
	}

	public ProxyException(String message, Throwable cause) {
		super(message, cause);
		this.errorMsg = message;
	}

	/**
	 * 记录错误并抛出带错误码的异常
	 */
	public static void setErrorCodeAndThrow(String errorCode, String errorMsg, Throwable cause, MyLog log)
			throws ProxyException {
		// The exception is built before logging so the log entry carries its stack trace. A null
		// log skips logging but the method still throws.
		ProxyException ex = new ProxyException(errorMsg, cause);
		ex.setErrorCode(errorCode);
		if (log != null) {
			log.error(errorCode + ":" + errorMsg, ex);
		}
		// This method never returns normally.
		throw ex;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
