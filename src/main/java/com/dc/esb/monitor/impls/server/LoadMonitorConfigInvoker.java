/*
 * Builds the monitor configuration from the MCO global nodes and returns it as UTF-8 JSON. Every
 * loop of every node becomes one entry that carries the loop IP, the loop id as its name and the
 * monitor port of its node.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.monitor.model.MonitorConfigModel;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LoadMonitorConfigInvoker implements ICompInvoker {

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		MonitorConfigModel configModel = new MonitorConfigModel();
		List<MonitorConfigModel.Loop> allLoops = new ArrayList<MonitorConfigModel.Loop>();
		List<GlobalNodeModel> mcoNodeInfo = nodeSvc.getMCONodeInfo();
		for(GlobalNodeModel globalNodeModel:mcoNodeInfo){
			// A node with no monitor port set defaults to "2231", and all its loops share that
			// port.
			String monitorPort = globalNodeModel.getMonitorport()==null?"2231":globalNodeModel.getMonitorport();
			List<LoopModel> loops = globalNodeModel.getLoops();
			for(LoopModel loopModel:loops){
				MonitorConfigModel.Loop loop = new MonitorConfigModel.Loop();
				String ipAddress = loopModel.getLoopIp();
				loop.setIpAddress(ipAddress);
				loop.setLoopName(loopModel.getLoopId());
				loop.setPort(monitorPort);
				allLoops.add(loop);
			}
		}
		configModel.setLoops(allLoops);
		byte[] msg= null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch branch does not
			// run in practice and msg is not left null by it.
			msg = new Gson().toJson(configModel).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}  
		return msg;
	}

}
