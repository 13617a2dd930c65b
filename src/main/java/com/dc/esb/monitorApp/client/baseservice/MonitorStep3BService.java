/*
 * Marks the return from the service system. It records MTimeStamp3, lowers the concurrency that
 * MonitorStep2BService raised on the system's meter, and copies the resulting count into the
 * context as system_conurr. Unlike steps 1 and 2 it never creates a meter; a missing one is only
 * logged. MonitorStep4BService reads system_conurr back when it has to build a new meter for the
 * same system.
 */
package com.dc.esb.monitorApp.client.baseservice;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitorApp.client.cache.DataCache;
import com.dc.esb.monitorApp.data.Meter;

import java.util.Map;

public class MonitorStep3BService implements IBaseService {
	private static final MyLog log = MyLogHelper.getFactory().getLog(MonitorStep3BService.class);

	private boolean started = true;

	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		DataCache monitorCache = DataCache.instance();
		long currTime = System.currentTimeMillis();
		((ITransferableContext)context).setDelocalizedValue("MTimeStamp3", currTime+"", PropertyType.RGLOBALVAR);

		String realSys = context.getDelocalizedValue("realSystem");
		Map<String, Meter> serviceSysMeterMap = monitorCache.getServiceSysMeter();
		if(realSys != null) {
			Meter serviceSysMeter = serviceSysMeterMap.get(realSys);
			if(serviceSysMeter == null) {
				// Nothing is decremented or written to system_conurr in this case, so step 4 finds
				// no value to restore.
				log.error("服务系统: " + realSys + " 没有找到对应的 MeterData，请确认是否执行系统识别！");
			} else {
				serviceSysMeter.getValue().getConurr().decrementAndGet();
				
				// TEST
				if(serviceSysMeter.getValue().getConurr().get() < 0) {
					// This only prints to standard output; the negative count is kept and still
					// copied into system_conurr.
					System.out.println("系统 ：" + realSys + "并发数是负数！");
				}
				
				((ITransferableContext)context).setDelocalizedValue("system_conurr", serviceSysMeter.getValue().getConurr().get()+"", PropertyType.RGLOBALVAR);
			}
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
