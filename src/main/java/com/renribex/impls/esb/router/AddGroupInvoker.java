/*
 * Applies a group-partition routing message. The first name in the unpacked "services" list is the
 * leader: it gets in and out addresses built from the message's in and out structs. Every later
 * name gets addresses from the same structs, but with SessionCount forced to 0. Each service then
 * goes through _updateConfig, which replaces its route, clears listener mappings for it and makes
 * sure its out address has a mailbox. After the last service, one background SRSaver thread is
 * started over RouterProxy's service map.
 */
package com.renribex.impls.esb.router;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.LocationHolder;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ServiceAddress;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.router.IRouterManager;
import com.renribex.interfaces.esb.router.IServiceConfig;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AddGroupInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(AddGroupInvoker.class);

	/**
	 * Acts only for group-partition headers and returns null on every path; failures inside the
	 * update are logged, not thrown.
	 */
	public byte[] invoke(byte[] body, Properties headers)throws AdminServiceException {
		if (isGroupByGroup(headers)) {
			_updateByGroup(body);
		}
		return null;
	}

	
	/**
	 * The comparison ignores case, so "groupby_group" also matches; an absent header gives null,
	 * which equalsIgnoreCase treats as no match.
	 */
	private boolean isGroupByGroup(Properties headers) {
		return "GROUPBY_GROUP".equalsIgnoreCase(headers.getProperty("MXSD_PARTITION_TYPE"));
	}

	
	private void _updateByGroup(byte[] body) {
		NewConvertUtil util = new NewConvertUtil();
		CompositeData cd = util.unpack(body);

		if (log.isInfoEnabled()) {
			log.info("核心路由收到服务分组配置信息:" + cd);
		}

		// The names come in order and index 0 is read as the leader without a size check, so the
		// list must hold at least one entry.
		Array list = cd.getArray("services");

		int size = list.size();

		CompositeData in = cd.getStruct("in");
		CompositeData out = cd.getStruct("out");

		// For example, with services [A, B, C], A is registered with the message's session count,
		// while B and C get SessionCount 0 and the same queue, factory and provider settings.
		String leader = list.getField(0).strValue();

		IAddress inAdd = getAddress(in, leader);
		IAddress outAdd = getAddress(out, leader);

		ServiceAddress serviceAddr = new ServiceAddress();
		serviceAddr.setServiceName(leader);
		serviceAddr.setInAddress(inAdd);
		serviceAddr.setOutAddress(outAdd);

		_updateConfig(serviceAddr, leader);

		// Starting at 1 skips the leader registered above; each follower gets its own
		// ServiceConfig and mailbox check.
		for (int i = 1; i < size; i++) {
			String svc = list.getField(i).strValue();
			IAddress mockin = mockAddress(in, svc, 0);
			IAddress mockout = mockAddress(out, svc, 0);
			ServiceAddress serviceAddr2 = new ServiceAddress();
			serviceAddr2.setServiceName(svc);
			serviceAddr2.setInAddress(mockin);
			serviceAddr2.setOutAddress(mockout);

			_updateConfig(serviceAddr2, svc);
		}

		// Saving runs on a new thread, so this method returns without waiting for the map to be
		// persisted.
		new Thread(new SRSaver(RouterProxy.getServices())).start();
	}

	/**
	 * Builds the same properties as getAddress except SessionCount, which comes from the argument
	 * (0 at every call here) instead of the message field.
	 */
	private IAddress mockAddress(CompositeData addr, String sname, int sessionCount) {

		Properties prop = new Properties();

		prop.setProperty("QueueName", addr.getField("queuename").strValue());
		if (sname != null)
			prop.setProperty("ServiceName", sname);
		prop.setProperty("JNDIContextFactory", addr.getField("jndifactory").strValue());
		prop.setProperty("QueueConnectionFactory", addr.getField("confactory").strValue());
		prop.setProperty("ProviderURL", addr.getField("providerurl").strValue());
		prop.setProperty("SessionCount", String.valueOf(sessionCount));
		prop.setProperty("DeliveryMode", addr.getField("deliverymode").strValue());
		prop.setProperty("LocationDepend", addr.getField("locationdepend").strValue());
		prop.setProperty("isBatchMessage", addr.getField("isBatchMessage").strValue());
		

		// A logical ProviderURL is swapped for its physical mapping when one exists; the usewas
		// check after it can overwrite either value with LocationHolder's URL, so usewas wins.
		String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(prop.getProperty("ProviderURL"));		
		if(phsicUrl != null){
			log.debug("apply to address mapping : " + prop.getProperty("ProviderURL") + "--->" + phsicUrl);
			prop.setProperty("ProviderURL", phsicUrl);
		}
		if (ESBConfig.getConfig().getProperty("usewas") != null && "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas"))) {		
			prop.setProperty("ProviderURL", LocationHolder.getInstance().getProviderUrl());
		}
		IAddress address = new Address(prop);

		return address;
	}

	private IAddress getAddress(CompositeData addr, String sname) {

		Properties prop = new Properties();

		prop.setProperty("QueueName", addr.getField("queuename").strValue());
		if (sname != null)
			prop.setProperty("ServiceName", sname);
		prop.setProperty("JNDIContextFactory", addr.getField("jndifactory").strValue());
		prop.setProperty("QueueConnectionFactory", addr.getField("confactory").strValue());
		prop.setProperty("ProviderURL", addr.getField("providerurl").strValue());
		// A null sessioncount value defaults to "1".
		prop.setProperty("SessionCount", addr.getField("sessioncount").strValue() == null ? "1" : addr.getField("sessioncount").strValue());
		prop.setProperty("DeliveryMode", addr.getField("deliverymode").strValue());
		prop.setProperty("LocationDepend", addr.getField("locationdepend").strValue());
		prop.setProperty("isBatchMessage", addr.getField("isBatchMessage").strValue());
		
		String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(prop.getProperty("ProviderURL"));		
		if(phsicUrl != null){
			log.debug("apply to address mapping : " + prop.getProperty("ProviderURL") + "--->" + phsicUrl);
			prop.setProperty("ProviderURL", phsicUrl);
		}					
		if (ESBConfig.getConfig().getProperty("usewas") != null && "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas"))) {
			prop.setProperty("ProviderURL", LocationHolder.getInstance().getProviderUrl());
		}

		return new Address(prop);
	}

	/**
	 * On configuration load failures the stack trace is printed and null is returned; the map
	 * access in _updateConfig then throws, and its own catch logs that.
	 */
	private Map<String, Vector<IServiceConfig>> getServices() {
		try {
			return RouterManager.getInstance().getServices();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Every exception, including one from a null service map, is logged and swallowed, so one
	 * failing service does not stop the loop in _updateByGroup.
	 */
	private void _updateConfig(ServiceAddress serviceAddr, String serviceName) {
		try {
			IAddress inAddress = serviceAddr.getInAddress();
			IServiceConfig sc = new ServiceConfig(inAddress, serviceName);

			Map<String, Vector<IServiceConfig>> serviceMap = getServices();

			// Creates the entry the first time a name is seen; the clear-then-add below leaves
			// exactly one ServiceConfig for the service, replacing any earlier route.
			if (serviceMap.get(serviceName) == null)
				serviceMap.put(serviceName, new Vector<IServiceConfig>());

			synchronized (serviceMap) {
				/* serviceAddr must have only one record */
				serviceMap.get(serviceName).clear();
				serviceMap.get(serviceName).add(sc);
			}

			IRouterManager routerManager = RouterManager.getInstance();

	        Vector<RouterQueueListener> allListener = routerManager.getListeners();
			
			// Removes this service's name from every listener's physical-address map; a failure on
			// one listener is logged and the loop goes on.
			synchronized (allListener) {
				for (RouterQueueListener listener: allListener) {
					Map physicalAddresses = listener.getPyhsicalAddresses();
					
					try {
						physicalAddresses.remove(serviceName);
					} catch (Exception e) {
						if (log.isErrorEnabled()){
							log.error(e, e);
						}
					}
				}
			}

			if (log.isInfoEnabled())
				log.info("Service:[" + serviceName + "]注册地址[" + inAddress + "] " + "SessionCount:[" + inAddress.getSessionCount()
						+ "]");

			MailboxManager manager = MailboxManager.getInstance();

			/* 启动该服务调用结果邮箱 */
			IAddress mailbox = serviceAddr.getOutAddress();

			// The out address serves as the service's result mailbox; it is added only when
			// MailboxManager does not have it, so a repeated message does not start it twice.
			if (manager.hasExists(mailbox)) {
				if (log.isInfoEnabled()) {
					log.info("受控端[核心路由]已启动Mailbox:" + mailbox);
				}
			} else {
				manager.addMailbox(mailbox);

				if (log.isInfoEnabled()) {
					log.info("受控端[核心路由]启动完成Mailbox:" + mailbox);
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("更新服务分组分区配置：" + serviceName);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
	}
}
