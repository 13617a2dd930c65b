package com.dc.esb.reversal;

import com.dc.esb.container.log.MyLog;

/**
 * 冲正异常，带错误码与错误信息
 */
public class ReversalException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * errorCode stays null unless it is set, as setErrorCodeAndThrow does.
	 */
	private String errorCode = null;
	private String errorMsg = null;

	public ReversalException() {
		super();
	}

	public ReversalException(String message) {
		super(message);
		this.errorMsg = message;
	}

	/**
	 * This constructor leaves errorMsg null; only getMessage carries the cause's text.
	 */
	public ReversalException(Throwable cause) {
		super(cause);
	}

	public ReversalException(String message, Throwable cause) {
		super(message, cause);
		this.errorMsg = message;
	}

	/**
	 * 记录错误并抛出带错误码的异常
	 */
	public static void setErrorCodeAndThrow(String errorCode, String errorMsg, Throwable cause, MyLog log)
			throws ReversalException {
		// Always throws. The log is optional, and when given, the error is logged before the
		// throw.
		ReversalException ex = new ReversalException(errorMsg, cause);
		ex.setErrorCode(errorCode);
		if (log != null) {
			log.error(errorCode + ":" + errorMsg, ex);
		}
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
