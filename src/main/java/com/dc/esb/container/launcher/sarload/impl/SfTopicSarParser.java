/*
 * Loads store-and-forward topic resources and turns each one into a TopicBean. The beans go into
 * the topic maps held by the TopicManager singleton and are then merged into
 * topic/topicManager.xml under the install root. parse builds the beans; registerTopic fills the
 * maps and calls format2Doc, which merges the beans into the document read from disk. saveToFile
 * then writes that document back over the file. The three map fields come from TopicManager, so
 * entries put here land in the maps it hands out.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.storeForward.TopicManager;
import com.dc.esb.monitor.impls.beans.TopicBean;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.bean.Resources;
import com.dc.esb.project.bean.StoreForwardResource;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * @desc 存贮转发主题资源载入
 *
 */
public class SfTopicSarParser implements ISarParser {
	private static MyLog log = MyLogHelper.getFactory().getLog(SfTopicSarParser.class);

	/**
	 * Fetched once from the TopicManager singleton when the parser is constructed.
	 */
	private Map<String, String> sfServiceIdentifyMap = TopicManager.getInstance().getSfServiceIdentifyMap();
	private Map<String, String> storeForwardIdentifyMap = TopicManager.getInstance().getStoreForwardIdentifyMap();
	private Map<String, TopicBean> topicMap = TopicManager.getInstance().getTopicMap();
	/**
	 * Static, so it is resolved from the install root once, when the class loads.
	 */
	private static String topicPath = ESBConfig.getConfig().getInstallRoot() + File.separator + "topic";

	@Override
	public void parse(Resources resource, ProjectReader reader) {

		if (log.isDebugEnabled())
			log.debug("start load storeForwardTopic resources...");
		
		List<StoreForwardResource> sfResources = resource.getOpt().getStoreForwardResources();

		if (sfResources!=null && !sfResources.isEmpty()) {
			List<TopicBean> beanList = new ArrayList<>();
			for (StoreForwardResource topicResource : sfResources) {
				TopicBean topicBean = new TopicBean();
				String oeacId = null;
				// Both id setters get the same value: format2Doc reads the ID one and
				// registerTopic reads the id one. Null string fields become "".
				topicBean.setId(topicResource.getId() != null ? topicResource.getId() : "");
				topicBean.setID(topicResource.getId() != null ? topicResource.getId() : "");
				topicBean.setName(topicResource.getName() != null ? topicResource.getName() : "");
				topicBean.setService(topicResource.getInvoke() != null ? topicResource.getInvoke() : "");
				topicBean.setCallback(topicResource.getCallbackService() != null ? topicResource.getCallbackService() : "");
				String Subscriber = "";
				List<String> messageReciver = topicResource.getMessageReciver();
				if(messageReciver!=null && !messageReciver.isEmpty()) {
					// Receivers are joined with a trailing comma, which is cut off below:
					// ["A","B"] gives "A,B," and then "A,B". A null or empty list leaves "".
					for(String oe : messageReciver) {
						oeacId = oe;
						Subscriber += oeacId + ",";
					}
				}
				// The last comma is cut only when something is left after cutting. A single empty
				// receiver gives ",", and that is stored unchanged.
				if (Subscriber.length() > 0 && Subscriber.substring(0, Subscriber.length() - 1).length() > 0) {
					topicBean.setSubscriber(Subscriber.substring(0, Subscriber.length() - 1));
				} else {
					topicBean.setSubscriber(Subscriber);
				}
				String Publisher = "";
				List<String> messagePublicers = topicResource.getMessagePublicers();
				if(messagePublicers!=null) {
					for(String oe : messagePublicers) {
						oeacId = oe;
						Publisher += oeacId + ",";
					}
				}
				if(Publisher.length() > 0 && Publisher.substring(0, Publisher.length() - 1).length() > 0) {
					topicBean.setPublisher(Publisher.substring(0, Publisher.length() - 1));
				}else {
					topicBean.setPublisher(Publisher);
				}
				topicBean.setRetry(String.valueOf(topicResource.getRetryCount()) != null ? String.valueOf(topicResource.getRetryCount()) : "3");
				topicBean.setInterval(String.valueOf(topicResource.getInterval()) != null ? String.valueOf(topicResource.getInterval()) : "60");
				topicBean.setStatus(String.valueOf(topicResource.getTopicState()) != null ? String.valueOf(topicResource.getTopicState()) : "0");
				topicBean.setMaxlen(String.valueOf(topicResource.getMessageMaxLength()) != null ? String.valueOf(topicResource.getMessageMaxLength()) : "524288");
				// A true dynamic flag is stored as "0" and a false one as "1".
				topicBean.setDynamic(String.valueOf(topicResource.isDynamicFlag()).equals("true") ? "0" : "1");
				topicBean.setIdentifier(String.valueOf(topicResource.getIdentifier()) != null ? String.valueOf(topicResource.getIdentifier()) : "");
				beanList.add(topicBean);
			}
			registerTopic("update", beanList);
		}else{
			if (log.isDebugEnabled())
				log.debug("storeforwarad resources not found, load has skiped...");
		}
	}
	
