/*
 * Loads mapping definitions from metadata/transform.xml under the ESB install root into a lazily
 * created singleton. getInstance creates the instance and calls reload once. reload parses the XML
 * with external entities disabled, clears the list and passes the root element to parseNode.
 * parseNode walks the tree and turns each mapping element into a MappingObject through
 * getMappingObject. Callers read a copy of the list through getAllMapping.
 */
package com.dc.esb.container.transform;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TransformConfig {

	public static String TRANSFORM_CONFIG_FILE = "transform.xml";
	private static MyLog log = MyLogHelper.getFactory().getLog(
			TransformConfig.class);

	/**
	 * Only reload fills this list; each reload empties and refills the same list object rather
	 * than replacing it.
	 */
	private ArrayList<MappingObject> mappingObjects = new ArrayList<MappingObject>();
	/**
	 * Declared volatile so that a thread reading a non-null value outside the lock also sees the
	 * mappings loaded before publication.
	 */
	private static volatile TransformConfig config = null;

	private TransformConfig() {
	}

	public static TransformConfig getInstance() throws Exception {

		// The null check is repeated inside the lock, and the instance is published only after
		// it has been loaded.
		if (config == null) {
			synchronized (TransformConfig.class) {
				if (config == null) {
					TransformConfig instance = new TransformConfig();

					try {
						instance.reload();
					} catch (FileNotFoundException e) {
						// A missing file is not fatal: the instance is still published, with an
						// empty mapping list.
						log.warn("You have not config file transform.xml");
					} catch (Exception e) {
						log.error(e);
						// Any other failure leaves config null, so the next getInstance call tries
						// the load again.
						throw e;
					}
					config = instance;
				}
			}
		}

		return config;
	}

	public void reload() throws ParserConfigurationException, SAXException,
			IOException {
		String parentDir = ESBConfig.getConfig().getInstallRoot() + File.separator + "metadata";
		File transformFile = new File(parentDir, TRANSFORM_CONFIG_FILE);
		// If the file is missing, FileNotFoundException is thrown here, before the try block, so
		// there is no stream to close.
		InputStream in = new FileInputStream(transformFile);

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// external entities are never resolved while reading the config
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(in);
			Element root = document.getDocumentElement();
			// The list is cleared only after parsing succeeds, so a malformed file leaves the
			// previous mappings in place.
			mappingObjects.clear();
			parseNode(root);

		} finally {
			in.close();
		}
	}

	private void parseNode(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			// Every non-mapping node is searched recursively, so mapping elements are found at any
			// depth. Nodes inside a mapping element are not searched for further mappings.
			if (item.getNodeType() == Node.ELEMENT_NODE
					&& item.getNodeName().equalsIgnoreCase("mapping")) {
				mappingObjects.add(getMappingObject(item));
			} else {
				parseNode(item);
			}
		}
	}

	private MappingObject getMappingObject(Node mappingNode) {
		MappingObject object = null;
		// Both the fromid and toid attributes are required; if either is absent, getNamedItem
		// returns null and this line throws NullPointerException.
		String fromid = mappingNode.getAttributes().getNamedItem("fromid")
				.getNodeValue();
		String toid = mappingNode.getAttributes().getNamedItem("toid")
				.getNodeValue();
		Properties pro = new Properties();
		NodeList children = mappingNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String proName = child.getNodeName();
				// Inside package-mode, request, response and error children are stored under keys
				// of the same names. Inside dict they get a _dict suffix, e.g.
				// <dict><request>x</request></dict> stores request_dict=x.
				if (proName.equalsIgnoreCase("package-mode")) {
					NodeList list = child.getChildNodes();
					for (int j = 0; j < list.getLength(); j++) {
						Node type = list.item(j);
						if (type.getNodeType() == Node.ELEMENT_NODE
								&& type.getNodeName().equalsIgnoreCase(
										"request")) {
							pro.setProperty("request", type.getTextContent());
						} else if (type.getNodeType() == Node.ELEMENT_NODE
								&& type.getNodeName().equalsIgnoreCase(
										"response")) {
							pro.setProperty("response", type.getTextContent());
						} else if (type.getNodeType() == Node.ELEMENT_NODE
								&& type.getNodeName().equalsIgnoreCase("error")) {
							pro.setProperty("error", type.getTextContent());
						}
					}
				} else if (proName.equalsIgnoreCase("dict")) {
					NodeList list = child.getChildNodes();
					for (int j = 0; j < list.getLength(); j++) {
						Node type = list.item(j);
						if (type.getNodeType() == Node.ELEMENT_NODE
								&& type.getNodeName().equalsIgnoreCase(
										"request")) {
							pro.setProperty("request_dict",
									type.getTextContent());
						} else if (type.getNodeType() == Node.ELEMENT_NODE
								&& type.getNodeName().equalsIgnoreCase(
										"response")) {
							pro.setProperty("response_dict",
									type.getTextContent());
						} else if (type.getNodeType() == Node.ELEMENT_NODE
								&& type.getNodeName().equalsIgnoreCase("error")) {
							pro.setProperty("error_dict",
									type.getTextContent());
						}
					}
				} else {
					// Any other element is stored under its own tag name with its full text
					// content. A repeated key overwrites the earlier value.
					String proValue = child.getTextContent();
					pro.setProperty(proName, proValue);
				}
			}
		}
		object = new MappingObject(fromid, toid, pro);
		return object;
	}

	public ArrayList<MappingObject> getAllMapping() {
		// Shallow copy: callers can change the returned list without affecting this config, but
		// the MappingObject elements are shared.
		return (ArrayList<MappingObject>) mappingObjects.clone();
	}
}
