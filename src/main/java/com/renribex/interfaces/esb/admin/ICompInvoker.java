/*
 * Invokes an admin component with a byte payload and Properties, returning bytes or throwing
 * AdminServiceException; the two byte-array constants are shared by every implementer.
 */
package com.renribex.interfaces.esb.admin;

import com.renribex.interfaces.esb.AdminServiceException;

import java.util.Properties;

public abstract interface ICompInvoker {
	public static final byte[] SUCCESS = { 115, 117, 99, 99, 101, 115, 115 };
	public static final byte[] FAILED = { 102, 97, 105, 108, 101, 100 };

	public abstract byte[] invoke(byte[] paramArrayOfByte,
			Properties paramProperties) throws AdminServiceException;
}
