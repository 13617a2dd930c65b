/*
 * Accepts manual reversal intervention requests and returns null for each one without using the
 * body or headers.
 */
package com.dc.esb.monitor.impls.server;

import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class ReversalManuallyInvoker implements ICompInvoker {
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// 冲正管理员手工干预,应答报文待定

		return null;
	}
}
