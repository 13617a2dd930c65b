/*
 * Checked exception that carries any ESB server error only as a message string.
 */
package com.zalneno.dcflexwork.teststudio.esb;

/**
 * 封装了ESB服务器的异常,将所有的错误当做string信息
 */
public class EsbException extends Exception{
	public EsbException(String message) {
		super(message);
	}

}
