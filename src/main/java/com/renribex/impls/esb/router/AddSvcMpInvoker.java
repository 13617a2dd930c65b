/*
 * Each incoming address is rebuilt as Properties, its logical ProviderURL is mapped to a physical
 * one and the usewas override is applied. Then, on a core-router node only, the address is added
 * to RouterProxy's service map unless an address with the same string form is already listed.
 * Routes for a name build up rather than replace each other. For each named entry a background
 * SRSaver thread persists the map, whatever the node type.
 */
package com.renribex.impls.esb.router;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.was.client.LocationHolder;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.router.IRouterManager;
import com.renribex.interfaces.esb.router.IServiceConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Registers service routes from a JSON list of addresses or the console's SVMPList, or hands
 * group-partition messages to AddGroupInvoker.
 */
@SuppressWarnings("unchecked")
public class AddSvcMpInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(AddSvcMpInvoker.class);
	
	/**
	 * Set from the MXSD_NODE header on each invoke and read by regSvcMap when tagging new
	 * ServiceConfigs, so invoke must set it before registration runs.
	 */
	String nodeid = "";
	
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		
		nodeid = headers.getProperty("MXSD_NODE");
		
		// The group invoker's result is ignored; this path always reports SUCCESS.
		if ((headers.get("MXSD_PARTITION_TYPE") != null) && "GROUPBY_GROUP".equalsIgnoreCase(headers.getProperty("MXSD_PARTITION_TYPE"))) {
			new AddGroupInvoker().invoke(body, headers);
		} else if (body != null && body.length > 0) {
			try {
				// The first byte picks the format: '[' means a JSON array decoded by Gson from
				// UTF-8 text; anything else is unpacked as the SVMPList structure.
				List<Address> list = body[0] == '[' ? (List<Address>)new Gson().fromJson(new String(body, "utf-8"), new TypeToken<List<Address>>(){}.getType())
						: fromSvmpList(body);
				// An empty list, or any exception while decoding or registering, is reported as
				// FAILED.
				if(list.isEmpty()){
					if(log.isWarnEnabled()){
						log.warn("受控端受到无效的报文");
					}
					return ICompInvoker.FAILED;
				}
				regSvcMap(list);
			} catch (Exception e) {
				if(log.isErrorEnabled()){
					log.error("受控端添加服务映射失败:" + e.getMessage(), e);
				}
				return ICompInvoker.FAILED;
			}
		}
		return ICompInvoker.SUCCESS ;
	}
	
	/**
	 * The console's form of the request (ChannelSvc's SVMPList): a service's route is the address
	 * of its servicein struct.
	 */
	private List<Address> fromSvmpList(byte[] body) {
		List<Address> list = new ArrayList<Address>();
		Array svmps = new NewConvertUtil().unpack(body).getArray("SVMPList");
		// Each pair maps an Address property name to the field read from the servicein struct; for
		// example, the field "factory" becomes JNDIContextFactory.
		String[][] keys = { { "QueueName", "queueName" }, { "SessionCount", "sessionCount" }, { "DeliveryMode", "deliveryMode" },
				{ "JNDIContextFactory", "factory" }, { "QueueConnectionFactory", "conFactory" }, { "ProviderURL", "providerUrl" },
				{ "LocationDepend", "locationDepend" }, { "isBatchMessage", "isBatchMessage" } };
		for (int i = 0; i < svmps.size(); i++) {
			CompositeData in = svmps.getStruct(i).getStruct("servicein");
			Properties prop = new Properties();
			for (String[] key : keys) {
				prop.setProperty(key[0], in.getField(key[1]).strValue());
			}
			// The service name comes from the SVMPList entry itself, not from its servicein
			// struct.
			prop.setProperty("ServiceName", svmps.getStruct(i).getField("name").strValue());
			list.add(new Address(prop));
		}
		return list;
	}

	private void regSvcMap(List<Address> list) {
		int size = list.size();
		for(int i = 0;i < size;i++){
			Address d = list.get(i);
			// Entries with no service name are skipped: no registration and no save thread.
			if(d.getServiceName() == null){
				if(log.isDebugEnabled()){
					log.debug("无法添加服务映射记录");
				}
				continue;
			}
			String name = d.getServiceName();
			if(log.isDebugEnabled()){
				log.debug("添加服务记录:" + d);
			}
			
			String queueName = d.getQueueName();
			String sessionCount = d.getSessionCount() + "";
			String deliveryMode =d.getDeliveryMode();
			String factory = d.getJNDIContextFactory();
			String conFactory = d.getQueueConnectionFactory();
			String providerUrl = d.getProviderURL();
			String locationDepend = String.valueOf(d.isLocationDepend());		
			String batchMessage = String.valueOf(d.isBatchMessage());
			
			Properties prop = new Properties();
			prop.setProperty("QueueConnectionFactory", conFactory);
			prop.setProperty("JNDIContextFactory", factory);
			prop.setProperty("QueueName", queueName);
			prop.setProperty("ProviderURL", providerUrl);
			prop.setProperty("DeliveryMode", deliveryMode);
			prop.setProperty("SessionCount", sessionCount);
			prop.setProperty("LocationDepend", locationDepend);	
			prop.setProperty("ServiceName", name);
			prop.setProperty("isBatchMessage", batchMessage);
			
			String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(prop.getProperty("ProviderURL"));					
			if(phsicUrl != null){
				log.debug("apply to address mapping : " + prop.getProperty("ProviderURL") + "--->" + phsicUrl);
				prop.setProperty("ProviderURL", phsicUrl);
			}
			
			// Here the usewas override does not check the JNDI factory, so it replaces any
			// ProviderURL, mapped or not.
			if (ESBConfig.getConfig().getProperty("usewas") != null && "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas"))) {
					prop.setProperty("ProviderURL", LocationHolder.getInstance().getProviderUrl());
			}
			
			
			if(isKernal()){
				ServiceConfig serviceConf = new ServiceConfig(new Address(prop),name, nodeid);
				Map<String, Vector<IServiceConfig>> services = new HashMap<String, Vector<IServiceConfig>>();
				services = getServices();
				addService(name, serviceConf, services);
				if (log.isInfoEnabled()) {
					log.info("受控端[核心路由]注册服务路由信息完成:" + name + "->" + queueName);
				}
			}
			// One save thread starts per named entry: a list of three named addresses starts three
			// threads.
			new Thread(new SRSaver(RouterProxy.getServices())).start(); 
		}
	}
	
	private Map<String, Vector<IServiceConfig>> getServices() {
		return RouterProxy.getServices();
	}
	
	/**
	 * Addresses match by their toString forms, so two Address objects that print the same count as
	 * duplicates.
	 */
	private boolean contains(Vector<IServiceConfig> vector, ServiceConfig conf) {
		String newAdd = conf.getAddress().toString();
		
		for (IServiceConfig iServiceConfig : vector) {
			String oldAdd = iServiceConfig.getAddress().toString();
			if (oldAdd.equals(newAdd)) 
				return true;
		}
		return false;
	}

	private void addService(String serviceName, ServiceConfig conf, Map<String, Vector<IServiceConfig>> serviceMap) {
		synchronized (this) {
			if (serviceMap.get(serviceName) == null) 
				serviceMap.put(serviceName, new Vector<IServiceConfig>());
			
			// A duplicate address leaves the vector as it is, but the listener mappings below are
			// still cleared.
			if (!contains(serviceMap.get(serviceName), conf)) 
			
				serviceMap.get(serviceName).add(conf);
			try {
				IRouterManager routerManager = RouterManager.getInstance();

		        Vector<RouterQueueListener> allListener = routerManager.getListeners();
				
				synchronized (allListener) {
					for (RouterQueueListener listener: allListener) {
						Map physicalAddresses = listener.getPyhsicalAddresses();
						
						try {
							physicalAddresses.remove(serviceName);
						} catch (Exception e) {
							if(log.isErrorEnabled()){
								log.error(e,e);
							}
						}
					}
				}
				
			} catch (Exception e1) {
				// A failure while clearing listener mappings is logged here, and the completion
				// message below is still written.
				log.debug("受控端注[核心路由]注册服务路由信息失败:"+serviceName+"->"+conf.getAddress());
				if (log.isErrorEnabled()) {
					log.error(e1,e1);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("受控端注[核心路由]注册服务路由信息完成:"+serviceName+"->"+conf.getAddress());
			}
		}
	}
	
	// node type bit 4 marks a core router node
	private boolean isKernal(){
        // For example, node type 5 gives 5 & 4 = 4, a core router; node type 3 gives 0, so routes
        // are not registered.
        return (ESBConfig.getConfig().getNodeType() & 4) == 4;
	}
}
