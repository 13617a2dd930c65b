/*
 * Keeps one in-memory registry of store-and-forward topics and mirrors it in topicManager.xml
 * under the install root's topic folder. The private constructor loads that file with
 * loadFromLocal, which turns each storeforwardTopic element into a TopicBean and passes the list
 * to initTopic. initTopic fills three maps keyed by the invoked service: service to callback,
 * service to topic id, and service to bean. Changes arrive as XML strings that string2Bean parses.
 * updateTopic applies them to the maps and then rewrites the file through format2Doc and
 * saveToFile.
 */
package com.dc.esb.container.storeForward;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.TopicBean;
import com.renribex.impls.esb.ESBConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 负责管理主题信息；通过本地xml配置文件对主题进行管理。
 */
public class TopicManager {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(TopicManager.class);
	
	// 自身实例
	private static TopicManager topicManager;
	// 调用的服务与该服务的回调服务，例如String：policyCreateProject/callback 关系一一对应
	private Map<String, String> sfServiceIdentifyMap = new HashMap<String, String>();
	// 自动转发的调用服务与主题，例如String：policyCreateProject/主题ID 关系一一对应
	private Map<String, String> storeForwardIdentifyMap = new HashMap<String, String>();
	//主题map: key:主题服务名称；value主题bean。
	private Map<String, TopicBean> topicMap = new HashMap<String, TopicBean>();

	/**
	 * Computed once when the class loads; loadFromLocal, format2Doc and saveToFile all read and
	 * write under this folder.
	 */
	private static String topicPath = ESBConfig.getConfig().getInstallRoot() + File.separator + "topic";
	
	//按照注册的ID获取的主题bean对象
	public TopicBean getTopic(String topicID)
	{
		// topicMap is keyed by service, not id, so finding a topic by id needs a linear scan. The
		// match ignores case, and null is returned when nothing matches. topicID must be non-null,
		// because equalsIgnoreCase is called on it.
		Set<Entry<String, TopicBean>> set = topicMap.entrySet();
		for (Iterator<Entry<String, TopicBean>> iterator = set.iterator(); iterator.hasNext();) {
			Entry<String, TopicBean> entry = iterator.next();
			TopicBean bean = entry.getValue();
			String id = bean.getId();
			if(topicID.equalsIgnoreCase(id)){
				return bean;
			}
		}
		return null;
	}
	
	/**
	 * The first call builds the instance, and building it loads the topics from the local file.
	 */
	public static TopicManager getInstance(){
		if(topicManager == null){
			topicManager = new TopicManager();
		}
		return topicManager;
	}
	
	private TopicManager(){
		loadFromLocal();
	}
	
