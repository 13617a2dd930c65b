/*
 * Keeps an in-memory list of log location names loaded from loglocation.xml under the "conf"
 * directory of the install path given by the com.dc.install_path system property. A lazily created
 * singleton loads the file once in its constructor; reLoad rebuilds the list from disk, and
 * updateLocation rewrites the file's location elements and then the cached list. The list returned
 * by getLocationList is the live cached list, so it reflects later reloads and updates.
 */
package com.dc.esb.monitor.view.logManager.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class LogSystemLocationConfig {
	private static final MyLog log=MyLogHelper.getFactory().getLog(LogSystemLocationConfig.class);
	private static final String configFile = File.separator+"Config"+File.separator+"console_conf"
    +File.separator+"conf"+File.separator+"loglocation.xml";
	/**
	 * Read when the singleton is built, so the property must be set before the first getInstance
	 * call; if it is unset, concatenation yields a path starting with "null".
	 */
	private String instroot = System.getProperty("com.dc.install_path");
	private static final String fileName="loglocation.xml";
	private static LogSystemLocationConfig config = null;
	private List<String> locationList = new ArrayList<String>();
	
	private LogSystemLocationConfig(){
		initLoad();
	}
	
	/**
	 * Synchronized so concurrent first calls cannot build and load two instances.
	 */
	public synchronized static LogSystemLocationConfig getInstance(){
		if(config == null){
			config = new LogSystemLocationConfig();
		}
		return config;
	}
	
	public List<String> getLocationList() {
		return locationList;
	}

	/**
	 * Adds the name attribute of each direct "location" child of the root, in document order;
	 * elements without a name are skipped. A missing or unparsable file is only logged and leaves
	 * the list as it was.
	 */
	private void initLoad(){
		String path = instroot+File.separator+fileName;
		SAXReader reader = new SAXReader();
		Element root =null;
		Document doc = null;
		String xpath = "";
		List <Element> childList = null;
		try{
			doc = reader.read(new FileReader(new File(instroot+File.separator+"conf",fileName)));
			root = doc.getRootElement();
			xpath = "location";
			childList = root.selectNodes(xpath);
			if(!childList.isEmpty()){
			for(Element ele : childList){
				if(ele!=null&&ele.attribute("name")!=null){
					String location=ele.attribute("name").getValue();
					locationList.add(location);
				}
				}
			}
		}catch (FileNotFoundException e1) {
             if(log.isErrorEnabled())
                 log.error("未找到初始化文件！" + e1);
        } catch (DocumentException e1) {
        	if(log.isErrorEnabled())
        		log.error("解析文件失败！" + e1);
        }
	}
	
	/**
	 * Clears first, so if the file cannot be read the list ends up empty rather than stale.
	 */
	public void reLoad(){
		locationList.clear();
		initLoad();
	}
	
	public int getLocationCount(){
		return locationList.size();
	}
	
	@SuppressWarnings("unchecked")
	public boolean updateLocation(List<String> values){
		OutputFormat format = OutputFormat.createPrettyPrint();
	        format.setEncoding("utf-8");
	        SAXReader reader = new SAXReader();
	        XMLWriter writer = null;
        Document doc;
        Element root = null;
        Element element = null;
        List<Element> childList = null;
		try {
			doc = reader.read(new FileReader(new File(instroot+File.separator+"conf",fileName)));
			root = doc.getRootElement();
			childList = root.selectNodes("location");
			for (Element element2 : childList) {
				root.remove(element2);
			}
			for(String value:values){
				element=root.addElement("location");
				element.addAttribute("name", value);
			}
			writer = new XMLWriter(new FileOutputStream(new File(instroot+File.separator+"conf",fileName)), format);
			writer.write(doc);
			writer.close();
		}catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("添加节点失败！"+e);
			}
			return false;
		}
		locationList.clear();
		locationList.addAll(values);
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public static void main(String[] args) {
	    System.setProperty("com.dc.install_path", "D:\\1030\\SmartESB\\configs\\console_conf");
		List<String> list = LogSystemLocationConfig.getInstance().getLocationList();
		for (String location : list) {
			System.out.println(location);
		}
		List lists = new ArrayList();
		lists.add("1");
		lists.add("2");
		lists.add("3");
		LogSystemLocationConfig.getInstance().updateLocation(lists);
		List<String> list2 = LogSystemLocationConfig.getInstance().getLocationList();
		for (String location : list2) {
			System.out.println(location);
		}
	}
}
