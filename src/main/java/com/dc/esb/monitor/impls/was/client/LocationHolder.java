/*
 * Holds one lazily created instance that carries an IP and port set by callers and resolves the
 * SystemAdminService provider URL from ClientConfig. merge parses an XML configuration string and
 * looks at each child of the root. Where that child's first JNDIContextFactory child names the
 * WebSphere initial context factory, merge replaces the text of its first ProviderURL child with
 * the resolved URL. It returns the re-serialized document.
 */
package com.dc.esb.monitor.impls.was.client;

import com.renribex.impls.esb.client.ClientConfig;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class LocationHolder {
	private String ip;
	private String port;
	private static LocationHolder instance;

	private LocationHolder() {
	}

	public static LocationHolder getInstance() {
		if (instance == null) {
			instance = new LocationHolder();
		}
		return instance;
	}

	void setIP(String ip) {
		this.ip = ip;
	}

	public String getIp() {
		return this.ip;
	}

	/**
	 * Null comes back when no services or no SystemAdminService address is configured, and also
	 * when any lookup throws.
	 */
	public String getProviderUrl() {
		try {
			if (ClientConfig.getInstance().getServices() == null ||
					ClientConfig.getInstance().getServices().getIServiceAddress("SystemAdminService") == null) {
				return null;
			}
			return ClientConfig.getInstance().getServices().getIServiceAddress("SystemAdminService").getOutAddress()
					.getProviderURL();
		} catch (Throwable e) {
			return null;
		}
		
	}

	public void setPort(String value) {
		this.port = value;
	}

	public String getPort() {
		return port;
	}
	
	public String merge(String conf) {
		Document doc = null;
		try {
			// external entities and DTDs are not resolved
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = reader.read(new StringReader(conf));
			Element rootElement = doc.getRootElement();
			List<Element> list = rootElement.elements();
			for (Element element : list) {
				List<Element> list2 = element.elements();
				boolean meger = false;
				for (Element node : list2) {
					// The scan stops at the first JNDIContextFactory child; the flag it sets
					// decides the rewrite below.
					if (!"JNDIContextFactory".equalsIgnoreCase(node.getName())) {
						continue;
					} else if ("com.ibm.websphere.naming.WsnInitialContextFactory".equalsIgnoreCase(node.getText())) {
						meger = true;
					}
					break;
				}
				// The ProviderURL child is searched among all children, whether it comes before or
				// after the factory element.
				for (Element node : list2) {
					if (meger && "ProviderURL".equalsIgnoreCase(node.getName())) {
						node.setText(LocationHolder.getInstance().getProviderUrl());
						break;
					}
				}
			}
			StringWriter sw = new StringWriter();
			// Tab indentation with new lines means the output's whitespace can differ from the
			// input even when nothing was rewritten.
			XMLWriter writer = new XMLWriter(sw, new OutputFormat("\t", true));
			writer.write(doc);
			String docStr = sw.getBuffer().toString();
			return docStr;
		} catch (Throwable e) {
			// Any parse, rewrite or write error returns the input string unchanged.
			return conf;
		}
	}
	
}
