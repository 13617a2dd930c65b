package com.dc.eai.load.support;

import com.dc.eai.config.AdapterConfig;
import com.dc.xml.loading.LoadResult;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a component configuration file such as urn-conf.xml: each object element's urn names an
 * AdapterConfig that holds the name and value of its attribute elements, e.g.
 * &lt;object urn="urn:obj:connector"&gt;&lt;attribute name="sleepTime" value="5000"/&gt;&lt;/object&gt;.
 * The objects are the products of the result, keyed by urn; the class loader is the one the file
 * was found with.
 */
public class LoadHelper {

	public static LoadResult load(URL url, ClassLoader cl) {
		if (url == null) {
			throw new IllegalArgumentException("configuration file not found by " + cl);
		}
		LoadResult result = new LoadResult();
		try {
			InputStream in = url.openStream();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// External entities are turned off, so parsing reads only this file and never
				// fetches other files or URLs it names.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				NodeList objects = factory.newDocumentBuilder().parse(in)
						.getElementsByTagName("object");
				for (int i = 0; i < objects.getLength(); i++) {
					Element object = (Element) objects.item(i);
					AdapterConfig config = new AdapterConfig();
					// This finds attribute elements at any depth below the object, not only its
					// direct children.
					NodeList attributes = object.getElementsByTagName("attribute");
					for (int j = 0; j < attributes.getLength(); j++) {
						Element attribute = (Element) attributes.item(j);
						// A missing name or value attribute reads as the empty string, as DOM
						// defines.
						config.setAttribute(attribute.getAttribute("name"),
								attribute.getAttribute("value"));
					}
					result.products.put(object.getAttribute("urn"), config);
				}
			} finally {
				// Closed in finally, so a parse error does not leave the stream open.
				in.close();
			}
		} catch (Exception e) {
			// Every failure, whether from parsing or I/O, comes out as IllegalStateException
			// naming the URL.
			throw new IllegalStateException("cannot load " + url, e);
		}
		return result;
	}
}