	/**
	 * Each bean is keyed by its invoke service name in all three maps, so of two topics with the
	 * same service only the later one stays. The maps take the callback, the topic id and the bean
	 * itself. The XML is rebuilt and written even when the list is empty.
	 */
	private void registerTopic(String guidType, List<TopicBean> beanList) {
		if (log.isInfoEnabled()) {
			log.info("updating topic.");
		}
		
		if(beanList!=null&&!beanList.isEmpty()) {
			for (TopicBean topicBean : beanList) {
				sfServiceIdentifyMap.put(topicBean.getService(), topicBean.getCallback());
				storeForwardIdentifyMap.put(topicBean.getService(), topicBean.getId());
				topicMap.put(topicBean.getService(), topicBean);
				log.debug("Insert topic " + topicBean.getName() + " finish.");
			}
		}
		
		Document doc = format2Doc(beanList);
        saveToFile(doc);
	}
	
	/**
	 * Overwrites the whole file with the merged document, writing new lines and an empty indent
	 * string. An IOException while opening or writing is printed and not rethrown.
	 */
	public void saveToFile(Document doc) {
		File file = new File(topicPath + "/topicManager.xml");
		FileOutputStream fos = null;
		XMLWriter writer = null;
		try {
			fos = new FileOutputStream(file);
			writer = new XMLWriter(fos, new OutputFormat("", true));// 此方法可以优化xml文件的层次感
	        writer.write(doc);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Reads the existing XML, or starts a new storeforwardTopics root if the file is absent or
	 * unreadable, then replaces every entry whose id matches a bean and appends the bean. Entries
	 * with other ids are kept.
	 */
	private Document format2Doc(List<TopicBean> beanList) {
		// Creates the topic directory when it is absent, so the file below can be created or read.
		File pf = new File(topicPath);
		if(!pf.exists()) {
			pf.mkdirs();
		}
		File file = new File(topicPath + "/topicManager.xml");
		Document doc = null;
		SAXReader reader = new SAXReader();
		try {
			// Rejects DOCTYPE declarations in the file being read. If the reader does not support
			// this feature, the exception is printed and reading goes on without it.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Element roots = null;
		if(!file.exists()) {
			try {
				// Creates only an empty file here; content is written later by saveToFile. If
				// creation fails, the error is printed and a fresh document is still built.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			doc = DocumentHelper.createDocument();
			roots = doc.addElement("storeforwardTopics");
		}else {
			try {
				doc = reader.read(file);
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			// If reading fails, doc stays null and a new storeforwardTopics root is started.
			if (doc == null) {
				doc = DocumentHelper.createDocument();
				roots = doc.addElement("storeforwardTopics");
			} else {
				roots = doc.getRootElement();
			}
		}
		// Old entries with the bean's id are removed before the bean is appended, so an updated
		// topic moves to the end. For example, entries T1,T2 plus a bean for T1 give T2,T1.
		for (TopicBean topicBean : beanList) {
			List<Element> elements = roots.elements("storeforwardTopic");
			for (Element element : elements) {
				// 取出子节点id跟传入的id比对，若相等，则删除节点
				if(element.elementText("id").equals(topicBean.getID())) {
					roots.remove(element);
				}
			}
			Element root = roots.addElement("storeforwardTopic");
			root.addElement("id").addText(topicBean.getID());
			root.addElement("name").addText(topicBean.getName());
			root.addElement("interval").addText(topicBean.getInterval());
			root.addElement("invoke").addText(topicBean.getService());
			root.addElement("callbackService").addText(topicBean.getCallback());
			Element messagePublicer = root.addElement("messagePublicer");
			// Splitting on commas gives one child element per name. An empty publisher string ""
			// still splits into one item, so a single empty publicer element is written; receivers
			// behave the same way.
			String[] split = topicBean.getPublisher().split(",");
			for(int i = 0;i<split.length;i++) {
				messagePublicer.addElement("publicer").addText(split[i]);
			}
			Element messageReciver = root.addElement("messageReciver");
			String[] split2 = topicBean.getSubscriber().split(",");
			for(int i = 0;i<split2.length;i++) {
				messageReciver.addElement("reciver").addText(split2[i]);
			}
			root.addElement("retryType").addText(topicBean.getRedelivery());
			root.addElement("retryCount").addText(topicBean.getRetry());
			root.addElement("topicState").addText(topicBean.getStatus());
			root.addElement("messageMaxLength").addText(topicBean.getMaxlen());
			root.addElement("dynamicFlag").addText(topicBean.getDynamic());
			root.addElement("identifier").addText(topicBean.getIdentifier());
		}
		return doc;
	}
	
}
