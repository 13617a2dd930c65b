/*
 * Loads external system resources for this node. Each system whose location fits the node type
 * becomes a ServiceSystem that lists its sub-services and the protocol of each. Its protocol names
 * are registered with ProtocolIdentifyManager. The kept systems are then registered with
 * ServiceSystemManager and ProtocolIdentifyUtil. registerServiceSystem fills the two map fields as
 * a separate lookup between system names and their sub-services, and parse does not call it.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.monitor.impls.beans.ServiceSystem;
import com.dc.esb.monitor.impls.util.ProtocolIdentifyUtil;
import com.dc.esb.monitor.impls.util.ServiceSystemManager;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.bean.Location;
import com.dc.esb.project.bean.Resources;
import com.dc.esb.project.bean.SystemProtocol;
import com.dc.esb.project.bean.SystemResource;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @desc  平台服务外部系统资源载入
 *
 */
public class SystemSarParser implements ISarParser{
	private static final MyLog log = MyLogHelper.getFactory().getLog(SystemSarParser.class);
	
	/**
	 * Maps each system name to its list of sub-service names; filled by registerServiceSystem.
	 */
	private HashMap<String, List<String>> channelSystem = new HashMap<String,List<String>>();
	/**
	 * Reverse of channelSystem: maps each sub-service name to the system that lists it. When two
	 * systems list the same service, the one registered later wins.
	 */
	private HashMap<String, String> reverse_channelSystem = new HashMap<String,String>();
	
	@Override
	public void parse(Resources resource,ProjectReader reader){
		 
		if(log.isDebugEnabled())log.debug("start load system resources...");
		
	    List<ServiceSystem> list = new ArrayList<ServiceSystem>();
		List<SystemResource> sysResources = resource.getOpt().getSystemResources();
		int nodeType = ESBConfig.getConfig().getNodeType();
		for(SystemResource rs : sysResources) {
			ServiceSystem sys = new ServiceSystem();
			sys.setName(rs.getResourceName());
			List<SystemProtocol> protocols = rs.getSysProtocols();
			
			Location locate = rs.getLocation();
			// Node type 1 keeps only IN systems and node type 2 keeps only OUT systems. ALL
			// locations, and every resource on any other node type, are skipped before their
			// protocols are read.
			if(nodeType == 1 && (locate.equals(Location.IN))) {
				list.add(sys);
			} else if(nodeType == 2 && (locate.equals(Location.OUT))) {
				list.add(sys);
			} else {
				continue;
			}
			
			List<String> sysProtocols = new ArrayList<String>();
			for(SystemProtocol sysProtocol : protocols) {
				String protocolName = sysProtocol.getProtocolName();
				sysProtocols.add(protocolName);
				List<String> subList = sysProtocol.getChildrens();
				// The first protocol's child list becomes the sub-service list and later lists are
				// added to it. With P1 {a,b} and P2 {c}, the system lists a, b, c and maps a and b
				// to P1 and c to P2.
				List<String> subService = sys.getSubService();
				if(subService == null) {
					sys.setSubService(subList);
				} else {
					subService.addAll(subList);
				}
				for(String subSvc : subList) {
					// A protocol with no name still adds its children as sub-services but gives
					// them no protocol mapping. Its null name is still added to sysProtocols
					// above.
					if(protocolName != null) {
						sys.addserVproMapping(subSvc, protocolName);
					}
				}
			}
			if(sysProtocols.size() > 0) {
				ProtocolIdentifyManager.getInstance().putProtocolToSys(rs.getResourceName(), sysProtocols);
			}
		}
		// Registration runs only when at least one system was kept. A ConfigException is printed,
		// and if the first call throws, the second is skipped.
		if( sysResources!=null && !sysResources.isEmpty() && !list.isEmpty()){
	    	ServiceSystemManager manager  = ServiceSystemManager.getInstance();
	    	ProtocolIdentifyUtil identifyUtil = ProtocolIdentifyUtil.getInstance();
	    	try {
				manager.registerServiceSystem(list);
				identifyUtil.update(list);
			} catch (ConfigException e) {
				e.printStackTrace();
			}
	    }else{
		      if(log.isDebugEnabled())log.debug("system resources not found, load has skiped...");
	    }
	}
	
	public void registerServiceSystem(List<ServiceSystem> sysList) {
		log.debug("regist " + sysList);
		for(int i = 0; i < sysList.size(); i++) {
			ServiceSystem system = sysList.get(i);
			String name = system.getName();
			List<String> subService = system.getSubService();
		
			channelSystem.put(name, subService);
			for(int j = 0; j < subService.size(); j++) {
				String serviceName = subService.get(j);
				
				reverse_channelSystem.put(serviceName, name);
			}
		}
	}

	public HashMap<String, List<String>> getChannelSystem() {
		return channelSystem;
	}

	public void setChannelSystem(HashMap<String, List<String>> channelSystem) {
		this.channelSystem = channelSystem;
	}

	public HashMap<String, String> getReverse_channelSystem() {
		return reverse_channelSystem;
	}

	public void setReverse_channelSystem(
			HashMap<String, String> reverseChannelSystem) {
		reverse_channelSystem = reverseChannelSystem;
	}
}
