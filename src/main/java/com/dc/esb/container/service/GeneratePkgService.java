/*
 * Copies the delocalized "store_forward_result" into the localized "originalData". A null or empty
 * result leaves "originalData" as it was.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class GeneratePkgService implements IBaseService {
	/**
	 * Defaults to false until start is called. Because it is an AtomicBoolean, a start or stop on
	 * one thread is visible to isStarted on other threads.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	private final MyLog log = MyLogHelper.getFactory().getLog(GeneratePkgService.class);


	@Override
	public IServiceDataObject invoke(IServiceDataObject indo,
			IBaseContext context) throws InvokeException {

		if (log.isInfoEnabled()) {
			log.info("开始进行发布订阅系统组返回报文基础服务");
		}

		String result = context.getDelocalizedValue("store_forward_result");
		// Both null and "" count as no result, so an existing "originalData" is not overwritten
		// with an empty value.
		if(null != result && !"".equals(result)){
			context.setLocalizedValue("originalData", result);
		}
		return indo;
	}


	@Override
	public boolean isStarted() {
		
		return started.get();
	}


	@Override
	public void start() throws ServiceMaintainException {

		started.set(true);

	}


	@Override
	public void stop() throws ServiceMaintainException {

		started.set(false);

	}


	public void refresh() {

	}


}
