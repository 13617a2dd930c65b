/*
 * Loads the cluster member list (each entry's name and ip) from mxsd_cluster.xml in the install
 * root's conf directory into a map keyed by name, once, when the singleton is first built.
 * registerClusterRouter turns each member into a service named "SystemAdminService_" plus the
 * member name. That service's out address copies the local SystemAdminService in address, or the
 * client inbox, with its ProviderURL replaced by the member's ip. The dispatcher walks the same
 * map to send notices, so getInstance, which fills it, comes before both.
 */
package com.dc.esb.monitor.impls.cluster;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ServiceAddress;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.client.IServiceAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ClusterClientManager {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(ClusterClientManager.class);
	private static ClusterClientManager config = null;
	/**
	 * Member configs keyed by the name element; a later client element with the same name replaces
	 * the earlier one.
	 */
	private HashMap<String, ClusterClient> client = new HashMap<String, ClusterClient>();
	private ClusterClient host;
	
	private ClusterClientManager() {}

	/**
	 * The instance is assigned before reload runs, so if reload throws, the error is logged and
	 * the same instance is still returned, with whatever entries were loaded before the failure.
	 */
	public static final ClusterClientManager getInstance() {
		if (config == null) {
			synchronized (ClientConfig.class) {
				if (config == null) {
					try {
						config = new ClusterClientManager();
						config.reload();
					} catch (Exception ex) {
						if(log.isErrorEnabled())
							log.error("Load mxsd_cluster.xml error.", ex);
					}
				}
			}
		}
		return config;
	}
	
	/**
	 * Existing services with the generated name are left untouched, so a second call adds nothing
	 * new.
	 */
	public void registerClusterRouter() throws Exception{
		Map<String, IServiceAddress> services = ClientConfig.getInstance().getServices().getAllService();
		IServiceAddress address = services.get("SystemAdminService");
		Iterator it = client.keySet().iterator();
		for (; it.hasNext();){
			String name = (String) it.next();
			ServiceAddress sc = new ServiceAddress();
			sc.setServiceName("SystemAdminService_" + name);
			// Without a configured SystemAdminService, the client's own inbox is the template for
			// every member's address.
			IAddress inAddress = address != null ? address.getInAddress() : ClientConfig.getInstance().getInbox();
			IAddress out = deepCopyIAddress(inAddress, client.get(name).getIp());
			sc.setOutAddress(out);
			if (services.get(sc.getServiceName()) == null){
				ClientConfig.getInstance().getServices().addService(sc.getServiceName(), sc);
				log.debug("register service " + sc.getServiceName() + " for cluster notify");
			}else{
				log.debug("service " + sc.getServiceName() + " for cluster notify is already exsits!");
			}
		}
	}
	
	/**
	 * Returns a live view of the map's values; entries added by a later reload would show up in
	 * it.
	 */
	public Iterator<ClusterClient> ClusterClientIterator(){
		return client.values().iterator();
	}

	/**
	 * Copies the queue settings of box into a new Address and points ProviderURL at url.
	 * ServiceName and DeliveryMode are set only when non-null, and LocationDepend only when true.
	 */
	private IAddress deepCopyIAddress(IAddress box, String url) {
		Properties prop = new Properties();
		prop.setProperty("JNDIContextFactory", box.getJNDIContextFactory());
		prop.setProperty("QueueConnectionFactory", box.getQueueConnectionFactory());
		prop.setProperty("ProviderURL", url);
		prop.setProperty("QueueName", box.getQueueName());
		prop.setProperty("SessionCount", String.valueOf(box.getSessionCount()));
		String serviceName = box.getServiceName();
		if (serviceName != null)
			prop.setProperty("ServiceName", serviceName);
		String deliveryMode = box.getDeliveryMode();
		if (deliveryMode != null)
			prop.setProperty("DeliveryMode", deliveryMode);
		if(box.isLocationDepend()){
			prop.setProperty("LocationDepend", "true");
		}
		return new Address(prop);
	}
	
	private void reload() {
		String instroot = ESBConfig.getConfig().getInstallRoot();
		File fCfg = new File(instroot + File.separator + "conf", "mxsd_cluster.xml");
		SAXReader reader = new SAXReader();
		// Do not resolve external entities while parsing the configuration
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e2) {
			log.debug("external entity features not supported by parser");
		}
		Document doc = null;
		try {
			FileInputStream in = new FileInputStream(fCfg);
			// The file is decoded as UTF-8 whatever its XML declaration says.
			doc = reader.read(new InputStreamReader(in, "UTF-8"));
		} catch (Exception e1) {
			log.error("", e1);
		}
		
		Element root = doc.getRootElement();
		String path = "client";
		// Selects only the direct client children of the root element.
		List cls = root.selectNodes(path);
		Iterator i = cls.iterator();
		while (i.hasNext()) {
			Element e = (Element) i.next();
			if (e == null)
				continue;
			ClusterClient conf = new ClusterClient();
			// Entries without a name element are skipped; ip is optional and stays unset when
			// absent.
			if (e.element("name") != null) {
				String serviceName = e.element("name").getTextTrim();
				conf.setName(serviceName);
				if (e.element("ip") != null) {
					conf.setIp(e.element("ip").getTextTrim());
				}
				this.client.put(conf.getName(), conf);
			}
		}
	}

	/**
	 * host is only ever set through setHost and is not filled by reload.
	 */
	public ClusterClient getHost() {
		return host;
	}

	public void setHost(ClusterClient host) {
		this.host = host;
	}
}
