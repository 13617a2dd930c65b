/*
 * Re-points router service entries from one queue address to another on request. invoke unpacks
 * newAddress, oldAddress and serviceList. It turns each address into an IAddress after applying
 * the logical-to-physical URL mapping and the WAS override. It then calls updateService for each
 * service except the client's own default service, and finally saves RouterProxy's services on a
 * background SRSaver thread. updateService swaps every config whose address matches the old one
 * for a config built by combiAddress. It then drops that service's cached physical address from
 * every router listener, so the listeners resolve it again.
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
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.router.IRouterManager;
import com.renribex.interfaces.esb.router.IServiceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 更新配置文件的handler 的具体实现
 *
 */
public class UpdateRouterInvoker implements ICompInvoker {
	private final static MyLog log = MyLogHelper.getFactory().getLog(
			UpdateRouterInvoker.class);

	/**
	 * Refreshed on each invoke. It is used only to learn the default service name to skip.
	 */
	private IClientConfig conf;

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		try {
			conf = ClientConfig.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		NewConvertUtil util = new NewConvertUtil();
		CompositeData cd = util.unpack(body);
		// 新地址
		CompositeData cdNewAddress = cd.getStruct("newAddress");
		IAddress newAddress = unCompDateAddress(cdNewAddress);
		// 原地址
		CompositeData cdOldAddress = cd.getStruct("oldAddress");
		IAddress oriAddress = unCompDateAddress(cdOldAddress);
		// 服务名列表
		Array svcArray = cd.getArray("serviceList");
		List<String> arrService = unArrayServices(svcArray);
		
		
		

		try {
			// Returns null instead of SUCCESS if any service update throws. Services updated
			// before the failure keep their changes, and no save is started.
			for (String svcName : arrService) {
				// 核心路由忽略更新默认服务
				if(conf.getServiceName().equals(svcName))
				{
					if(log.isInfoEnabled()){
						log.info("受控端[核心路由]跳过更新默认服务:"+svcName+"的路由地址:"+newAddress.valueOfString() );
					}
					continue;
				}
				updateService(svcName, newAddress, oriAddress);
				
				if(log.isInfoEnabled()){
					log.info("受控端[核心路由]更新服务:"+svcName+"的路由地址:"+newAddress.valueOfString() );
				}
			}
			// Saving runs on its own thread after all services are updated, so the reply does not
			// wait on persistence.
			new Thread(new SRSaver(RouterProxy.getServices())).start();
		} catch (Exception e1) {
			if(log.isErrorEnabled()){log.error(e1,e1) ;}
			return null;
		}
		return ICompInvoker.SUCCESS;
	}

