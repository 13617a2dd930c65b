/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the data store modes of mode.xml under com.dc.governance.metadata_path: each element with a
 * name attribute is a mode of the kind its tag names (package_mode ...). getChannelMode gives the
 * mode element, or null when mode.xml has none of that name and kind.
 */
package com.dc.governance.metadata.impls.config;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.dc.governance.metadata.interfaces.config.IDataStoreModeConfig;

public class DataStoreModeConfigImpl implements IDataStoreModeConfig {

	private static final DataStoreModeConfigImpl INSTANCE = new DataStoreModeConfigImpl();

	public static IDataStoreModeConfig getInstance() {
		return INSTANCE;
	}

	public Element getChannelMode(String name, String kind) {
		File file = new File(System.getProperty("com.dc.governance.metadata_path", "."), "mode.xml");
		if (name == null || !file.isFile()) {
			return null;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList modes = doc.getElementsByTagName(kind);
			for (int i = 0; i < modes.getLength(); i++) {
				Element mode = (Element) modes.item(i);
				if (name.equals(mode.getAttribute("name"))) {
					return mode;
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
		return null;
	}
}
