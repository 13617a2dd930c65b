/*
 * Counts a request as it enters the monitored path. It records the entry time in the context as
 * MTimeStamp1, then raises flux and concurrency on the shared loop meter, and on
 * per-channel-system and per-service meters held in DataCache. A meter that is missing is created
 * on first use under a lock on its map. MonitorStep4BService later takes this concurrency back and
 * reads MTimeStamp1 to work out response times.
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
import com.dc.esb.monitorApp.data.ChannelSystemMeter;
import com.dc.esb.monitorApp.data.Meter;
import com.dc.esb.monitorApp.data.ServiceMeter;

import java.util.Map;

public class MonitorStep1BService implements IBaseService {
	/**
	 * Only isStarted reads this flag; invoke counts requests even after stop has been called.
	 */
	private boolean started = true;

	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		DataCache monitorCache = DataCache.instance();
		// The time is stored below as a decimal string with global scope, so later steps in the
		// same flow can parse it back with Long.valueOf.
		long currTime = System.currentTimeMillis();
		((ITransferableContext)context).setDelocalizedValue("MTimeStamp1", currTime+"", PropertyType.RGLOBALVAR);
		monitorCache.getLoopMeter().getValue().getFlux().incrementAndGet();
		monitorCache.getLoopMeter().getValue().getConurr().incrementAndGet(); //回路并发+1

		String realChannel = context.getDelocalizedValue("realChannel");
		String serviceid = context.getDelocalizedValue("immuneServiceid");
		Map<String, Meter> chanelMeterMap = monitorCache.getChanelMeter();
		if(realChannel != null) {
			Meter channelSystemMeter = chanelMeterMap.get(realChannel);
			if(channelSystemMeter == null) {
				synchronized (chanelMeterMap) {
					// The local is null here, so this re-reads the map under the lock and puts a
					// new meter only if no other thread added one after the unlocked get.
					if(channelSystemMeter == chanelMeterMap.get(realChannel)) {
						chanelMeterMap.put(realChannel, new ChannelSystemMeter(realChannel));
					}
				}
			}
			// This reads the map again instead of using the local, which is still null when the
			// meter was just created.
			chanelMeterMap.get(realChannel).getValue().getConurr().incrementAndGet();
			chanelMeterMap.get(realChannel).getValue().getFlux().incrementAndGet();
		}

		if(null != serviceid) {
			Map<String, Meter> serviceMeterMap = monitorCache.getServiceMeter();
			Meter serviceMeter = serviceMeterMap.get(serviceid);
			if(serviceMeter == null) {
				synchronized (serviceMeterMap) {
					if(serviceMeter == serviceMeterMap.get(serviceid)) {
						serviceMeterMap.put(serviceid, new ServiceMeter(serviceid));
					}
				}
			}
			(serviceMeterMap.get(serviceid)).getValue().getConurr().incrementAndGet();
			(serviceMeterMap.get(serviceid)).getValue().getFlux().incrementAndGet();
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
