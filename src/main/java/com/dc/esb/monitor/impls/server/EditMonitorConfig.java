/*
 * Sends a monitor configuration payload through ClusterNotifyClient to only the first loop of the
 * monitor node that GlobalNodeSvc reports. The timeout is the configured sleep time when nonzero,
 * otherwise the value kept in TIME. A reply that ESBNotifyHelper.isSuccess rejects is logged and
 * still returned, and no exception is caught here.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.model.MonitorConfigModel;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class EditMonitorConfig implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(EditMonitorConfig.class);
	/**
	 * Starts at 20000. Once a nonzero sleep time is seen it is kept, so a later zero reuses that
	 * earlier value rather than 20000.
	 */
	private long TIME = 20000;
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		long time = ESBConfig.getConfig().getSleepTime();
		if(time != 0){
			TIME = time;
		}
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		GlobalNodeModel monitorNodeInfo = nodeSvc.getMonitorNodeInfo();
		
		List<String> loops = new ArrayList<String>();
		List<LoopModel> loopList = monitorNodeInfo.getLoops();
		
		// If the node has no loops, the error is only logged and send still runs with an empty
		// target list.
		if(loopList != null && loopList.size()>0){
			loops.add(loopList.get(0).getLoopId());
		}else{
			log.error("没有可用的监控节点！");
		}
		
		byte[] resp = ClusterNotifyClient.instance().send(loops, body, headers, TIME);
		boolean success = ESBNotifyHelper.isSuccess(resp);
		
		if(!success){
			// The reply is decoded with the platform default charset. The failed reply is still
			// returned below, so callers must check it themselves.
			log.error("失败！" + new String(resp));
		}
		return resp;
	}
	
	private MonitorConfigModel test(){
		MonitorConfigModel configModel = new MonitorConfigModel();
		List<MonitorConfigModel.Loop> loops = new ArrayList<MonitorConfigModel.Loop>();
		MonitorConfigModel.Loop loop = new MonitorConfigModel.Loop();
		loop.setIpAddress("10.7.21.105");
		loop.setLoopName("sampleloop");
		loop.setPort("2231");
		loops.add(loop);
		configModel.setLoops(loops);
		return configModel;
	}

}
