/*
 * Marks the context with noReturn set to true and returns the data unchanged.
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
 * 实现无返回的退出
 */
public class NoReturnQuitService implements IBaseService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(NoReturnQuitService.class);
	
	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		// Uses the plain two-argument setter, so no PropertyType is given, unlike the
		// ITransferableContext calls in the other services.
		context.setDelocalizedValue("noReturn", "true");
		if(log.isDebugEnabled()){
			log.debug("Set no return tag in context!");
		}
		return data;
	}

	/**
	 * Begins false until start is called.
	 */
	private boolean started=false;
	@Override
	public boolean isStarted() {
		return started;
	}
	@Override
	public void start() throws ServiceMaintainException {
		started=true;
	}
	@Override
	public void stop() throws ServiceMaintainException {
		started=false;
	}

}