	/**
	 * 从本地xml读取主题信息.
	 */
	public void loadFromLocal()
	{
		File file = new File(topicPath);
		// The folder is created here so that a later saveToFile has a parent directory. A missing
		// file returns with the maps unchanged, so the registry starts empty.
		if (!file.exists()){
			file.mkdirs();
		}
		
		File pFile = new File(topicPath,"topicManager.xml");
		if (!pFile.exists()){
			return;
		}
		
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(pFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}//读取文件
		// The whole file is read into memory in 1024-byte chunks and then parsed from a string;
		// out.toString() decodes with the platform default charset.
		byte[] buff = new byte[1024];
		int len = -1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			while((len = in.read(buff))!=-1){
				out.write(buff, 0, len);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if(null != in){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Document dom = null;
		try {
			dom = DocumentHelper.parseText(out.toString());
		} catch (DocumentException e) {
			e.printStackTrace();
			// A file that fails to parse holds no topics, as a missing one.
			return;
		}
		Element roots = dom.getRootElement();
		// Only direct storeforwardTopic children of the root are read, and the root's own name is
		// not checked.
		List elements = roots.elements("storeforwardTopic");
		TopicBean topicBean = null;
		List<TopicBean> beanList = new ArrayList<TopicBean>();
		if(null != elements && !elements.isEmpty()){
			for(int j=0;j<elements.size();j++){
				topicBean = new TopicBean();
				Element root = (Element) elements.get(j);
				// Each of these children must be present. element() returns null for a missing
				// child, and getText is called on the result directly.
				topicBean.setId(root.element("id").getText());
				topicBean.setName(root.element("name").getText());
				topicBean.setService(root.element("invoke").getText());
				topicBean.setCallback(root.element("callbackService").getText());
				
				// reciver texts are joined with commas and the trailing comma is cut at 153. For
				// example, reciver A and B give "A,B," and then "A,B". With no reciver elements,
				// setSubscriber is never called.
				String subscriber = "";
				Element messageReciver = root.element("messageReciver");
				if(messageReciver!=null)
				{
					List<Element> list = messageReciver.elements("reciver");
					if(list != null&&list.size()>0)
					{
						Iterator<Element> it = list.iterator();
						while (it.hasNext()) {
							Element el = it.next();
							subscriber = subscriber + el.getTextTrim() + ",";
							
						}
					}
				}
				if(subscriber.length()>0)
				{
					topicBean.setSubscriber(subscriber.substring(0,subscriber.length()-1));	
				}
				topicBean.setRedelivery(root.element("retryType").getText());
				// Publishers are joined the same way as subscribers, so publicer X and Y become
				// "X,Y".
				String publisher = "";
				Element messagePublicer = root.element("messagePublicer");
				if(messagePublicer!=null)
				{
					List<Element> list = messagePublicer.elements("publicer");
					if(list != null&&list.size()>0)
					{
						Iterator<Element> it = list.iterator();
						while (it.hasNext()) {
							Element el = it.next();
							publisher = publisher + el.getTextTrim() + ",";
							
						}
					}
				}
				topicBean.setRetry(root.element("retryCount").getText());
				if(publisher.length()>0)
				{
					topicBean.setPublisher(publisher.substring(0,publisher.length()-1));	
				}
				topicBean.setInterval(root.element("interval").getText());
				topicBean.setStatus(root.element("topicState").getText());
				topicBean.setMaxlen(root.element("messageMaxLength").getText());
				topicBean.setDynamic(root.element("dynamicFlag").getText());
				topicBean.setIdentifier(root.element("identifier").getText());
				// isqueue is optional, and "1" is used when the element is absent.
				Element element = root.element("isqueue");
				if(element == null)
				{
					topicBean.setIsqueue("1" );
				}
				else
				{
					topicBean.setIsqueue(element.getText());
				}
				beanList.add(topicBean);
			}
		}
		// initTopic only adds entries and never clears the maps, so calling this again merges with
		// what is already cached.
		initTopic(beanList);
	}

	/** The topics as the console writes each (TopicBean.format2String), e.g. in its UPDATE_TOPIC. */
	public List<TopicBean> string2Bean(List<String> topicBeanList) {
		// Produces one bean per input string, in the same order. A string that fails to parse
		// still yields a bean.
		ArrayList<TopicBean> list = new ArrayList<TopicBean>();
		for (String xml : topicBeanList) {
			list.add(buildBean(xml));
		}
		return list;
	}
	
	/**
	 * 将一个xml格式的字符串解析成TopicBean.
	 * @param xmlstring xml格式的字符串.
	 * @return TopicBean.
	 */
	private TopicBean buildBean(String xmlstring){
		// These strings use different element names from the stored file: service rather than
		// invoke, callback rather than callbackService, and a single comma-joined subscriber and
		// publisher. backservice is read here although the file format never stores it. On a parse
		// error the error is logged, and the bean is returned with no fields set.
		TopicBean topicBean = new TopicBean();
		try {
			
			Document dom = DocumentHelper.parseText(xmlstring);
			Element root = dom.getRootElement();
			
			//读取注册主体的唯一标识。
			topicBean.setId(root.element("id").getText());
			topicBean.setName(root.element("name").getText());
			topicBean.setService(root.element("service").getText());
			topicBean.setCallback(root.element("callback").getText());
			topicBean.setSubscriber(root.element("subscriber").getText());
			topicBean.setRedelivery(root.element("redelivery").getText());
			topicBean.setRetry(root.element("retry").getText());
			topicBean.setPublisher(root.element("publisher").getText());
			topicBean.setInterval(root.element("interval").getText());
			topicBean.setStatus(root.element("status").getText());
			topicBean.setMaxlen(root.element("maxlen").getText());
			topicBean.setDynamic(root.element("dynamic").getText());
			topicBean.setIdentifier(root.element("identifier").getText());
			topicBean.setBackservice(root.element("backservice").getText());
			Element element = root.element("isqueue");
			if(element == null)
			{
				topicBean.setIsqueue("1" );
			}
			else
			{
				topicBean.setIsqueue(element.getText());
			}
			
		} catch (DocumentException e) {			
			if(log.isErrorEnabled()){
				log.error("主题消息解析错误！");
			}
		}
		return topicBean;
	}

	/**
	 * 将主题信息保存到本地。
	 * @param doc
	 */
	public void saveToFile(Document doc){
		
		// Overwrites the whole file with doc. OutputFormat("", true) writes newlines with no
		// indent. Write errors are printed, not thrown.
		File topicFile = new File(topicPath + "/topicManager.xml");
		FileOutputStream fos = null;
		XMLWriter writer = null;
		try {
			fos = new FileOutputStream(topicFile);
			writer = new XMLWriter(fos, new OutputFormat("", true));
			writer.write(doc);
			
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(null != fos){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(null != writer){
				try {
					writer.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * 更新主题.
	 * @param guidType
	 * @param beanList
	 */
	public void updateTopic(String guidType,List<TopicBean> beanList){
		
		if(log.isInfoEnabled()){
			log.info("updating topic.");
		}
		// guidType selects the action: insert, delete or update. For any other value the maps are
		// left alone, and action stays empty.
		String action = "";
		if("insert".equals(guidType)){
			if(beanList != null && !beanList.isEmpty()){
				for(TopicBean topicBean : beanList)
				{
					// All three maps are keyed by service. A second topic with the same service
					// replaces the first one's entries.
					sfServiceIdentifyMap.put(topicBean.getService(), topicBean.getCallback());
					storeForwardIdentifyMap.put(topicBean.getService(), topicBean.getId());
					topicMap.put(topicBean.getService(), topicBean);
					log.debug("Insert topic " + topicBean.getName() + " finish.");
				}
			}
			action = "insert";
		}else if("delete".equals(guidType))
		{
			for(int i=0;i<beanList.size();i++){
				TopicBean topicBean = beanList.get(i);
				sfServiceIdentifyMap.remove(topicBean.getService());
				storeForwardIdentifyMap.remove(topicBean.getService());
				topicMap.remove(topicBean.getService());
				log.debug("Delete topic " + topicBean.getName() + " finish.");
			}
			action = "delete";
		}else if("update".equals(guidType))
		{
			if(beanList != null && !beanList.isEmpty()){
				for(TopicBean topicBean : beanList)
				{
					/**
					 * 如果主题服务有变化，删除旧主题，插入新主题
					 */
					TopicBean oriTopic = getTopic(topicBean.getId());
					if(oriTopic != null){
						if(!topicBean.getService().equals(oriTopic.getService())){
							sfServiceIdentifyMap.remove(oriTopic.getService());
							storeForwardIdentifyMap.remove(oriTopic.getService());
							topicMap.remove(oriTopic.getService());
							
						}
					}
					sfServiceIdentifyMap.put(topicBean.getService(), topicBean.getCallback());
					storeForwardIdentifyMap.put(topicBean.getService(), topicBean.getId());
					topicMap.put(topicBean.getService(), topicBean);
					log.debug("Update topic " + topicBean.getName() + " finish.");
				}
			}
			action = "update";
		}
		// The file is not rebuilt from the maps. Only the beans in this call are merged into the
		// document already on disk.
		saveToFile(format2Doc(beanList,action));
	}
	/**
	 * List<TopicBean> -> Document.
	 * @param beanList
	 * @return Document.
	 */
	private Document format2Doc(List<TopicBean> beanList,String action)
	{
		// Builds the document that saveToFile writes. It starts from the current file, or a new
		// storeforwardTopics root, and then applies beanList to it.
		File pathFile = new File(topicPath);
		if(!pathFile.exists()){
			pathFile.mkdirs();
		}
		File topicFile = new File(topicPath + "/topicManager.xml");
		SAXReader reader = new SAXReader();
		Document doc = null;
		Element roots = null;
		if(!topicFile.exists())
		{
			try {
				// The empty file is created here, but its content comes from saveToFile writing
				// the returned document.
				topicFile.createNewFile();
			} catch (IOException e) { 
				e.printStackTrace();
			}
			doc = DocumentHelper.createDocument();
			roots = doc.addElement("storeforwardTopics");
		}else
		{
			try {
				// An existing file that cannot be parsed is started again from a new root.
				doc = reader.read(topicFile);
			} catch (DocumentException e1) {
				e1.printStackTrace();
				doc = DocumentHelper.createDocument();
				doc.addElement("storeforwardTopics");
			}
			roots = doc.getRootElement();
		}
		Element root = null;
		for(TopicBean topicBean : beanList)
		{
			// Any stored topic with the bean's id is removed first, so insert and update replace
			// entries instead of duplicating them. Delete ends after this removal through the
			// continue below.
			List<Element> elements = roots.elements("storeforwardTopic");
			for(Element element : elements)
			{
				if(element.elementText("id").equals(topicBean.getID()))
				{
					roots.remove(element);
				}
			}
			if(!action.equals("insert") && ! action.equals("update"))
			{
				continue;
			}
			root = roots.addElement("storeforwardTopic");
			
			root.addElement("id").addText(topicBean.getID());
			root.addElement("name").addText(topicBean.getName());
			root.addElement("interval").addText(topicBean.getInterval());
			root.addElement("invoke").addText(topicBean.getService());
			root.addElement("callbackService").addText(topicBean.getCallback());
			Element messagePublicer = root.addElement("messagePublicer");
			// This reverses the join done in loadFromLocal. "A,B" becomes two publicer elements.
			// getPublisher and getSubscriber must be non-null for split to be called.
			String[] split = topicBean.getPublisher().split(",");
			for(int i=0;i<split.length;i++)
			{
				messagePublicer.addElement("publicer").addText(split[i]);
			}
			Element messageReciver  = root.addElement("messageReciver");
			String[] split2 = topicBean.getSubscriber().split(",");
			for(int i=0;i<split2.length;i++)
			{
				messageReciver.addElement("reciver").addText(split2[i]);
			}
			root.addElement("retryType").addText(topicBean.getRedelivery());
			root.addElement("retryCount").addText(topicBean.getRetry());
			root.addElement("topicState").addText(topicBean.getStatus());
			root.addElement("messageMaxLength").addText(topicBean.getMaxlen());
			root.addElement("dynamicFlag").addText(topicBean.getDynamic());
			root.addElement("identifier").addText(topicBean.getIdentifier());//主题入参识别字段
			// isqueue is always written, so a reload reads the stored value instead of the "1"
			// default.
			root.addElement("isqueue").addText(topicBean.getIsqueue());
		}
		return doc;
	}
	
	/**
	 * 初始化缓存
	 * @param topicBeanList
	 */
	public void initTopic(List<TopicBean> topicBeanList){
		
		// Uses the same service keys as updateTopic. topicBeanList must be non-null.
		for(TopicBean topicBean : topicBeanList)
		{
			sfServiceIdentifyMap.put(topicBean.getService(), topicBean.getCallback());
			storeForwardIdentifyMap.put(topicBean.getService(), topicBean.getId());
			topicMap.put(topicBean.getService(), topicBean);
		}
	}

	/**
	 * getters and setters.
	 */
	public Map<String, String> getSfServiceIdentifyMap() {
		// Returns the map itself, so changes a caller makes act on the live registry.
		return sfServiceIdentifyMap;
	}

	public void setSfServiceIdentifyMap(Map<String, String> sfServiceIdentifyMap) {
		// Replaces the map, and later calls such as updateTopic and initTopic write into the map
		// passed here.
		this.sfServiceIdentifyMap = sfServiceIdentifyMap;
	}
	
	public Map<String, String> getStoreForwardIdentifyMap() {
		return storeForwardIdentifyMap;
	}

	public void setStoreForwardIdentifyMap(
			Map<String, String> storeForwardIdentifyMap) {
		this.storeForwardIdentifyMap = storeForwardIdentifyMap;
	}

	/**
	 * getTopic scans this same map when looking topics up by id.
	 */
	public Map<String, TopicBean> getTopicMap() {
		return topicMap;
	}

	public void setTopicMap(Map<String, TopicBean> topicMap) {
		this.topicMap = topicMap;
	}

}
