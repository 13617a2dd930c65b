package com.dc.esb.dualasyn.impls.config;

import com.dc.esb.dualasyn.impls.InnerMessageServer;
import com.dc.esb.dualasyn.interfaces.InnerServer;
import com.dc.esb.dualasyn.interfaces.config.IConfig;
import com.dc.esb.dualasyn.interfaces.config.JMXBean;
import com.dc.esb.dualasyn.interfaces.config.LoadConfigException;
import com.dc.esb.dualasyn.interfaces.config.LoadConfigProcessor;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;
import com.dc.esb.dualasyn.interfaces.exception.UnknownServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The dual-async node's configuration under its install root: the queues, JMX context and
 * business services of conf/dual_client.xml, and the node's parameters of
 * conf/mxsd_process.properties. The console replaces either at run time through the reload calls.
 * 
 * <pre>
 * &lt;dualasynchronous&gt;
 *   &lt;queue name="OUT1" type="out" providerurl="tcp://127.0.0.1:9101" sessioncount="1" locationDepended="false"/&gt;
 *   &lt;jmxcontext protocol="rmi" host="127.0.0.1" port="9199" jmxdomainname="dual" usejmx="true"/&gt;
 *   &lt;business_service service_name="s1" service_address="OUT1"/&gt;
 * &lt;/dualasynchronous&gt;
 * </pre>
 */
public class Config implements IConfig {

	private static Config instance;

	private final String installRoot;

	private Vector<Address> inQueues = new Vector<Address>();

	private Vector<Address> outQueues = new Vector<Address>();

	private Hashtable<String, String> services = new Hashtable<String, String>();

	private JMXBean jmxBean;

	private Properties properties = new Properties();

	private Config(String installRoot) {
		this.installRoot = installRoot;
	}

	/**
	 * Synchronized so that concurrent first calls load only once. instance is set only after both
	 * files load, so a failed load is retried on the next call.
	 */
	public static synchronized Config getInstance() throws ServerException {
		if (instance == null) {
			Config config = new Config(installRoot());
			String conf = config.installRoot + File.separator
					+ LoadConfigProcessor.COMMON_CNOFIG_FOLDER + File.separator;
			try {
				// Client configuration is read before properties. A missing file, like any parse
				// error, becomes CONFIG_ERROR, and the properties stream is not opened if the
				// first load fails.
				config._reloadClientConfig(new FileInputStream(conf
						+ LoadConfigProcessor.CLIENT_CONFIGURATION));
				config._reloadProperties(new FileInputStream(conf + "mxsd_process.properties"));
			} catch (Exception e) {
				throw new ServerException(ServerException.CONFIG_ERROR, e);
			}
			instance = config;
		}
		return instance;
	}

	/**
	 * INSTALL_PATH, else the com.dc.install_path that LauncherAlone sets.
	 */
	private static String installRoot() throws ServerException {
		// The property named by INSTALL_PATH wins; com.dc.install_path is used only when it is
		// unset.
		String root = System.getProperty(INSTALL_PATH, System.getProperty("com.dc.install_path"));
		if (root == null) {
			throw new ServerException(ServerException.CONFIG_ERROR, new Exception(
					"install root is not set: " + INSTALL_PATH));
		}
		return root;
	}

	public String getInstallRoot() {
		return installRoot;
	}

