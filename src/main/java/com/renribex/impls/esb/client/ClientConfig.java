package com.renribex.impls.esb.client;

import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.Services;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.IServices;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The client's mailboxes, read from &lt;install root&gt;/conf/mxsd_client.xml or from the
 * configuration the admin server sends. Each child of the root element is an inbox or an outbox
 * whose child elements are the address properties (JNDIContextFactory, ProviderURL,
 * QueueConnectionFactory, QueueName, ServiceName, DeliveryMode, SessionCount, ...). A box with a
 * ServiceName belongs to that service; one without is the client's default inbox or outbox.
 * Location, default service name and invoker come from the ESB configuration.
 */
public class ClientConfig implements IClientConfig {

	private static ClientConfig instance = null;

	private IAddress inbox;
	private IAddress outbox;

	private ClientConfig() {
	}

	/**
	 * The instance is stored only after reload has finished, so if reading the file throws, it
	 * stays null and the next call tries again.
	 */
	public static IClientConfig getInstance() throws IOException, SAXException,
			ParserConfigurationException {
		if (instance == null) {
			synchronized (ClientConfig.class) {
				if (instance == null) {
					ClientConfig config = new ClientConfig();
					config.reload();
					instance = config;
				}
			}
		}
		return instance;
	}

	/**
	 * Reads conf/mxsd_client.xml under the install root again.
	 */
	public void reload() throws IOException, SAXException, ParserConfigurationException {
		File file = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "conf",
				"mxsd_client.xml");
		// The stream is closed in the finally block even when parsing throws.
		InputStream in = new FileInputStream(file);
		try {
			reload(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Replaces the default boxes and every service with those of the given configuration.
	 */
	public synchronized void reload(InputStream in) throws IOException, SAXException,
			ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 不解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Parsing comes before any change. A document that fails to parse leaves the current
		// services and default boxes as they were.
		Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();

		IServices services = getServices();
		for (String name : services.getAllService().keySet()) {
			services.removeService(name);
		}
		IAddress newInbox = null;
		IAddress newOutbox = null;
		NodeList boxes = root.getChildNodes();
		for (int i = 0; i < boxes.getLength(); i++) {
			Node box = boxes.item(i);
			if (box.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// Box tags match without regard to case. Text, comments and elements other than inbox
			// or outbox are skipped.
			boolean isInbox = CLIENT_INBOX.equalsIgnoreCase(box.getNodeName());
			if (!isInbox && !CLIENT_OUTBOX.equalsIgnoreCase(box.getNodeName()))
				continue;
			IAddress address = readAddress(box);
			String serviceName = address.getServiceName();
			// A missing or whitespace-only ServiceName makes this a default box. A later default
			// box of the same kind replaces an earlier one.
			if (serviceName == null || serviceName.trim().length() == 0) {
				if (isInbox)
					newInbox = address;
				else
					newOutbox = address;
				continue;
			}
			// Services were all removed above, so any service found here was made earlier in this
			// loop. A service's inboxes accumulate, while a second outbox replaces the first.
			ServiceAddress service = (ServiceAddress) services.getIServiceAddress(serviceName);
			if (service == null) {
				service = new ServiceAddress();
				service.setServiceName(serviceName);
				services.addService(serviceName, service);
			}
			if (isInbox)
				service.addInAddress(address);
			else
				service.setOutAddress(address);
		}
		// The defaults are assigned only once the loop is done. A document without a default inbox
		// or outbox sets that box to null.
		inbox = newInbox;
		outbox = newOutbox;
	}

	private IAddress readAddress(Node box) {
		Properties props = new Properties();
		NodeList items = box.getChildNodes();
		for (int j = 0; j < items.getLength(); j++) {
			Node item = items.item(j);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				// If a property element repeats, the later one wins. Its text is trimmed.
				props.setProperty(item.getNodeName(), item.getTextContent().trim());
			}
		}
		return new Address(props);
	}

	/**
	 * These three are read from the ESB configuration on every call, not kept here.
	 */
	public String getServiceName() {
		return ESBConfig.getConfig().getProperty(CLIENT_SERVICE_NAME);
	}

	public String getLocation() {
		return ESBConfig.getConfig().getProperty(CLIENT_LOCATION);
	}

	public String getServiceInvoker() {
		return ESBConfig.getConfig().getProperty(CLIENT_SERVICE_INVOKER);
	}

	public IAddress getInbox() {
		return inbox;
	}

	public void setInbox(IAddress address) {
		inbox = address;
	}

	public IAddress getOutbox() {
		return outbox;
	}

	public void setOutbox(IAddress address) {
		outbox = address;
	}

	public IServices getServices() {
		return Services.getInstance();
	}

	/**
	 * Registers the service under its name, replacing one of the same name.
	 */
	public void addService(IServiceAddress address) {
		getServices().addService(address.getServiceName(), address);
	}

	public void removeService(String serviceName) {
		getServices().removeService(serviceName);
	}
}
