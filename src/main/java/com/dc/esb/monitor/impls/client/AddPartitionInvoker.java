/*
 * Applies a partition change sent as an admin command. invoke reads the MXSD_PARTITION_TYPE header
 * and either rebuilds a whole service group through _updateByGroup or unpacks one service address
 * with load. Each address is built from an "in" and an "out" struct and compared with the stored
 * config by ServiceConfigManager. It is then written into the client config's service table, and
 * when the JMS listener side changed, startSvcListener starts a receiver and registers it with the
 * dual-async client. The fields conf, impl and listener are refreshed at the start of every invoke
 * and read by the helpers, which therefore depend on invoke having run first.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ClientServiceConfig;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.DualAsynClientImpl;
import com.renribex.impls.esb.client.MessageReceiverFactory;
import com.renribex.impls.esb.client.ServiceAddress;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IDualAsynClient;
import com.renribex.interfaces.esb.client.IServiceAddress;
import com.renribex.interfaces.esb.communication.IMessageReceiver;

import java.util.Properties;

import javax.jms.JMSException;

public class AddPartitionInvoker implements ICompInvoker{

	private static final MyLog log = MyLogHelper.getFactory()
			.getLog(AddPartitionInvoker.class);
	
	/**
	 * These three singletons are fetched again on each invoke; startSvcListener and _updateConfig
	 * read them from here rather than taking them as parameters.
	 */
	private IDualAsynClient impl;
	private IClientConfig conf ;
	private ConsumerClient listener;
	
	/**
	 * When it returns, the result is SUCCESS. Errors inside the listener block are only logged,
	 * while a runtime failure while unpacking the body or updating the stored config propagates to
	 * the caller.
	 */
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		listener = ConsumerClient.getInstance();
		try {
			conf = ClientConfig.getInstance();
			impl = DualAsynClientImpl.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// GROUPBY_GROUP takes its own path, which also saves the config itself; every other
		// partition type, including a missing header, is handled as a single service.
		if(isGroupByGroup( headers)){
			_updateByGroup(body);
		} else {
			IServiceAddress serviceAddr = load( body);
			String serviceName = serviceAddr.getServiceName();

			ClientServiceConfig svcCfg = new ClientServiceConfig();
			svcCfg.setServiceName(serviceName);
			svcCfg.setAddress(serviceAddr);
			// The change code drives what follows: -2 marks the default partition, 0 means the
			// stored config did not change, and the code is also handed to isJmsLSNRChange below.
			int changeType = ServiceConfigManager.getInstance().updateSvcCfg(serviceName, svcCfg);
			
			//默认分区
			if(changeType == -2){
				if(log.isDebugEnabled())
					log.debug("\u5207\u6362\u81f3\u9ed8\u8ba4\u5206\u533a\uff1a"+serviceName);
				// Because the add below excludes -2, a service switched to the default partition
				// is removed and not put back.
				conf.getServices().removeService( serviceName);
			}
			
			try {
				IAddress service_in = serviceAddr.getInAddress();
				
				//非默认分区且配置有变化时注册服务
				if(changeType != 0 &&
						changeType != -2){
					conf.getServices().addService( serviceName, serviceAddr);
				}

				// The branches are tried in order. An inbox with fewer than one session never gets
				// a listener, and a listener starts only when the code reports a JMS listener
				// change and the type is group, single-service or channel; any other type only
				// logs.
				if (service_in.getSessionCount() <1){
					if(log.isDebugEnabled())
						log.debug("\u66f4\u65b0\u670d\u52a1\u5206\u533a\u914d\u7f6e\uff1a"+serviceName+" SSC:"+service_in.getSessionCount());
				}else if(!ServiceConfigManager.getInstance().isJmsLSNRChange(changeType)){
					if(log.isDebugEnabled())
						log.debug("\u76d1\u542c\u5668\u672a\u53d1\u751f\u53d8\u5316,\u6216SessionCount\u4e3a0\uff1a"+serviceName);
				}else if(isGroupPartition(headers)){
					if(log.isDebugEnabled())
						log.debug("\u66f4\u65b0\u670d\u52a1\u5206\u7ec4\u5206\u533a\u914d\u7f6e\uff1a"+serviceName);
					startSvcListener( serviceName, service_in,"");
				} else if(isSingleSvcPartition(headers)){
					if(log.isDebugEnabled())
						log.debug("\u66f4\u65b0\u670d\u52a1\u5206\u533a\u914d\u7f6e\uff1a"+serviceName);
					startSvcListener( serviceName, service_in,"");
				} else if(isChannelPartition(headers)){
					// For channel partitions the receiver gets a JMS selector that keeps only
					// messages whose MXSD_DISTINCT_TO property equals this node's location; a
					// location of A1 gives MXSD_DISTINCT_TO='A1'.
					String distinctFrom = null;
					distinctFrom = conf.getLocation();
					distinctFrom = "MXSD_DISTINCT_TO" +"='" +distinctFrom +"'";
					if(log.isDebugEnabled())
						log.debug("\u66f4\u65b0\u6e20\u9053\u5206\u533a\u914d\u7f6e\uff1a"+serviceName+":"+distinctFrom);
					startSvcListener( serviceName, service_in,distinctFrom);
				}
			} catch (Exception e1) {
				if(log.isErrorEnabled())
					log.error(e1 ,e1 );
			}
			//保存服务配置
			new Thread(new ClientConfigSaver(conf.getServices())).start();
		}
		return ICompInvoker.SUCCESS;
	}

	/**
	 * The first name in the services array is the leader and gets full addresses from getAddress;
	 * each later member gets addresses from mockAddress with a session count of 0. With names [A,
	 * B, C], A keeps the configured session count while B and C get 0, all sharing the same in and
	 * out queue settings.
	 */
	private void _updateByGroup(byte[] body) {
		NewConvertUtil util = new NewConvertUtil();
		CompositeData cd = util.unpack(body);
		Array list = cd.getArray("services");
		int size = list.size();

		CompositeData in = cd.getStruct("in");
		CompositeData out = cd.getStruct("out");
		String leader = list.getField(0).strValue();
		IAddress inAdd = getAddress(in, leader);
		IAddress outAdd = getAddress(out, leader);
		ServiceAddress serviceAddr = new ServiceAddress();
		serviceAddr.setServiceName(leader);
		serviceAddr.setInAddress(inAdd);
		serviceAddr.setOutAddress(outAdd);
		_updateConfig(serviceAddr, leader);

		for (int i = 1; i < size; i++) {
			String svc = list.getField(i).strValue();
			IAddress mockin = mockAddress(in, svc, 0);
			IAddress mockout = mockAddress(out, svc, 0);
			ServiceAddress sc2 = new ServiceAddress();
			sc2.setServiceName(svc);
			sc2.setInAddress(mockin);
			sc2.setOutAddress(mockout);
			_updateConfig(sc2, svc);
		}
		// Saves once after every member is updated, on a separate thread so invoke does not wait
		// for it.
		new Thread(new ClientConfigSaver(conf.getServices())).start();
	}
	
	/**
	 * Unlike the single-service path, the service is added to the table before the change code is
	 * known. A listener starts only when isJmsLSNRChange accepts the code from updateSvcCfg. Any
	 * exception, including one from startSvcListener, is logged so the remaining group members are
	 * still processed.
	 */
	private void _updateConfig(ServiceAddress serviceAddr, String serviceName){
		try {
			IAddress service_in = serviceAddr.getInAddress();
			conf.getServices().addService(serviceName, serviceAddr);
			if (log.isDebugEnabled())
				log.debug("\u66f4\u65b0\u670d\u52a1\u5206\u7ec4\u5206\u533a\u914d\u7f6e\uff1a" + serviceName);
			ClientServiceConfig svcCfg = new ClientServiceConfig();
			svcCfg.setServiceName(serviceName);
			svcCfg.setAddress(serviceAddr);
			if (ServiceConfigManager.getInstance().isJmsLSNRChange(
					ServiceConfigManager.getInstance().updateSvcCfg(
							serviceName, svcCfg))) {
				startSvcListener(serviceName, service_in, "");
			} else {
				if (log.isDebugEnabled())
					log.debug("\u914d\u7f6e\u672a\u53d1\u751f\u53d8\u5316\uff1a" + serviceName);
			}
		} catch (Exception e1) {
			if (log.isErrorEnabled())
				log.error(e1, e1);
		}
	}
	
	/**
	 * All four partition-type checks compare the MXSD_PARTITION_TYPE header ignoring case; a
	 * missing header matches none of them, since equalsIgnoreCase returns false for null.
	 */
	private boolean isSingleSvcPartition(Properties headers) {
		return "SERVICE".equalsIgnoreCase(headers
				.getProperty("MXSD_PARTITION_TYPE"));
	}

	private boolean isGroupPartition(Properties headers) {
		return "GROUP_SERVICE".equalsIgnoreCase(headers
				.getProperty("MXSD_PARTITION_TYPE"));
	}
	
	private boolean isChannelPartition(Properties headers) {
		return "CHANNEL".equalsIgnoreCase(headers
				.getProperty("MXSD_PARTITION_TYPE"));
	}
	private boolean isGroupByGroup(Properties headers) {
		return "GROUPBY_GROUP".equalsIgnoreCase(headers
				.getProperty("MXSD_PARTITION_TYPE"));
	}
	
	/**
	 * The partitionname field serves as both the returned service name and the ServiceName set on
	 * the in and out addresses.
	 */
	private IServiceAddress load( byte[] body){
		NewConvertUtil util = new NewConvertUtil();
		CompositeData cd = util.unpack(body);
		String partitionName = cd.getField("partitionname").strValue();
		CompositeData in = cd.getStruct("in");
		CompositeData out = cd.getStruct("out");
		IAddress inAdd = getAddress(in, partitionName);
		IAddress outAdd = getAddress(out, partitionName);
		ServiceAddress sc = new ServiceAddress();
		sc.setServiceName(partitionName);
		sc.setInAddress(inAdd);
		sc.setOutAddress(outAdd);
		return sc;
	}
	
	/**
	 * Builds an address like getAddress, but with a caller-chosen session count instead of the
	 * sessioncount field. When usewas is true the provider URL comes from LocationHolder and no
	 * logical-to-physical mapping is looked up; otherwise a mapping may replace the URL from the
	 * message.
	 */
	private IAddress mockAddress(CompositeData addr, String sname ,int sessionCount) {
		Properties prop = new Properties();
		
		prop.setProperty("QueueName", addr.getField("queuename").strValue());
		if (sname != null) {
			prop.setProperty("ServiceName", sname);
		}
		prop.setProperty("JNDIContextFactory", addr.getField("jndifactory")
				.strValue());
		prop.setProperty("QueueConnectionFactory", addr.getField("confactory")
				.strValue());

		if (ESBConfig.getConfig().getProperty("usewas") != null
				&& "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty(
						"usewas"))) {

			prop.setProperty("ProviderURL", LocationHolder.getInstance()
					.getProviderUrl());
		} else {
			prop.setProperty("ProviderURL", addr.getField("providerurl")
					.strValue());
			// 地址映射 如果有映射地址，替换Provider_URL
			String phsicUrl= LogicAddressMappingManager.getInstance().getPhsicAddress(prop.getProperty("ProviderURL"));
			if(phsicUrl !=null){
				log.debug("apply to address mapping : "+prop.getProperty("ProviderURL")+"--->"+phsicUrl);
				prop.setProperty("ProviderURL", phsicUrl);
			}
		}

		prop.setProperty("SessionCount", String.valueOf(sessionCount));
		prop.setProperty("DeliveryMode", addr.getField("deliverymode")
				.strValue());
		prop.setProperty("LocationDepend", addr.getField("locationdepend")
				.strValue());
		prop.setProperty("isBatchMessage", addr.getField("isBatchMessage")
				.strValue());
		IAddress address = new Address(prop);

		return address;
	}
	
	/**
	 * Copies one in or out struct into Properties for Address. The provider URL is first mapped
	 * through LogicAddressMappingManager and then overwritten by LocationHolder's URL when usewas
	 * is true, so the mapping only lasts outside that mode.
	 */
	private IAddress getAddress(CompositeData addr, String sname) {
		Properties prop = new Properties();
		
		prop.setProperty("QueueName", addr.getField("queuename").strValue());
		if (sname != null) {
			prop.setProperty("ServiceName", sname);
		}
		prop.setProperty("JNDIContextFactory", addr.getField("jndifactory")
				.strValue());
		prop.setProperty("QueueConnectionFactory", addr.getField("confactory")
				.strValue());
		prop.setProperty("ProviderURL", addr.getField("providerurl").strValue());
		// 地址映射 如果有映射地址，替换Provider_URL
		String phsicUrl= LogicAddressMappingManager.getInstance().getPhsicAddress(prop.getProperty("ProviderURL"));
		if(phsicUrl !=null){
			log.debug("apply to address mapping : "+prop.getProperty("ProviderURL")+"--->"+phsicUrl);
			prop.setProperty("ProviderURL", phsicUrl);
		}

		// A null sessioncount field defaults to "1"; invoke skips starting a listener when the
		// resulting count is below 1.
		prop.setProperty("SessionCount",addr.getField("sessioncount").strValue()==null?"1":addr.getField("sessioncount").strValue());
		prop.setProperty("DeliveryMode", addr.getField("deliverymode")
				.strValue());
		prop.setProperty("LocationDepend", addr.getField("locationdepend")
				.strValue());

		prop.setProperty("isBatchMessage", addr.getField("isBatchMessage")
				.strValue());

		if (ESBConfig.getConfig().getProperty("usewas") != null
				&& "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty(
						"usewas"))) {

			prop.setProperty("ProviderURL", LocationHolder.getInstance()
					.getProviderUrl());
		}
		return new Address(prop);
	}
	
	/**
	 * With usewas true, no receiver is created and only the debug message is logged. Otherwise a
	 * location-dependent inbox is bound to the consumer listener with the given selector, and any
	 * other inbox to the provider listener with no selector, so channel selectors apply only to
	 * location-dependent queues. The receiver starts before it is registered with impl, so a
	 * failed start leaves nothing registered.
	 */
	private void startSvcListener(String serviceName,IAddress inbox,String selector)throws AdminServiceException{
		if (ESBConfig.getConfig().getProperty("usewas") == null
				|| !"true".equalsIgnoreCase(ESBConfig.getConfig().getProperty(
						"usewas"))) {
			IMessageReceiver receiver = null;
			try {
				receiver = MessageReceiverFactory.instance(inbox);
			} catch (JMSException e1) {
				e1.printStackTrace();
				throw new AdminServiceException("cannot update service ["
						+ serviceName + "]");
			}
			if (inbox.isLocationDepend()) {
				receiver.init(listener.getConsumerListener(), inbox,selector);
			} else {
				receiver.init(listener.getProviderListener(), inbox,"");
			}
			try {
				receiver.start();
			} catch (Exception e) {
				throw new AdminServiceException(e);
			}
			impl.addRecevier(serviceName, receiver);
		}
		if (log.isDebugEnabled()) {
			log.debug("client listener for service " + serviceName + " started!");
		}
	}
}
