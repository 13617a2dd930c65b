/*
 * Holds parameter definitions read from conf/param_define.xml under the install root, keyed by
 * each element's type attribute, and reads the gathering switch from the ESB configuration. A
 * single instance is created when the class loads and parses the file once, so later changes to
 * the file are not picked up. Lookups use the in-memory map.
 */
package com.dc.esb.container.parametermonitor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParamConfig implements IParamConfig {
	private static MyLog log = MyLogHelper.getFactory().getLog(ParamConfig.class);

	/**
	 * Created during class initialization, so the file has been read before the first getInsance
	 * call returns.
	 */
	private static ParamConfig monitorParaConfig = new ParamConfig();

	/**
	 * Maps a type to the other attributes of its element; filled only during loading.
	 */
	private HashMap<String, Properties> paraProp = new HashMap<String, Properties>();

	private ParamConfig() {
		_loadFromXML();
	}

	public static ParamConfig getInsance() {
		return monitorParaConfig;
	}

	private void _loadFromXML() {
		File file = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "conf", "param_define.xml");
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document doc = null;
		Element root = null;
		try {
			// A missing file leaves the map empty and logs nothing.
			if (!file.exists() || !file.isFile()) {
				return;
			}
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
			doc = db.parse(file);
			root = doc.getDocumentElement();
			// Only direct children of the root are read; nested elements are ignored.
			NodeList nodeList = root.getChildNodes();
			if (nodeList == null) {
				return;
			}
			Node node = null;
			int len = nodeList.getLength();

			for (int i = 0; i < len; i++) {
				Properties prop = new Properties();
				node = nodeList.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				String paramType = "";
				NamedNodeMap map = node.getAttributes();
				for (int j = 0; j < map.getLength(); j++) {
					Node attrNode = map.item(j);
					String name = attrNode.getNodeName();

					// The type attribute is matched ignoring case and becomes the key instead of a
					// property, so <param type="cpu" limit="80"/> stores "cpu" mapped to
					// {limit=80}.
					if ("type".equalsIgnoreCase(name)) {
						paramType = attrNode.getNodeValue();
						continue;
					}
					prop.put(name, attrNode.getNodeValue());
				}
				// A repeated type replaces the earlier entry.
				paraProp.put(paramType, prop);
			}
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("解析param_define.xml时异常:" + file, e);
			}
		}
	}

	@Override
	public boolean containParamType(String paramType) {
		return paraProp.containsKey(paramType);
	}

	@Override
	public boolean gather() {
		boolean gather = false;
		String isOpen = ESBConfig.getConfig().getProperty("param.gather.firing");
		try {
			// Boolean.valueOf yields true only for "true" in any letter case, and a missing
			// property gives false.
			gather = Boolean.valueOf(isOpen);
		} catch (Exception e) {
			log.error("Config error : param.gather.firing=" + isOpen);
			gather = false;
		}
		return gather;
	}

	@Override
	public String getProperty(String paramType, String attrName) {
		Properties pro = paraProp.get(paramType);
		// An unknown type logs a warning and returns null; a known type without the requested
		// attribute also returns null, but without a warning.
		if (null == pro) {
			log.warn("paramType not exist");
			return null;
		}
		return pro.getProperty(attrName);
	}

	@Override
	public HashMap<String, Properties> getAllConifgInfo() {
		// Returns the live map, so changes made by a caller affect later lookups.
		return paraProp;
	}

}
