/*
 * Decides whether the current service goes through store-and-forward, and only when the license
 * permits it. Otherwise it sets error ESB-E-000059 and returns the data untouched. A service
 * qualifies when its id is in the `TopicManager` identify map and its topic-map status is "0". It
 * is then rerouted to a synchronous or asynchronous store-and-forward service, and its original id
 * is kept under "immuneConvertServiceid" for packing and unpacking. The topic's optional
 * identifier service is then run, and seven topic settings are copied into the context.
 */
package com.dc.esb.container.service;

import com.bis.impls.license.core.LicenseChecker;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.storeForward.TopicManager;
import com.dc.esb.container.util.common.TimeUtil;
import com.dc.esb.monitor.impls.beans.TopicBean;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StoreForwardIdentifyService implements IBaseService {

	private final MyLog log = MyLogHelper.getFactory().getLog(
			StoreForwardServiceIdentifyService.class);
	private AtomicBoolean started = new AtomicBoolean(false);
	private final String STORE_FORWARD_SERVICE_ID = "StoreForwardService";

	private final String ASYN_STORE_FORWARD_SERVICE_ID = "AsynStoreForwardService";

	@Override
	@SuppressWarnings("unchecked")
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		if(LicenseChecker.getLicenseInfo() != null && LicenseChecker.getLicenseInfo().isCanRunWithStoreForward()){
			TimeUtil tu = null;
			if (log.isInfoEnabled()) {
				log.info("开始进行存储转发识别...");
				tu = new TimeUtil();
				tu.startRec();
			}
			String currServiceId = context.getDelocalizedValue("immuneServiceid");
			String flowName = context.getDelocalizedValue("flowname");
			IAdaptorFlow flow = AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(flowName);
			// Reads the per-flow "isAsync" setting for this service; it decides between the two
			// store-and-forward services below.
			String att = flow.getAttribute().getSpecificAttr("StoreForwardIdentifyService", "isAsync");
			
			Map<String, String> storeForwardIdentifyMap = TopicManager
					.getInstance().getStoreForwardIdentifyMap();
			
			// Both the identify map and the topic map are looked up by the current service id, and
			// only status "0" enables store-and-forward.
			if (storeForwardIdentifyMap.containsKey(currServiceId)&& "0".equals(TopicManager.getInstance().getTopicMap().get(currServiceId).getStatus())) {
				String servcieid = "";
				String topicID = storeForwardIdentifyMap.get(currServiceId);

				((ITransferableContext)context).setDelocalizedValue("topic", topicID, PropertyType.CONSTANT);
				// Removing "immuneServiceid" also captures the original service id, which is saved
				// below as the convert id.
				String convertSid = context.removeDelocalizedValue("immuneServiceid");
				// Only "false", in any letter case, selects the synchronous StoreForwardService; a
				// missing or any other value selects AsynStoreForwardService.
				servcieid = "false".equalsIgnoreCase(att) ? STORE_FORWARD_SERVICE_ID : ASYN_STORE_FORWARD_SERVICE_ID;
				AdaptorHelper.setServiceid(context, servcieid);
				// The old convert id is removed first so the CONSTANT set on the next line
				// replaces it.
				context.removeDelocalizedValue("immuneConvertServiceid");
				((ITransferableContext) context).setDelocalizedValue("immuneConvertServiceid", convertSid, PropertyType.CONSTANT);
				if (log.isDebugEnabled()) {
					log.debug("ServiceID for pack and unpack is [" + convertSid	+ "]");
				}
				try {
					// The identifier service runs after the routing swap, so it sees the new
					// service id and the saved convert id in the context.
					this.dynamicIdentifySubscriber(data, context, topicID);
				} catch (ServiceMaintainException e) {
					e.printStackTrace();
					throw new InvokeException(e);
				}

				// Topic settings are written last, after any identifier service has run on the
				// same context.
				setTopicContext(topicID, context);
			} else {
				if (log.isInfoEnabled()) {
					log.info("服务" + currServiceId + "不需要进行存储转发。");
				}
			}

			if (log.isInfoEnabled()) {
				tu.endRec();
				log.info(tu.output("存储转发识别"));
			}
			return data;
		}
		// A license that does not allow store-and-forward is reported as a context error rather
		// than an exception, and no routing changes are made.
		AdaptorHelper.setError(context, "ESB-E-000059", "您的license不允许使用存储转发功能");
		System.out.println("您当前license限制存储转发功能不允许使用");
		return data;
	}

	/**
	 * Copies seven delivery settings of the topic (publisher, callback, dynamic, subscriber,
	 * interval, retry and redelivery) into the context as PGLOBALVAR values under the same names.
	 */
	private void setTopicContext(String topicID, IBaseContext context) {
		TopicBean topic = TopicManager.getInstance().getTopic(topicID);
		String publisher = topic.getPublisher();
		String callback = topic.getCallback();
		String dynamic = topic.getDynamic();
		String subscriber = topic.getSubscriber();
		String interval = topic.getInterval();
		String retry = topic.getRetry();
		String redelivery = topic.getRedelivery();
		((ITransferableContext) context).setDelocalizedValue("publisher",publisher, PropertyType.PGLOBALVAR);
		((ITransferableContext) context).setDelocalizedValue("callback",callback, PropertyType.PGLOBALVAR);
		((ITransferableContext) context).setDelocalizedValue("dynamic",dynamic, PropertyType.PGLOBALVAR);
		((ITransferableContext) context).setDelocalizedValue("subscriber",subscriber, PropertyType.PGLOBALVAR);
		((ITransferableContext) context).setDelocalizedValue("interval",interval, PropertyType.PGLOBALVAR);
		((ITransferableContext) context).setDelocalizedValue("retry",retry, PropertyType.PGLOBALVAR);
		((ITransferableContext) context).setDelocalizedValue("redelivery",redelivery, PropertyType.PGLOBALVAR);
	}

	/**
	 * Only when the topic exists and its dynamic flag equals "0", ignoring case, does this look up
	 * the service named by the topic's identifier and invoke it with the same data and context.
	 * Otherwise it does nothing.
	 */
	private void dynamicIdentifySubscriber(IServiceDataObject data,
			IBaseContext context, String topicID)
			throws ServiceMaintainException, InvokeException {
		String baseSvn = null;
			TopicBean topic = TopicManager.getInstance().getTopic(topicID);
			if(topic!=null&&topic.getDynamic().equalsIgnoreCase("0")){
			 baseSvn = topic.getIdentifier();
			}
			
			if (baseSvn != null) {
				IService service = ServiceContainer.getInstance().getService(
						baseSvn);
				service.invoke(data, context);
			}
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
