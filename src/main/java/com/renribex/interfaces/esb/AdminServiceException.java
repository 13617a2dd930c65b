/*
 * Checked exception for admin service calls. The int constructors turn an error code into its
 * message through MessageBundleFactory.getErrMsg. The others take a message text, a cause or both,
 * and pass them straight to Exception.
 */
package com.renribex.interfaces.esb;

import com.renribex.impls.esb.client.util.MessageBundleFactory;

/**
 * ADMIN服务调用例外类<br>
 */
public class AdminServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final int ERROR_TYPE = 1;

	public AdminServiceException() {
	}

	public AdminServiceException(int errCode) {
		super(MessageBundleFactory.getErrMsg(errCode));
	}

	public AdminServiceException(int errCode, Throwable th) {
		super(MessageBundleFactory.getErrMsg(errCode), th);
	}

	public AdminServiceException(String msg) {
		super(msg);
	}

	public AdminServiceException(Exception msg) {
		super(msg);
	}

	public AdminServiceException(Throwable e) {
		super(e);
	}

	public AdminServiceException(String msg, Throwable e) {
		super(msg, e);
	}
}