	/**
	 * All six fields must be present in the struct. ProviderURL is first replaced by its mapped
	 * physical URL when a mapping exists. With usewas=true and the WebSphere naming factory, it is
	 * then replaced again by the holder's provider URL, so that replacement wins.
	 */
	private IAddress unCompDateAddress(CompositeData cd) {
		Properties addr = new Properties();
		addr.setProperty("JNDIContextFactory", cd
				.getField("JNDIContextFactory").strValue());
		addr.setProperty("ProviderURL", cd.getField("ProviderURL").strValue());
		addr.setProperty("QueueConnectionFactory", cd.getField(
				"QueueConnectionFactory").strValue());
		addr.setProperty("QueueName", cd.getField("QueueName").strValue());
		addr.setProperty("LocationDepend", cd.getField("LocationDepend")
				.strValue());
		addr.setProperty("isBatchMessage", cd.getField("isBatchMessage")
				.strValue());
		
		
		//应用物理地址映射
		String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress( addr.getProperty("ProviderURL"));
		if(phsicUrl!=null){
			log.debug("apply to address mapping : "+ addr.getProperty("ProviderURL")+ "--->"+phsicUrl);
			addr.setProperty("ProviderURL", phsicUrl);
		}
		
		
		// 把地址改成WAS的地址
		if(ESBConfig.getConfig().getProperty("usewas")!=null && "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas")) && addr.getProperty("JNDIContextFactory").equalsIgnoreCase("com.ibm.websphere.naming.WsnInitialContextFactory") )
		{
			addr.setProperty("ProviderURL", LocationHolder.getInstance().getProviderUrl());
		}
		return new Address(addr);
	}

	private List<String> unArrayServices(Array array) {
		ArrayList<String> svcList = new ArrayList<String>();
		for (int i = 0; i < array.size(); i++) {
			CompositeData cdService = array.getStruct(i);
			svcList.add(cdService.getField("ServiceName").strValue());
		}
		return svcList;
	}

	/**
	 * 更新服务
	 *
	 * @param serviceName
	 *            String
	 * @param inAddress
	 *            IAddress
	 */
	private void updateService(String serviceName, IAddress inAddress,
			IAddress oriAddress) throws IOException, SAXException,
			ParserConfigurationException {
		IRouterManager manager = RouterManager.getInstance();
		Map<String, Vector<IServiceConfig>> serviceMap = manager
				.getServices();
		// Names missing from the router's service map are skipped without error.
		Vector<IServiceConfig> svcCfgVctr = serviceMap.get(serviceName);
		if (svcCfgVctr == null) {
			return;
		}

		// Locks the service's vector while scanning it, so other threads holding the same lock do
		// not see a half-swapped list.
		synchronized (svcCfgVctr) {
			List<IServiceConfig> arrNewCfg = new ArrayList<IServiceConfig>();
			List<IServiceConfig> arrDelCfg = new ArrayList<IServiceConfig>();

			for (IServiceConfig svcCfg : svcCfgVctr) {

				IAddress oldAddr = svcCfg.getAddress();
				// A config matches on ProviderURL, JNDI factory, connection factory and queue
				// name. LocationDepend and isBatchMessage of the old address play no part in the
				// match.
				if (oldAddr.getProviderURL().equals(
						oriAddress.getProviderURL())
						&& oldAddr.getJNDIContextFactory().equals(
								oriAddress.getJNDIContextFactory())
						&& oldAddr.getQueueConnectionFactory().equals(
								oriAddress.getQueueConnectionFactory())
						&& oldAddr.getQueueName().equals(
								oriAddress.getQueueName())) {

					IAddress newAddress = combiAddress(inAddress, oldAddr);
					IServiceConfig serviceConf = new ServiceConfig(newAddress,
							serviceName);
					arrNewCfg.add(serviceConf);
					arrDelCfg.add(svcCfg);
				}
			}

			// Removal and insertion happen after the scan, which avoids changing the vector while
			// iterating it. Replacements therefore go to the end of the vector.
			for (IServiceConfig svcCfg : arrDelCfg) {
				svcCfgVctr.remove(svcCfg);
			}

			for (IServiceConfig svcCfg : arrNewCfg) {
				svcCfgVctr.add(svcCfg);
			}
		}
		Vector<RouterQueueListener> allListener = manager.getListeners();
		synchronized (allListener) {
			for (RouterQueueListener listener : allListener) {

				Map physicalAddresses = listener.getPyhsicalAddresses();

				try {
					// Removing the cached entry makes each listener drop its old physical address
					// for this service.
					physicalAddresses.remove(serviceName);

				} catch (Exception e) {
					if(log.isErrorEnabled()){log.error(e,e) ;}
				}
			}
		}
	}
	
	/**
	 * Takes the connection fields (JNDI factory, connection factory, provider URL, LocationDepend)
	 * from source. It keeps queue-level settings and the ID from target, so only where the service
	 * connects changes. The cast means target must be an Address.
	 */
	private IAddress combiAddress(IAddress source, IAddress target) {
		Properties prop = new Properties();
		// Address:
		prop.setProperty("JNDIContextFactory", source
				.getJNDIContextFactory());
		prop.setProperty("QueueConnectionFactory", source
				.getQueueConnectionFactory());
		prop.setProperty("ProviderURL", source.getProviderURL());

		if (source.isLocationDepend()) {
			prop.setProperty("LocationDepend", "true");
		} else
			prop.setProperty("LocationDepend", "false");

		// ServiceConfig会重载的设置:
		prop.setProperty("QueueName", target.getQueueName());
		prop.setProperty("isBatchMessage", ((Address) target).isBatchMessage()
				+ "");
		prop.setProperty("DeliveryMode", target.getDeliveryMode());
		if (target.getServiceName() != null) {
			prop.setProperty("ServiceName", target.getServiceName());
		}
		prop.setProperty("SessionCount", target.getSessionCount() + "");
		IAddress address = new Address(prop);
		address.setID(target.getID());
		return address;
	}

}
