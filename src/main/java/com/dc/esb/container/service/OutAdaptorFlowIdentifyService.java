/*
 * Looks up the outbound adaptor flow name for the current service id and stores it in the context
 * under MXSD_OUT_FLOWNAME, returning the data object unchanged. The id is read from the
 * delocalized value immuneServiceid. The SLA/OLA container is asked first for the flowname entry,
 * and the adaptor flow identify container is consulted only when that lookup returns null. Start
 * and stop only toggle a flag that invoke never checks.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.adaptorflowidentify.AdaptorFlowIdentifyContainer;
import com.dc.esb.monitor.impls.client.sg.SGServiceSlaOlaContainer;

public class OutAdaptorFlowIdentifyService implements IBaseService {
	private final MyLog log = MyLogHelper.getFactory().getLog(OutAdaptorFlowIdentifyService.class);
	private boolean started;

	public OutAdaptorFlowIdentifyService(){
		
	}
	@Override
	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {
		String serviceid = context.getDelocalizedValue("immuneServiceid");
		if(log.isInfoEnabled()){
			log.info("开始进行接出流程识别");
		}
		// A null or empty service id skips both lookups, so MXSD_OUT_FLOWNAME keeps whatever value
		// it already had.
		if (serviceid != null && !"".equals(serviceid)){
			String flowname = null;
			flowname = SGServiceSlaOlaContainer.getInstance().getOla(serviceid, KEY_FLOWNAME);
			// An OLA value always takes precedence, and the adaptor container is the fallback only
			// for services with no OLA flow name.
			if (flowname == null){
				flowname = AdaptorFlowIdentifyContainer.getInstance().getOutAdaptor(serviceid);
			}
			// When neither source knows the service, the context key is left untouched rather than
			// being set to null.
			if (flowname != null){
				context.setDelocalizedValue("MXSD_OUT_FLOWNAME", flowname);
			}
			if(log.isDebugEnabled()){
				log.debug("接出适配流程 flowname-> "+flowname);
			}
		}else{
			if(log.isDebugEnabled()){
				log.debug("接出适配流程 服务为null！");
			}
		}
		if(log.isInfoEnabled()){
			log.info("接出流程识别结束");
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
	/**
	 * Key passed to getOla to fetch a service's flow name.
	 */
	public static final String KEY_FLOWNAME = "flowname";
}
