/*
 * Maintains the shared data dictionary for the channel configuration, and its public transform
 * delegates entirely to FullDataDictionaryLoader. loadFromAppConf takes a separate path:
 * parseMetadata fills metaDatas from <install root>/metadata/metadata.xml, and parseDict fills
 * fields from <root>/shared/dict.xml. It then appends field elements for the missing names, and
 * writeToDictFile serialises the document back over the same file. Both maps live on the singleton
 * and keep their entries between calls.
 */
package com.dc.esb.container.transform;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DictConfigTransformer {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			DictConfigTransformer.class);

	/**
	 * Replaced by setChannelPath; loadFromAppConf builds the shared directory under it.
	 */
	private String channel_packrule_file_dir = System.getenv("user.dir");

	/**
	 * Existing dictionary entries keyed by their name attribute, filled by parseDict.
	 */
	private Map<String, Node> fields = new HashMap<String, Node>();

	/**
	 * Metadata elements keyed by tag name, filled by parseMetadata; a later element with the same
	 * tag replaces an earlier one.
	 */
	private Map<String, Node> metaDatas = new HashMap<String, Node>();

	private static DictConfigTransformer transformer = null;

	private DictConfigTransformer() {
	}

	
	/**
	 * Creates the single instance on first use under the class lock; later calls share it and its
	 * two maps.
	 */
	public static DictConfigTransformer getInstance() {
		if (transformer == null) {
			synchronized (DictConfigTransformer.class) {
				if (transformer == null) {
					transformer = new DictConfigTransformer();
				}
			}
		}
		return transformer;
	}

	public void setChannelPath(String channelRoot) {
		this.channel_packrule_file_dir = channelRoot;
	}

	public boolean transform() throws SAXException, IOException,
			ParserConfigurationException, TransformerFactoryConfigurationError,
			TransformerException {
		FullDataDictionaryLoader loader = FullDataDictionaryLoader.getInstance();
		loader.load();

		return true;
	}

	/**
	 * 将metadata.xml中存在而shared/dict.xml中缺少的字段补充到dict.xml中
	 */
	private boolean loadFromAppConf() throws SAXException, IOException, ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException {

		if (log.isDebugEnabled()) {
			log
					.debug("begin to transform config from  metadata to channel convert component.");
		}

		// Metadata is read before the dictionary; if metadata.xml is absent the map stays as it
		// was, so nothing new is added.
		this.parseMetadata();

		File parentDir = new File(channel_packrule_file_dir + File.separator
				+ "shared");
		if (!parentDir.exists()) {
			if (log.isDebugEnabled()) {
				log.debug("Directory " + parentDir
						+ " does not exist, begining to create it");
			}
			parentDir.mkdirs();
			if (log.isDebugEnabled()) {
				log.debug("Create directory " + parentDir + " finish.");
			}
		}

		File dict = new File(parentDir, "dict.xml");
		Document dictDoc = null;
		Element dictRoot = null;
		// An unreadable dictionary, including one whose element lacks a name attribute, is deleted
		// so the next step rebuilds it empty; entries already put into fields before the failure
		// remain there.
		if (dict.exists()) {
			try {
				dictDoc = this.parseDict(new FileInputStream(dict));
				dictRoot = dictDoc.getDocumentElement();

			} catch (Exception e) {
				dict.delete();
			}
		}
		
		if(!dict.exists()){
			dict.createNewFile();
			dictDoc =DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			dictRoot = dictDoc.createElement("data-dict");
			dictDoc.setXmlVersion("1.0");
			dictDoc.appendChild(dictRoot);
			
			// Whitespace text nodes after the root's start and after each added field keep the
			// written file line-broken.
			dictRoot.appendChild(dictDoc.createTextNode("\n  "));
		}
		
		Set<Map.Entry<String, Node>> entrySet = this.metaDatas.entrySet();
		for(Map.Entry<String, Node> entry:entrySet){
			String medataName = entry.getKey();
			Node meataNode = entry.getValue();
			// Only names absent from the dictionary are added; existing entries are left untouched
			// even if their metadata has changed.
			if(!this.fields.containsKey(medataName)){
				//不在数据字典中
				Element fieldNode = dictDoc.createElement("field");
					Attr nameattr = dictDoc.createAttribute("name");
					nameattr.setNodeValue(medataName);
					fieldNode.setAttributeNode(nameattr);
					NamedNodeMap attributes = meataNode.getAttributes();
					for(int j =0;j<attributes.getLength(); j++){
						Node attrNode = attributes.item(j);
						String attrName = attrNode.getNodeName();
						String attrValue = attrNode.getNodeValue();
						// Copies type, length and desc, renaming desc to cname; for example a
						// metadata element amt with type double and desc Amount becomes a field
						// with name amt, type double and cname Amount.
						if(attrName.equalsIgnoreCase("type")
								||attrName.equalsIgnoreCase("length")
								||attrName.equalsIgnoreCase("desc")){
							attrName = attrName.equalsIgnoreCase("desc")?"cname":attrName;
							Attr attr = dictDoc.createAttribute(attrName);
							attr.setNodeValue(attrValue);
							fieldNode.setAttributeNode(attr);							
						}						
					}
					dictRoot.appendChild(fieldNode);
					dictRoot.appendChild(dictDoc.createTextNode("\n   "));
			}
		}
		
		this.writeToDictFile(dictDoc, dict);
		
		return true;
	}
	
	
	


	private void writeToDictFile(Document dictDoc, File dict)
			throws TransformerFactoryConfigurationError, TransformerException {
		// 获得Transformer实例
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The output encoding follows the encoding declared by the dictionary document.
		transformer.setOutputProperty("encoding", dictDoc.getXmlEncoding());
		Source docSourct = new DOMSource(dictDoc);
		Result fileResult = new StreamResult(dict);
		transformer.transform(docSourct,fileResult);
		
	}

	/**
	 * Records each element child of the root under its name attribute; the stream is closed
	 * whether or not parsing succeeds.
	 */
	private Document parseDict(InputStream in) throws SAXException, IOException, ParserConfigurationException {
		
		try {
			 Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			 Element root = doc.getDocumentElement();
			 NodeList children = root.getChildNodes();
			 for(int i =0;i<children.getLength();i++){
				 Node child = children.item(i);
				 if(child.getNodeType() ==Node.ELEMENT_NODE){
					 this.fields.put(child.getAttributes().getNamedItem("name").getNodeValue(), child);
				 }
			 }
			 return doc;
		}finally{
			in.close();
		}
	}

	/**
	 * Reads the metadata file under the install root from ESBConfig rather than under the channel
	 * path, and records every element child of its root.
	 */
	private void parseMetadata() throws SAXException, IOException, ParserConfigurationException {
		File metadataParentPath = new File(ESBConfig.getConfig().getInstallRoot()+File.separator+"metadata");
		File metadataFile = new File(metadataParentPath,"metadata.xml");
		if(!metadataFile.exists()){
			return;
		}
		InputStream in = new FileInputStream(metadataFile);
		try {
			 Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			 Element root = doc.getDocumentElement();
			 NodeList children = root.getChildNodes();
			 for(int i =0;i<children.getLength();i++){
				 Node child = children.item(i);
				 if(child.getNodeType() ==Node.ELEMENT_NODE){
					 this.metaDatas.put(child.getNodeName(), child);
				 }
			 }
		}finally{
			in.close();
		}
	}
}
