/*
 * Checked exception carrying a string error code. Its message is "errorCode: " followed by the
 * code, for example "errorCode: 0002". The cause goes to Exception and is also kept in its own
 * field, which getCause returns.
 */
package com.renribex.interfaces.esb;

/**
 * Title: DCFS® 
 * Description: 数据中心消息总线例外类（总线客户端调用的例外类）
 */
public class ESBException extends Exception {
	private String errorCode;
	private Throwable cause;
	

	public ESBException(String errorCode,Throwable cause) {
		super("errorCode: " + errorCode, cause);
		this.errorCode = errorCode;
		this.cause = cause;
	}
	
	public String getErrorCode() {
		return errorCode;
	}

	public Throwable getCause() {
		return cause;
	}
	

}