	public void _reloadClientConfig(InputStream in) throws LoadConfigException {
		// Built into locals and assigned only after the whole file reads, so a failed reload keeps
		// the previous queues, services and JMX settings.
		Vector<Address> ins = new Vector<Address>();
		Vector<Address> outs = new Vector<Address>();
		Hashtable<String, String> svcs = new Hashtable<String, String>();
		JMXBean jmx = null;
		try {
			Document doc = new SAXReader().read(in);
			for (Iterator it = doc.getRootElement().elementIterator(); it.hasNext();) {
				Element e = (Element) it.next();
				if (QUEUE.equals(e.getName())) {
					// a queue with its type, or, as the console sends them (dual_save_queue), its in
					// and out queues
					List<Element> queues = e.attribute(ATTR_NAME) != null ? Collections.singletonList(e) : e.elements();
					for (Element q : queues) {
						Address addr = new Address();
						addr.setQueueName(q.attributeValue(ATTR_NAME));
						addr.setServeruri(q.attributeValue(ATTR_PROVIDERURL));
						String count = q.attributeValue(ATTR_SESSIONCOUNT);
						if (count != null && count.trim().length() > 0) {
							// A non-numeric sessioncount throws, which fails the whole reload.
							addr.setSessionCount(Integer.parseInt(count.trim()));
						}
						if (q.attributeValue(ATTR_LOCATIONDEPENDED) != null) {
							addr.setLocationDepended(q.attributeValue(ATTR_LOCATIONDEPENDED));
						}
						(QUEUE_IN.equalsIgnoreCase(q == e ? q.attributeValue(ATTR_TYPE) : q.getName()) ? ins : outs).add(addr);
					}
				} else if (JMXCONTEXT.equals(e.getName())) {
					String port = e.attributeValue("port");
					// usejmx is on unless "false"; a missing port gives 0.
					jmx = new JMXBean(e.attributeValue("protocol"), e.attributeValue("host"),
							e.attributeValue("jmxdomainname"), !"false".equalsIgnoreCase(e
									.attributeValue("usejmx")), port == null ? 0 : Integer
									.parseInt(port.trim()));
				} else if (BUSINESS_SERVICE.equals(e.getName())) {
					// Hashtable refuses null, so a service without a name or address fails the
					// whole reload.
					svcs.put(e.attributeValue(BUSINESS_SERVICE_NAME), e
							.attributeValue(BUSINESS_SERVICE_ADDRESS));
				}
			}
		} catch (Exception e) {
			throw new LoadConfigException("load " + LoadConfigProcessor.CLIENT_CONFIGURATION
					+ " failed", e);
		} finally {
			// The stream is closed on success and failure alike; errors on close are ignored.
			close(in);
		}
		inQueues = ins;
		outQueues = outs;
		services = svcs;
		jmxBean = jmx;
	}

	public void _reloadProperties(InputStream in) throws LoadConfigException {
		Properties loaded = new Properties();
		try {
			loaded.load(in);
		} catch (IOException e) {
			throw new LoadConfigException("load properties failed", e);
		} finally {
			close(in);
		}
		// The properties are replaced whole, and only after a successful load.
		properties = loaded;
	}

	private static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	public void addInbox(Address addr) {
		// contains uses Address.equals, so a queue counts as present when server and name match.
		if (!inQueues.contains(addr)) {
			inQueues.add(addr);
		}
	}

	public void deleteInbox(Address addr) {
		inQueues.remove(addr);
	}

	public void addOutbox(Address addr) {
		if (!outQueues.contains(addr)) {
			outQueues.add(addr);
		}
	}

	public void deleteOutbox(Address addr) {
		outQueues.remove(addr);
	}

	public InnerServer getInnerMessageServer() {
		return InnerMessageServer.getInstance();
	}

	/**
	 * Callers get the live Vector. A reload swaps in a new one, so a reference held from before
	 * keeps the old queues.
	 */
	public Vector getInQueueNames() {
		return inQueues;
	}

	public Vector getOutQueueAddress() {
		return outQueues;
	}

	public String getLocation() {
		return properties.getProperty(LOCATION_PROPERTY_NAME);
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * An unknown service throws instead of giving null.
	 */
	public String getServiceAddress(String serviceName) throws UnknownServiceException {
		String address = services.get(serviceName);
		if (address == null) {
			throw new UnknownServiceException(serviceName);
		}
		return address;
	}

	/**
	 * Null when the file has no jmxcontext.
	 */
	public JMXBean getJMXBean() {
		return jmxBean;
	}
}
