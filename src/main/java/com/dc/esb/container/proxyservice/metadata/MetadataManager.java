/*
 * Builds per-service switch scripts from XML metadata files and keeps them in memory for lookup by
 * service id. loadMetadata lists the channel_ files under the install root's metadata directory
 * and parses each with getRootElement. It hands every element carrying a switchfield attribute to
 * createMetadataInfo, which turns that element's switchmode into an if/else-if script. Results go
 * into a map shared through the static INSTANCE, and files without switchfield elements add
 * nothing.
 */
package com.dc.esb.container.proxyservice.metadata;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class MetadataManager {
	private String path = null;
	/**
	 * Keyed by the service id cut from the file name; a later file with the same id replaces the
	 * earlier entry.
	 */
	private Map<String, MetadataInfo> service_metainfo_s = new HashMap<String, MetadataInfo>();

	public static MetadataManager INSTANCE = new MetadataManager();

	public void loadMetadata() {
		if (path == null) {
			path = ESBConfig.getConfig().getInstallRoot()
					+ File.separator + "metadata";
		}
		File matedata = new File(path);
		File[] interfaces = matedata.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().startsWith("channel_");
			}
		});

		// listFiles returns null when the directory is missing; nothing is loaded then.
		if (interfaces == null) {
			return;
		}
		for (int i = 0; i < interfaces.length; i++) {
			Element rootElement = getRootElement(interfaces[i]);
			// Unreadable or unparsable files yield null and are skipped without stopping the loop.
			if (rootElement == null) {
				continue;
			}
			List els = rootElement.selectNodes("//*[@switchfield]");
			if (els != null && els.size() > 0) {
				String fname = interfaces[i].getName();
				String p = "service_";
				// The id is the text after "service_" up to the last dot, e.g.
				// "channel_a_service_S01.xml" gives "S01".
				String serviceId = fname.substring(fname.indexOf(p) + p.length(), fname.lastIndexOf("."));
				MetadataInfo metadataInfo = createMetadataInfo(els);
				service_metainfo_s.put(serviceId, metadataInfo);
			}

		}

	}

	private MetadataInfo createMetadataInfo(List<Element> els) {
		MetadataInfo minfo = new MetadataInfo();
		for (Element e : els) {
			String switchfield = e.attributeValue("switchfield");
			String switchmode = e.attributeValue("switchmode");
			//String to  expression 
			String[] submodes = switchmode.split(";");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < submodes.length; i++) {
				String switchValue = submodes[i].substring(0,
						submodes[i].indexOf(":"));
				String eName = submodes[i].substring(submodes[i].indexOf(":") + 1);
				// The child named after the colon is looked up directly under the switchfield
				// element.
				Element sube = e.element( eName);
				List<Element> subels = sube.selectNodes("*[@sdoheader='true']");
				//add technic
				if (i == 0) {
					sb.append("if(sdo.get(\"/" + switchfield + "\")==" + switchValue + "){");
					for (Element technic : subels) {
						sb.append("sdo.set(\"/" + technic.getName() + "\",\""
								+ technic.attributeValue("expression") + "\");");
					}
					sb.append("}");
				} else {
					sb.append("else if(sdo.get(\"/" + switchfield + "\")==" + switchValue + "){");
					for (Element technic : subels) {
						sb.append("sdo.set(\"/" + technic.getName() + "\",\""
								+ technic.attributeValue("expression") + "\");");
					}
					sb.append("}");
				}

			}
			sb.append("return sdo;");
			minfo.add(switchfield, sb.toString());
		}
		return minfo;
	}

	private Element getRootElement(File file) {
		SAXReader sreader = new SAXReader();
		try {
			// keep external entities out of the parsed metadata
			sreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// Parse failures and a missing file are only printed; the caller receives null.
		try {
			Document doc = sreader.read(new FileReader(file));
			return doc.getRootElement();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean containsServiceId(String serviceId) {
		return service_metainfo_s.containsKey(serviceId);
	}
	
	public MetadataInfo getMetadataInfo(String serviceId) {
		return service_metainfo_s.get(serviceId);
	}
}
