/*
 * Marks the hand-off to the service system. It records MTimeStamp2 in the context and raises the
 * concurrency of that system's meter in DataCache, creating the meter under the map's lock on
 * first use. Flux is not counted here: MonitorStep4BService adds it, and MonitorStep3BService
 * takes the concurrency back. The gap between MTimeStamp2 and MTimeStamp3 becomes the system
 * response time.
 */
package com.dc.esb.monitorApp.client.baseservice;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.monitorApp.client.cache.DataCache;
import com.dc.esb.monitorApp.data.Meter;
import com.dc.esb.monitorApp.data.ServiceSystemMeter;

import java.util.Map;

public class MonitorStep2BService implements IBaseService {
	private boolean started = true;

	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		DataCache monitorCache = DataCache.instance();
		long currTime = System.currentTimeMillis();
		((ITransferableContext)context).setDelocalizedValue("MTimeStamp2", currTime+"", PropertyType.RGLOBALVAR);

		String realSys = context.getDelocalizedValue("realSystem");
		Map<String, Meter> serviceSysMeterMap = monitorCache.getServiceSysMeter();
		// With no realSystem in the context no meter is touched, but the timestamp above is still
		// recorded.
		if(realSys != null) {
			Meter serviceSysMeter = serviceSysMeterMap.get(realSys);
			if(serviceSysMeter == null) {
				synchronized (serviceSysMeterMap) {
					if(serviceSysMeter == serviceSysMeterMap.get(realSys)) {
						serviceSysMeterMap.put(realSys, new ServiceSystemMeter(realSys));
					}
				}
			}
			(serviceSysMeterMap.get(realSys)).getValue().getConurr().incrementAndGet();
		}
		return data;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() throws ServiceMaintainException {
		started = true;
	}

	@Override
	public void stop() throws ServiceMaintainException {
		started = false;
	}

}
