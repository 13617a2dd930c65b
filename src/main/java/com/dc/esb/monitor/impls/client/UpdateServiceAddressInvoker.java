/*
 * Re-points service queue addresses at a new JMS provider described in the packed request and
 * restarts listeners for the changed in-addresses. Nodes whose type has bit 4 set return SUCCESS
 * without changing anything. For each entry in inServiceList and outServiceList, makeAddress
 * builds the new address from the "newAddress" struct plus the old address's queue settings. That
 * address replaces the default inbox or outbox, or the named service's address, in ClientConfig.
 * For in-addresses, updateSvcListener then picks a selector and key and calls startSvcListener. At
 * the end the service table is saved on a background thread.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.DualAsynClientImpl;
import com.renribex.impls.esb.client.MessageReceiverFactory;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IDualAsynClient;
import com.renribex.interfaces.esb.client.IServiceAddress;
import com.renribex.interfaces.esb.communication.IMessageReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jms.JMSException;

/**
 * update service address!
 * 根据下发的新地址更新服务的in/out队列地址，并重新启动监听
 * @see com.renribex.interfaces.esb.admin.ICompInvoker
 */

public class UpdateServiceAddressInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateServiceAddressInvoker.class);
	/**
	 * These three fields are fetched again on each invoke and shared with the helper methods, so
	 * concurrent invocations share them.
	 */
	private IDualAsynClient impl;
	private IClientConfig conf;
	private ConsumerClient listener;

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {

		listener = ConsumerClient.getInstance();
		try {
			conf = ClientConfig.getInstance();
			impl=DualAsynClientImpl.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//节点类型包含4时，不改变地址
		if ((ESBConfig.getConfig().getNodeType()&4) == 4) return SUCCESS;

		try {
			NewConvertUtil util = new NewConvertUtil();
			CompositeData cd = util.unpack(body);
			// One provider description is used for every listed service.
			CompositeData cdNewAddress = cd.getStruct("newAddress");
			//更改消费地址
			List<String[]> outServiceList = getServiceList(cd,"outServiceList");
			//更改提供地址
			List<String[]> inServiceList = getServiceList(cd,"inServiceList");

			// Each in-service gets its address replaced and a new listener. An empty service type
			// means the container's default inbox.
			for(String[] svc : inServiceList){
				String serviceName = svc[0];
				String serviceType = svc[1];
				String nodeType = svc[2];
				IAddress newAddress;
				//没有服务类型时更新默认inbox
				if (serviceType==null||serviceType.equals("")) {
					IAddress oldAddress = conf.getInbox();
					newAddress = makeAddress(cdNewAddress, oldAddress);
					conf.setInbox(newAddress);
					if(log.isInfoEnabled()) log.info("更新容器:"+conf.getLocation()+"默认服务的in队列地址："+newAddress);
				} else {
					// The service entry is updated and then written back with addService.
					IServiceAddress serviceInfo = conf.getServices().getIServiceAddress(serviceName);
					IAddress oldAddress = serviceInfo.getInAddress();
					newAddress = makeAddress(cdNewAddress, oldAddress);
					serviceInfo.setInAddress(newAddress);
					conf.getServices().addService(serviceName, serviceInfo);
					if(log.isInfoEnabled()) log.info("更新容器:"+conf.getLocation()+"服务:"+serviceName+"的in队列地址："+newAddress);
				}
				updateSvcListener(serviceName,newAddress,serviceType);
			}
			
			// Out-addresses only change the config and start no listener.
			for(String[] svc : outServiceList){
				String serviceName = svc[0];
				String serviceType = svc[1];
				if (serviceType==null||serviceType.equals("")) {
					IAddress oldAddress = conf.getOutbox();
					IAddress newAddress = makeAddress(cdNewAddress, oldAddress);
					conf.setOutbox(newAddress);
					if(log.isInfoEnabled()) log.info("更新容器:"+conf.getLocation()+"默认服务的out队列地址："+newAddress);
				} else {
					IServiceAddress serviceInfo = conf.getServices().getIServiceAddress(serviceName);
					IAddress oldAddress = serviceInfo.getOutAddress();
					IAddress newAddress = makeAddress(cdNewAddress, oldAddress);
					ArrayList<IAddress> addressSet = new ArrayList<IAddress>();
					addressSet.add(newAddress);
					// Replaces the service's out-address list with a single entry, so a service
					// that had several out-addresses keeps only the new one.
					serviceInfo.setOutAddress(addressSet);
					conf.getServices().addService(serviceName, serviceInfo);
					if(log.isInfoEnabled()) log.info("更新容器:"+conf.getLocation()+"服务:"+serviceName+"的out队列地址："+newAddress);
				}
			}
			// SUCCESS is returned before the background save has finished.
			new Thread(new ClientConfigSaver(conf.getServices())).start();
			return SUCCESS;
		} catch (Exception e1) {
			log.error(e1,e1);
		}
		
		return null;
	}
	
	/**
	 * Maps each struct in the named array to a three-element array: [ServiceName, servicetype,
	 * nodetype].
	 */
	private List<String[]> getServiceList(CompositeData cd, String key){
		Array list = cd.getArray(key);
		List<String[]> arrService=new ArrayList<String[]>();
		for (int i = 0; i < list.size(); i++) {
			CompositeData cdService = list.getStruct(i);
			String[] temp=new String[3];
			temp[0] = cdService.getField("ServiceName").strValue();
			temp[1] = cdService.getField("servicetype").strValue();
			temp[2] = cdService.getField("nodetype").strValue();
			arrService.add(temp);
		}
		return arrService;
	}


	/**
	 * Provider fields come from the new struct and queue-specific fields from the old address.
	 * When "usewas" is "true", ProviderURL comes from LocationHolder and the struct value is
	 * ignored. Otherwise the struct URL is replaced by its physical mapping from
	 * LogicAddressMappingManager when one exists. For example, an old address with queue Q1 and
	 * session count 3 yields a new address that keeps Q1 and "3" on the new provider.
	 */
	private IAddress makeAddress(CompositeData addr, IAddress oldAddress) {
		Properties prop = new Properties();
		prop.setProperty("JNDIContextFactory", addr.getField(
				"JNDIContextFactory").strValue());
		prop.setProperty("QueueConnectionFactory", addr.getField(
				"QueueConnectionFactory").strValue());
		
		if (ESBConfig.getConfig().getProperty("usewas") != null
				&& "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty(
						"usewas"))) {
			prop.setProperty("ProviderURL", com.dc.esb.monitor.impls.was.client.LocationHolder
					.getInstance().getProviderUrl());
		} else {
			prop.setProperty("ProviderURL", addr.getField("ProviderURL")
					.strValue());
			String phsicUrl = LogicAddressMappingManager.getInstance()
					.getPhsicAddress(prop.getProperty("ProviderURL"));
			if (phsicUrl != null) {
				log.debug("apply to address mapping : "+prop.getProperty("ProviderURL")+"--->"+phsicUrl);
				prop.setProperty("ProviderURL", phsicUrl);
			}
		}
		prop.setProperty("LocationDepend", addr.getField("LocationDepend")
				.strValue());
		prop.setProperty("isBatchMessage", addr.getField("isBatchMessage")
				.strValue());
		//队列名等其他参数沿用原地址
		prop.setProperty("QueueName", oldAddress.getQueueName());
		prop.setProperty("DeliveryMode", oldAddress.getDeliveryMode());
		// ServiceName is copied only when set, because Properties.setProperty rejects a null
		// value.
		if (oldAddress.getServiceName() != null)
			prop.setProperty("ServiceName", oldAddress.getServiceName());
		prop.setProperty("SessionCount", oldAddress.getSessionCount() + "");
		IAddress address = new Address(prop);
		// Carries over the old address's ID.
		address.setID(oldAddress.getID());
		return address;
	}

	/**
	 * A session count below 1 starts no listener and is only logged. A null or "CHANNEL"-prefixed
	 * type filters messages by this node's location, and other types use no selector. A
	 * "_PARTITION" suffix registers the listener under the service name, otherwise under the node
	 * location. For example, location N1 with type CHANNEL_PARTITION gives the selector
	 * MXSD_DISTINCT_TO='N1', keyed by the service name.
	 */
	private void updateSvcListener(String serviceName, IAddress newAddress,
                                   String serviceType) throws AdminServiceException {
		if(newAddress.getSessionCount()<1){
			if(log.isDebugEnabled()) {
				log.debug("更新服务配置："+serviceName+" SSC:"+newAddress.getSessionCount());
			}
		}else if(serviceType==null||serviceType.startsWith("CHANNEL")){
			//通道监听按本节点位置过滤消息
			String distinctFrom = null;
			distinctFrom = conf.getLocation();
			distinctFrom = "MXSD_DISTINCT_TO='"+distinctFrom+"'";
			if(serviceType.endsWith("_PARTITION")){
				startSvcListener(serviceName,newAddress,distinctFrom);
				if(log.isDebugEnabled()) {
					log.debug("更新通道分区配置："+serviceName+":"+distinctFrom);
				}
			}else{
				startSvcListener(conf.getLocation(),newAddress,distinctFrom);
				if(log.isDebugEnabled()) {
					log.debug("更新通道配置："+conf.getLocation()+":"+distinctFrom);
				}
			}
		}else{
			//服务监听不使用消息选择器
			if(serviceType.endsWith("_PARTITION")){
				startSvcListener(serviceName,newAddress,"");
				if(log.isDebugEnabled()) {
					log.debug("更新服务分区配置："+serviceName);
				}
			}else{
				startSvcListener(conf.getLocation(),newAddress,"");
				if(log.isDebugEnabled()) {
					log.debug("更新服务配置："+conf.getLocation());
				}
			}
		}
	}
	
	
	/**
	 * start service listener
	 * @param serviceName (服务名称或者节点名称)
	 * @param inbox (地址参数)
	 * @param selector (消息选择器)
	 * @throws AdminServiceException 
	 */
	private void startSvcListener(String serviceName, IAddress inbox,
                                  String selector) throws AdminServiceException {
		
		// A receiver is built only when "usewas" is missing or not "true". Otherwise this method
		// only logs.
		if (ESBConfig.getConfig().getProperty("usewas") == null
				|| !"true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas"))) {
			IMessageReceiver receiver = null;
			try {
				receiver = MessageReceiverFactory.instance(inbox);
			} catch (JMSException e1) {
				e1.printStackTrace();
				throw new AdminServiceException("cannot update service ["+serviceName+"]");
			}
			// Location-dependent addresses feed the consumer listener with the selector. Other
			// addresses feed the provider listener, and any selector is dropped.
			if (inbox.isLocationDepend()) {
				receiver.init(listener.getConsumerListener(), inbox, selector);
			} else {
				receiver.init(listener.getProviderListener(), inbox,"");
			}
			try {
				receiver.start();
			} catch (Exception e) {
				throw new AdminServiceException(e);
			}
			// The receiver is registered under the given name only after start succeeds. A start
			// failure throws AdminServiceException without registering it.
			impl.addRecevier(serviceName, receiver);
		}
		
		if(log.isDebugEnabled()) {
			log.debug("client listener for service "+serviceName+" started!");
		}
	}

}
