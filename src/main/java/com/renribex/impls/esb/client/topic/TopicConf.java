/*
 * Loads topic addresses from mxsd_client_topic.xml in the conf folder under the install root. They
 * go into two maps keyed by service name: inbox elements for subscribing and outbox elements for
 * publishing. getInstance creates and loads the single instance once, and reset reloads that same
 * instance. Each load parses into new maps and replaces the static fields only after parsing
 * finishes. fileBeModified compares the file's current last-modified time with the time recorded
 * at load.
 */
package com.renribex.impls.esb.client.topic;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * 类名称：        TopicConf
 * 类描述：        消息属性配置 (topic 地址 及 订阅和发布)
 */

public class TopicConf{

	/** in 及 out 查询 关键字 */
	private static final String CLIENT_INBOX = "inbox";
	private static final String CLIENT_OUTBOX = "outbox";

	/** 实例 */
	private static volatile TopicConf topicConf = null;

	/** 配置文件对象 */
	private File fCfg;

	/** 用来记录文件修改 */
	private long lastModified = 0;

	/**  订阅 topic 配置地址*/
	private static Map<String,List<TopicAddress>> inTopics = new ConcurrentHashMap<String,List<TopicAddress>>();

	/**  发布 topic 配置地址*/
	private static   Map<String,List<TopicAddress>> outTopics = new ConcurrentHashMap<String,List<TopicAddress>>();

	/** 私有单例模式 */
	private TopicConf(){
		// Only locates the file; reload reads it.
		String instroot = ESBConfig.getConfig().getInstallRoot();
		 fCfg = new File(instroot+File.separator+"conf", "mxsd_client_topic.xml");
	}
	
	/** 创建 TopicConf对象 */
	public static TopicConf getInstance()
			throws SAXException, IOException,ParserConfigurationException{
		
		if (topicConf == null) {
			synchronized (TopicConf.class) {
				if (topicConf == null) {
					TopicConf conf = new TopicConf();
					// Loaded before it is assigned to the volatile field, so a caller who finds
					// topicConf non-null gets a loaded instance.
					conf.reload();
					topicConf = conf;
				}
			}
		}
		return topicConf;
	}
	
	/** 私有初始化配置 */
	private void reload() throws SAXException, IOException, ParserConfigurationException {
		String instroot = ESBConfig.getConfig().getInstallRoot();
		 fCfg = new File(instroot+File.separator+"conf", "mxsd_client_topic.xml");
		// Recorded at load, so fileBeModified stays false until the file's time changes again.
		lastModified = fCfg.lastModified();
		InputStream in = null;
		try {
			in = new FileInputStream(fCfg);
			loadTopicAddress(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
	/** 配置更新  重新初始化 */
	public static TopicConf reset()
			throws SAXException, IOException,ParserConfigurationException{
		// getInstance must have run first; before that, topicConf is null.
		topicConf.reload();
		return topicConf;
	}

	/** 读取 topic 配置文件  */
	private void loadTopicAddress(InputStream conf) throws SAXException,
			IOException, ParserConfigurationException {

		Map<String, List<TopicAddress>> inTopicsTemp = new ConcurrentHashMap<String, List<TopicAddress>>();
		Map<String, List<TopicAddress>> outTopicsTemp = new ConcurrentHashMap<String, List<TopicAddress>>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 不解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Element element = builder.parse(conf).getDocumentElement();

		NodeList nlist = element.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			Node item = nlist.item(i);
			// Only direct children of the root element count. A child named inbox or outbox, in
			// any case, becomes one address; other elements are ignored.
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				TopicAddress in = null ;
				TopicAddress out = null;
				//适用于 inbox-coufig 消息的接受 
				if (CLIENT_INBOX.equalsIgnoreCase(item.getNodeName())) {
					in = readAddress(item);
					String serviceName = in.getServiceName();
					// Addresses without a service name are dropped. Addresses sharing a name are
					// collected in file order; for example, two inbox elements for service A give
					// a list of two.
					if (serviceName != null) {
						List<TopicAddress> inList = inTopicsTemp.get(serviceName);
						if(inList == null){
							inList = new LinkedList<TopicAddress>();
						}
						inList.add(in);
						inTopicsTemp.put(serviceName, inList);
					}
					//适用于 outbox-coufig 消息的发布
				} else if (CLIENT_OUTBOX.equalsIgnoreCase(item.getNodeName())) {
					out = readAddress(item);
					String serviceName = out.getServiceName();
					if (serviceName != null) {
						List<TopicAddress> outList = outTopicsTemp.get(serviceName);
						if(outList == null){
							outList = new LinkedList<TopicAddress>();
							
						}
						outList.add(out);
						outTopicsTemp.put(serviceName,outList);
					}
				}
			}
		}
		inTopics = inTopicsTemp;
		outTopics = outTopicsTemp;
	}
	

	/** 读取topic内部配置属性  */
	private final TopicAddress readAddress(Node item) {
		
		// Each child element becomes a property named by its tag, with its text as the value; if a
		// tag repeats, the last value is kept.
		NodeList propList = item.getChildNodes();
		Properties addPro = new Properties();
		for (int j = 0; j < propList.getLength(); j++) {
			Node itemProp = propList.item(j);
			if (itemProp.getNodeType() == Node.ELEMENT_NODE) {
				addPro.setProperty(itemProp.getNodeName(), itemProp.getTextContent());
			}
		}
		return new TopicAddress(addPro);	
	}
		
	/** 从配置文件中得到相应订阅配置 */
	public  List<TopicAddress> getInTopic(String serviceName){
		return inTopics.get(serviceName);
	}
	public  List<TopicAddress> getOutTopic(String serviceName){
		return outTopics.get(serviceName);
	}
	/** 判断配置文件是否修改 */
	public boolean fileBeModified() {
		// Any difference counts, including an earlier time or the 0 that File.lastModified returns
		// for a missing file. The new time is stored, so each change is reported once.
		long time = fCfg.lastModified();
		if (this.lastModified != time) {
			this.lastModified = time;
			return true;
		}
		return false;
	}
	
	/** 获得inTopics */
	public Map<String, List<TopicAddress>> getInTopics() {
		// Returns the current map object. reload replaces the field rather than changing this map,
		// so a map the caller already holds keeps the old addresses.
		return inTopics;
	}
	/** 获得outTopics */
	public Map<String, List<TopicAddress>> getOutTopics() {
		return outTopics;
	}
	}
