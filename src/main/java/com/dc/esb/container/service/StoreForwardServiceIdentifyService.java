/*
 * Identifies the channel and service for store-and-forward requests, writing the results into the
 * context. When the license allows store-forward and publicServiceType is storeforward in any
 * case, invoke maps the incoming channel id to a real channel through the reverse channel-system
 * table. It then sets the service id from MXSD_SERVICE_ID, and on callbacks resolves the service
 * name through the store-forward identify map. The data object is returned as passed in on every
 * path, and invoke never reads the started flag.
 */
package com.dc.esb.container.service;

import com.bis.impls.license.core.LicenseChecker;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.storeForward.TopicManager;
import com.dc.esb.container.util.common.TimeUtil;
import com.dc.esb.monitor.impls.util.ServiceSystemManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class StoreForwardServiceIdentifyService implements IBaseService {

	private AtomicBoolean started = new AtomicBoolean(false);

	private final MyLog log = MyLogHelper.getFactory().getLog(
			StoreForwardServiceIdentifyService.class);

	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {
		// A missing license, or one without store-forward rights, skips all identification. The
		// message goes to standard output rather than the logger, and the request continues with
		// its context untouched.
		if (LicenseChecker.getLicenseInfo() == null || !LicenseChecker.getLicenseInfo().isCanRunWithStoreForward()
				) {
			System.out.println("您的License限制存储转发服务不允许使用。");
			return data;
		}
		// Any other service type, including an absent value, falls through, and the method returns
		// with the context unchanged.
		if ("storeforward".equalsIgnoreCase(context
				.getDelocalizedValue("publicServiceType"))) {
			// The timer is created only when info logging is on, and the closing block reads it
			// under the same check.
			TimeUtil tu = null;
			if (log.isInfoEnabled()) {
				log.info("开始进行存储转发渠道服务识别");
				tu = new TimeUtil();
				tu.startRec();
			}
			String fromid = context.getDelocalizedValue("immuneChannelid");
			String realChannel = ServiceSystemManager.getInstance().getReverse_channelSystem().get(fromid);
			// An unknown channel id leaves realChannel unset. When found, the value is written
			// with RGLOBALVAR scope, which needs the context to be an ITransferableContext.
			if(realChannel != null){
				((ITransferableContext)context).setDelocalizedValue("realChannel",realChannel, PropertyType.RGLOBALVAR);
			}
			String realService = context.getDelocalizedValue("MXSD_SERVICE_ID");
			AdaptorHelper.setServiceid(context, realService);

			String callback = context.getDelocalizedValue("callback");
			// Only the exact lowercase string true turns on the lookup. The looked-up value is
			// written into service without a null check.
			if("true".equals(callback)) {
				context.setDelocalizedValue("service", TopicManager
						.getInstance().getSfServiceIdentifyMap()
						.get(realService));
			}
			
			if (log.isInfoEnabled()) {
				tu.endRec();
				log.info(tu.output("存储转发渠道服务识别"));
			}
		}
		return data;
	}

	public boolean isStarted() {
		return started.get();
	}

	public void start() throws ServiceMaintainException {
		this.started.set(true);
	}

	public void stop() throws ServiceMaintainException {
		this.started.set(false);
	}

	public void refresh() {

	}
}
