/*
 * Refines the parent store-and-forward identification for sequential queues. It first runs the
 * parent's `invoke`, then reads the service id that the parent keeps under
 * "immuneConvertServiceid". If that id is in the identify map, its topic-map status is "0" and its
 * topic's isqueue is "0", "immuneServiceid" is replaced with "SequenceStoreForwardService". Timing
 * is recorded only while info logging is enabled. The class keeps its own started flag, separate
 * from the parent's.
 */
package com.dc.esb.container.service;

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
import com.dc.esb.monitor.impls.beans.TopicBean;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SqueueStoreForwardIndentifyService extends StoreForwardIdentifyService implements
		IBaseService {

	private final MyLog log = MyLogHelper.getFactory().getLog(StoreForwardServiceIdentifyService.class);
	private AtomicBoolean started = new AtomicBoolean(false);
	
	private final String SQUEUE_STORE_FORWARD_SERVICE_ID = "SequenceStoreForwardService";
	
	@Override
	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {
		// Must run first, because it is the parent that moves the original service id into
		// "immuneConvertServiceid" and sets the store-and-forward routing id that this step may
		// override.
		super.invoke(data, context);
		TimeUtil tu = null;
		if(log.isInfoEnabled()){
			log.info("开始进行顺序存储转发渠道服务识别");
			tu = new TimeUtil();
			tu.startRec();
		}
		
		String currServiceId = context.getDelocalizedValue("immuneConvertServiceid");
		
		Map<String,String> storeForwardIdentifyMap = TopicManager.getInstance().getStoreForwardIdentifyMap();
		if(storeForwardIdentifyMap.containsKey(currServiceId)){
			if("0".equals(TopicManager.getInstance().getTopicMap().get(currServiceId).getStatus())){
				String servcieid = "";
				String topicID = storeForwardIdentifyMap.get(currServiceId);
				TopicBean topic =TopicManager.getInstance().getTopic(topicID);
				if(topic.getIsqueue().equals("0")){
					servcieid = SQUEUE_STORE_FORWARD_SERVICE_ID;					
					// The old value is removed before the new one is set, so the sequential
					// service id replaces the id chosen by the parent as an RGLOBALVAR.
					context.removeDelocalizedValue("immuneServiceid");	
					((ITransferableContext)context).setDelocalizedValue("immuneServiceid", servcieid, PropertyType.RGLOBALVAR);
				}
			}
		}
		// tu is created only under the same info-level check, so this guard keeps it from being
		// used while null.
		if(log.isInfoEnabled()){
			tu.endRec();
			log.info(tu.output("顺序存储转发识别"));
		}
		return data;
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

	@Override
	public void refresh() {
		
	}
}
