package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.communication.IMessageListener;
import com.renribex.interfaces.esb.router.IRouterManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The core router's tables: the service routes (service name to a Vector of ServiceConfig, read
 * from a &lt;Services&gt; document), the router's own inboxes (read from a &lt;router&gt;
 * document) and the listeners started on them. At first use both are read from
 * conf/mxsd_process.xml and conf/mxsd_processbox.xml under the install root, where present.
 * Reloading puts the routes it reads into the same map, replacing those of the same name.
 */
public class RouterManager implements IRouterManager {

	private static final MyLog log = MyLogHelper.getFactory().getLog(RouterManager.class);

	private static RouterManager instance;

	private final Map<String, Vector<ServiceConfig>> services = new ConcurrentHashMap<String, Vector<ServiceConfig>>();

	private final Vector<IMessageListener> listeners = new Vector<IMessageListener>();

	private IAddress[] routerAddress = new IAddress[0];

	private IAddress proxy;

	private RouterManager() {
	}

	/**
	 * The instance is stored only after reload succeeds, so a read error leaves it null and the
	 * next call tries again.
	 */
	public static synchronized RouterManager getInstance() throws IOException, SAXException,
			ParserConfigurationException {
		if (instance == null) {
			RouterManager manager = new RouterManager();
			manager.reload();
			instance = manager;
		}
		return instance;
	}

	public IAddress[] getRouterAddress() throws IOException {
		return routerAddress;
	}

	public IAddress getProxy() {
		return proxy;
	}

	public Vector nameToService(String serviceName) throws UnknowServiceException {
		Vector<ServiceConfig> configs = services.get(serviceName);
		if (configs == null) {
			throw new UnknowServiceException(serviceName);
		}
		return configs;
	}

	public void reload() throws IOException, SAXException, ParserConfigurationException {
		File conf = new File(ESBConfig.getConfig().getInstallRoot(), "conf");
		// A file that is absent gives null and is skipped. With neither file present, both tables
		// stay empty.
		InputStream serviceConfig = open(new File(conf, "mxsd_process.xml"));
		InputStream routerConfig = open(new File(conf, "mxsd_processbox.xml"));
		try {
			reload(serviceConfig, routerConfig);
		} finally {
			// Both streams are closed even when a parse throws.
			if (serviceConfig != null) {
				serviceConfig.close();
			}
			if (routerConfig != null) {
				routerConfig.close();
			}
		}
	}

	private static InputStream open(File file) throws IOException {
		return file.isFile() ? new FileInputStream(file) : null;
	}

	/**
	 * Callers hand the service routes first and the router inboxes second; each document is
	 * told by its root element, so either may be null or come in either place.
	 */
	public void reload(InputStream first, InputStream second) throws IOException, SAXException,
			ParserConfigurationException {
		// If the second document fails to parse, what the first one put in stays.
		read(first);
		read(second);
	}

	private void read(InputStream in) throws IOException, SAXException, ParserConfigurationException {
		if (in == null) {
			return;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 不解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		Document doc = factory.newDocumentBuilder().parse(in);
		Element root = doc.getDocumentElement();
		// Only a root named Services, in any case, holds routes. Any other root is read as the
		// inbox document.
		if ("Services".equalsIgnoreCase(root.getNodeName())) {
			readServices(root);
		} else {
			readInboxes(root);
		}
	}

	private void readServices(Element root) {
		// Routes are collected here first, so each name goes into the shared map with its Vector
		// already complete. Names absent from this document keep their earlier routes.
		Map<String, Vector<ServiceConfig>> read = new LinkedHashMap<String, Vector<ServiceConfig>>();
		for (Element item : children(root, "Service")) {
			// A Service without a name attribute makes setProperty below throw. Elements sharing a
			// name become several configs, in document order.
			String name = attribute(item, "name");
			String nodeid = attribute(item, "nodeid");
			String loopip = attribute(item, "loopip");
			Properties prop = properties(item);
			// The name attribute overrides any ServiceName child element.
			prop.setProperty("ServiceName", name);
			Address address = new Address(prop);
			address.setID(nodeid);
			address.setLoopip(loopip);
			Vector<ServiceConfig> configs = read.get(name);
			if (configs == null) {
				configs = new Vector<ServiceConfig>();
				read.put(name, configs);
			}
			configs.add(new ServiceConfig(address, name, nodeid, loopip));
		}
		services.putAll(read);
		if (log.isInfoEnabled()) {
			log.info("Load service routes:" + read.keySet());
		}
	}

	private void readInboxes(Element root) {
		List<IAddress> inboxes = new ArrayList<IAddress>();
		IAddress proxyAddress = null;
		for (Element item : children(root, "inbox")) {
			IAddress address = new Address(properties(item));
			if (ROUTER_PROXY.equalsIgnoreCase(attribute(item, "name"))) {
				proxyAddress = address;
			}
			inboxes.add(address);
		}
		// Inboxes replace the previous set as a whole. If several carry the proxy name, the last
		// one becomes the proxy; if none does, the proxy is null.
		routerAddress = inboxes.toArray(new IAddress[inboxes.size()]);
		proxy = proxyAddress;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only direct children are matched, by tag name without regard to case.
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equalsIgnoreCase(node.getNodeName())) {
				list.add((Element) node);
			}
		}
		return list;
	}

	/**
	 * Each child element is one property, tag name to trimmed text.
	 */
	private static Properties properties(Element item) {
		Properties prop = new Properties();
		NodeList nodes = item.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				prop.setProperty(node.getNodeName(), node.getTextContent().trim());
			}
		}
		return prop;
	}

	private static String attribute(Element item, String name) {
		// An absent attribute reads as an empty string under DOM, so absent and blank both become
		// null.
		String value = item.getAttribute(name).trim();
		return value.length() == 0 ? null : value;
	}

	/**
	 * Returns the map this manager routes by, not a copy.
	 */
	public Map getServices() {
		return services;
	}

	public void addListener(IMessageListener listener) {
		listeners.add(listener);
	}

	public Vector getListeners() {
		return listeners;
	}

	public IAddress getPhysicalAddress(String name, String type) {
		// Here the type must equal ROUTER_PROXY exactly, while readInboxes matches the proxy name
		// without regard to case.
		if (ROUTER_PROXY.equals(type)) {
			return getProxy();
		}
		try {
			return PhysicalAddressConfig.getInstance().getPhysicalAddr(name, type);
		} catch (Exception e) {
			log.error("Read physical address of " + name + "/" + type + " failed", e);
			return null;
		}
	}
}
