/*
 * Dumps the context's string form to standard output on every call, and also to the debug log when
 * debug is enabled, then returns the data unchanged. Start and stop only set the flag that
 * isStarted reads.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

/**
 * 输出报文上下文的服务
 */
public class PrintCtxService implements IBaseService {

	private boolean isStarted = false;

	private MyLog log = MyLogHelper.getFactory().getLog(PrintCtxService.class);
	
	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		StringBuffer buffer = new StringBuffer();
		// Appending the context uses its toString, so what gets printed depends on that
		// implementation.
		buffer.append(context);
		System.out.println(buffer);
		if (this.log.isDebugEnabled()) {
			this.log.debug(buffer.toString());
		}
		return data;
	}

	@Override
	public boolean isStarted() {
		return this.isStarted;
	}

	@Override
	public void start() throws ServiceMaintainException {
		this.isStarted = true;
	}

	@Override
	public void stop() throws ServiceMaintainException {
		this.isStarted = false;
	}

}
