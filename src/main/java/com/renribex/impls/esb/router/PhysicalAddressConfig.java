/*
 * Loads a map of logical queue names to client locations from conf/mxsd_physical_address.xml under
 * the install root; each location is a set of connection properties. getPhysicalAddr turns one
 * location into an IAddress. The shared instance is filled once, on the first getInstance call. A
 * missing file leaves the map empty, so every lookup then returns null. Only direct logicalQueue
 * children of the root and their location children are read, and element names are matched
 * ignoring case.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PhysicalAddressConfig {

	/**
	 * Maps a logical queue name to a map of location name to ClientLocation.
	 */
	Map logicalQueues = new HashMap();

	private static PhysicalAddressConfig config = null;

	private final static String LOGICAL_QUEUE = "logicalQueue";
	private final static String LOCATION = "location";
	private static MyLog log = MyLogHelper.getFactory().getLog(
			PhysicalAddressConfig.class);

	private PhysicalAddressConfig() {

	}

	public static PhysicalAddressConfig getInstance() throws SAXException,
			IOException, ParserConfigurationException {
		if (config == null) {
			// The instance is stored before loading, so if loadConfig throws, later calls return
			// it holding whatever had been parsed.
			config = new PhysicalAddressConfig();
			config.loadConfig();
		}
		return config;
	}

	private void loadConfig() throws SAXException, IOException,
			ParserConfigurationException {
		String loadDir = ESBConfig.getConfig().getInstallRoot();

		File configFile = new File(loadDir + File.separator + "conf",
				"mxsd_physical_address.xml");
		if (configFile.exists() == false) {
			return;
		}
		InputStream in = new FileInputStream(configFile);
		parse(in);
	}

	private void parse(InputStream in) throws SAXException, IOException,
			ParserConfigurationException {
		Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 不解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references stay as nodes and are not replaced by their text.
		factory.setExpandEntityReferences(false);
		doc = factory.newDocumentBuilder().parse(
				in);
		Element element = doc.getDocumentElement();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {

			Node item = children.item(i);

			if (item.getNodeType() == Node.ELEMENT_NODE
					&& LOGICAL_QUEUE.equalsIgnoreCase(item.getNodeName())) {
				// The name attribute is required. Without it getNamedItem returns null and parsing
				// stops with a NullPointerException.
				String logicalQueueName = item.getAttributes().getNamedItem(
						"name").getNodeValue();
				Map clientLocations = new HashMap(); // key=clientlocation
				// name
				NodeList list = item.getChildNodes();

				for (int j = 0; j < list.getLength(); j++) {
					ClientLocation location = null;

					Node node = list.item(j);
					// Node type is not checked here, but text nodes are named "#text" and so never
					// match.
					if (LOCATION.equalsIgnoreCase(node.getNodeName())) {
						String locationName = node.getAttributes()
								.getNamedItem("name").getNodeValue();
						location = readClientLocation(node);
						// If a location name repeats within a queue, the later entry replaces the
						// earlier one; a repeated logicalQueue name likewise replaces the whole
						// earlier map.
						clientLocations.put(locationName, location);
					}
				}
				logicalQueues.put(logicalQueueName, clientLocations);
			}
		}

	}

	private ClientLocation readClientLocation(Node node) {
		Properties pro = new Properties();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node item = list.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				// Each child element becomes a property keyed by its tag name, so
				// <ProviderURL>x</ProviderURL> gives ProviderURL=x. A repeated tag keeps its last
				// value.
				pro.setProperty(item.getNodeName(), item.getTextContent());
			}
		}
		return new ClientLocation(pro);
	}

	/**
	 * Returns null when the logical queue is unknown or the location is not under it; the logical
	 * queue name is always set as QueueName on the result.
	 */
	public IAddress getPhysicalAddr(String location, String logicalQueueName) {
		Properties pro = new Properties();
		Map locations = (Map) logicalQueues.get(logicalQueueName);
		if (locations != null) {
			ClientLocation locationInfo = (ClientLocation) locations
					.get(location);
			if (locationInfo == null) {
				return null;
			}
			pro = locationInfo.getProperties();

			if (logicalQueueName != null) {
				// The logical queue name overrides any QueueName written in the location, so a
				// location listing QueueName=q under logical queue "consumer.in" yields
				// QueueName=consumer.in.
				pro.setProperty("QueueName", logicalQueueName);
			} else {
				log.error("The logicalQueueName is null");
			}
			return new Address(pro);
		} else {
			return null;
		}

	}

	/**
	 * Returns the location map for the queue, or null for an unknown name.
	 */
	public Map getLocations(String logicalQueueName) {
		return (Map) logicalQueues.get(logicalQueueName);
	}

	/**
	 * Manual check that loads the config and looks up one location, printing a marker when none is
	 * found.
	 */
	public static class Test {
		public static void main(String[] args) throws SAXException,
				IOException, ParserConfigurationException {
			PhysicalAddressConfig config = PhysicalAddressConfig.getInstance();
			IAddress physicalAddr = config.getPhysicalAddr("cons1",
					"consumer.in");
			if (physicalAddr == null) {
				System.out.println("(((");
			}
		}
	}

}
