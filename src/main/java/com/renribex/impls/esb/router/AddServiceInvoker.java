/*
 * Registers one service route from a properties-format body. It builds an Address, takes the
 * service name from "name" or else "servicename", and replaces every route RouterManager held for
 * that name with one ServiceConfig tagged with the body's nodeid. Persistence then runs on a
 * background SRSaver thread.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.was.client.LocationHolder;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.router.IServiceConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AddServiceInvoker implements ICompInvoker {

	private MyLog log = MyLogHelper.getFactory().getLog(AddServiceInvoker.class);

	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		byte response[] = null;

		ByteArrayInputStream in = new ByteArrayInputStream(body);

		Properties conf = new Properties();
		try {
			// On a read failure the exception text is returned as UTF-8 bytes instead of a status
			// code; if that encoding fails, processing goes on with whatever was loaded.
			conf.load(in);
		} catch (IOException e1) {
			log.error("ESB read service configuration error " + e1);
			try {
				response = e1.toString().getBytes("UTF-8");

				return response;
			} catch (UnsupportedEncodingException e) {
				log.error(e);
			}
		}

		// ProviderURL is replaced with LocationHolder's only when usewas is true and the WebSphere
		// naming factory is set; no logical address mapping is applied here.
		if (ESBConfig.getConfig().getProperty("usewas") != null && "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas"))) {
			if (conf.getProperty("JNDIContextFactory").equalsIgnoreCase("com.ibm.websphere.naming.WsnInitialContextFactory"))
				conf.setProperty("ProviderURL", LocationHolder.getInstance().getProviderUrl());
		}
		IAddress address = new Address(conf);

		String serviceName = conf.getProperty("name");
		if (serviceName == null)
			serviceName = conf.getProperty("servicename");
		// A body that names no service counts as SUCCESS, and nothing is registered.
		if (serviceName == null) {
			return ICompInvoker.SUCCESS;
		}
		
		String nodeid = conf.getProperty("nodeid");
		
		ServiceConfig serviceConf = new ServiceConfig(address, serviceName, nodeid);
		
		Map<String, Vector<IServiceConfig>> services = new HashMap<String, Vector<IServiceConfig>>();
		
		services = getServices();

		addService(serviceName, serviceConf, services);

		if (log.isDebugEnabled()) {
			log.debug("Add service in esb successfully");
		}
		

        new Thread(new SRSaver(RouterProxy.getServices())).start(); 


		return ICompInvoker.SUCCESS;
	}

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
	private void addService(String serviceName, ServiceConfig conf, Map<String, Vector<IServiceConfig>> serviceMap) {
		// The lock on this invoker covers the null check and the put; the inner lock on the map
		// covers the clear-then-add, which leaves exactly one entry for the name.
		synchronized (this) {
			if (serviceMap.get(serviceName) == null) {
				serviceMap.put(serviceName, new Vector<IServiceConfig>());
			}
			/* serviceAddr must have only one record */
			synchronized (serviceMap) {
				serviceMap.get(serviceName).clear();
				serviceMap.get(serviceName).add(conf);
			}
		}
	}
}
