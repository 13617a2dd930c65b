/*
 * Answers a detector request by returning the request body unchanged and starting a new thread
 * named "Location-Detector" on each call.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class DetectorInvoker implements ICompInvoker {
	private final static MyLog log = MyLogHelper.getFactory().getLog(
		DetectorInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
		throws AdminServiceException {
		//启动location检测线程,原样返回请求数据
		new Thread(new Handler(), "Location-Detector").start();

		// Returns without waiting for the started thread.
		return body;
	}

	class Handler implements Runnable {
		@Override
		public void run() {
		}
	}
}
