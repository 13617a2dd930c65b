/*
 * Passes every request through unchanged. invoke does no validation: it only logs at info level
 * that it is not implemented and returns the data it was given. start and stop toggle the started
 * flag and isStarted reads it, but invoke never checks it.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class ValidateService implements IBaseService{
	private boolean started;
    private static final MyLog log = MyLogHelper.getFactory()
	.getLog(ValidateService.class);
	public ValidateService() {
		started = false;
	}

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context)throws InvokeException{
		if(log.isInfoEnabled())
			log.info("ValidateService is not implemented yet! ");
		return data;
	}

	public boolean isStarted() {
		return this.started;
	}

	public void start() throws ServiceMaintainException {
		this.started = true;
	}

	public void stop() throws ServiceMaintainException {
		this.started = false;
	}
}
