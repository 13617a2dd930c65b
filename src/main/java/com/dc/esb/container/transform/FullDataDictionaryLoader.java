/*
 * Loads the shared data dictionary, either through DataDictionaryLoader or by parsing metadata.xml
 * under the install root. The one instance from getInstance does the work in refreshLoad, and load
 * only calls that method. On the file route, each element child of the root becomes a
 * DictionaryItem built from its tag name and its length, type, scale and groupname attributes.
 * Each item is added to DataDictionary.instance(), into its named group when groupname is present
 * and into the common dictionary otherwise.
 */
package com.dc.esb.container.transform;

import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.DataDictionaryLoader;
import com.dc.eai.config.DictionaryItem;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FullDataDictionaryLoader {
	private static MyLog logger = MyLogHelper.getFactory().getLog(FullDataDictionaryLoader.class);
	/**
	 * Created eagerly when the class loads; the constructor is private, so this is the only
	 * instance.
	 */
	private static FullDataDictionaryLoader loader = new FullDataDictionaryLoader();
	
	/**
	 * Key of the ESBConfig property that picks the route; Boolean.parseBoolean reads its value, so
	 * only "true" in any letter case selects the database.
	 */
	private static String LOAD_DICT_FROM_DB = "load_dict_from_db";
	private static String DEFAULT_DICT_NAME = "esb_dict";
	
	public static FullDataDictionaryLoader getInstance(){
		return loader;
	}
	
	private FullDataDictionaryLoader(){}
	
	public void load(){
		refreshLoad();
	}
		
	/**
	 * Picks the route. If ESBConfig throws, the install root is unknown and the database is used.
	 * If the property is absent, the file is used. A value such as "yes" parses as false and also
	 * leads to the file.
	 */
	public void refreshLoad() {
		String loadFromDB = null;
		String conf = null;
		try {
			conf = ESBConfig.getConfig().getInstallRoot();
			loadFromDB = ESBConfig.getConfig().getProperty(LOAD_DICT_FROM_DB);
		} catch (Exception e) {
			loadFromDB = "true";
		}
		loadFromDB = (loadFromDB==null?"false":loadFromDB);
		if (Boolean.parseBoolean(loadFromDB)){
			DataDictionaryLoader dbLoader = new DataDictionaryLoader();
			dbLoader.refreshLoad();
			return ;
		}
		// Resolves to <installRoot>/metadata/metadata.xml.
		File metadataFileName = new File(conf + File.separator + "metadata","metadata.xml");
		if (logger.isInfoEnabled()){
			logger.info("begin to reload dict from file " + metadataFileName.getAbsolutePath());
		}
		FileInputStream in = null;
		// Any failure is logged and not rethrown: a missing file, bad XML, a missing length or
		// type attribute (NullPointerException) or a non-numeric number. Items added before the
		// failure stay in the dictionary.
		try {
			in = new FileInputStream(metadataFileName);
			parse(in);
		} catch (Exception e) {
			logger.error("parse metadata.xml error.",e);
		} finally{
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (logger.isInfoEnabled()){
			logger.info("reload dict from file " + metadataFileName.getAbsolutePath() + " finish.");
		}
	}
	
	private void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		// Items go into the shared singleton dictionary; nothing here clears what is already in
		// it.
		DataDictionary dataDict = DataDictionary.instance();		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docbuilder = factory.newDocumentBuilder();
		Document doc = docbuilder.parse(in);
		Element root = doc.getDocumentElement();
		NodeList children = root.getChildNodes();
		for (int i = 0;i<children.getLength();++i){
			Node child = children.item(i);
			// Text, whitespace and comment nodes between entries are skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE){
				DictionaryItem item = new DictionaryItem();
				NamedNodeMap attributes = child.getAttributes();
				Node groupAttr = attributes.getNamedItem("groupname");
				String groupName = null;
				if (groupAttr != null){
					groupName = groupAttr.getNodeValue();
				}
				String name = child.getNodeName();
				// The length and type attributes are required. A blank length is accepted and
				// leaves the item's length unset.
				String length = attributes.getNamedItem("length").getNodeValue().trim();
				String type = attributes.getNamedItem("type").getNodeValue();
				Node scaleNode = attributes.getNamedItem("scale");
				item.setName(name);
				if (scaleNode != null){
					String scale = scaleNode.getNodeValue().trim();
					// A blank scale, like a missing one, leaves the scale unset.
					if (scale.length() > 0){
						item.setScale(Integer.parseInt(scale));
					}
				}
				if (length.length() > 0){
					item.setLength(Integer.parseInt(length));
				}
				item.setType(FieldType.getEnum(type));
				// With groupname the item is stored under that group; without it, under its own
				// name in the common dictionary.
				if (groupName != null){
					dataDict.addItem(groupName, name, item);
					if (logger.isInfoEnabled()){
						logger.info("add dict item named " + name + " to dict named " + groupName);
					}
				}
				else{
					dataDict.addItem(name,item);
					if (logger.isInfoEnabled()){
						logger.info("add dict item named " + name + " to common dict.");
					}
				}
				if (logger.isInfoEnabled()){
					logger.info("add dict named " + name + " with groupname " + groupName + " finish.");
				}
			}
		}
	}
}
