/*
 * Keeps journal classification rules in memory, each keyed by a rule id and mapping a message type
 * to its prop names, alongside a map from flow id to rule id. When the class is initialised, the
 * singleton parses every .xml file in one of two directories through add. add stores the rule and
 * writes its XML into the autobak directory. getClassify resolves a flow through both maps. remove
 * and clear drop rules and backup files, while updtateMap and deleteMap change only the flow
 * mapping.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.handler.FileUtil;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class JournalClassifyFlowConfig {

	protected static final MyLog log = MyLogHelper.getFactory().getLog(
			JournalClassifyFlowConfig.class);


	/**
	 * A plain HashMap changed only through updtateMap and deleteMap. Nothing here saves it, so it
	 * starts empty on each load.
	 */
	private static Map<String,String> flowVJournalMap = new HashMap<String,String>();
	
	//配置信息的缓存目录
	private static String adaptorFlowXMLAutobak = ESBConfig.getConfig()
			.getInstallRoot()
			+ File.separator + "journalClassify" + File.separator
			+ "autobak";

	private static String path = ESBConfig.getConfig().getInstallRoot()
			+ File.separator + "journalClassify";

	private static ConcurrentHashMap<String, HashMap<String, List<String>>> classify = new ConcurrentHashMap<String, HashMap<String, List<String>>>();
	
	/**
	 * Declared after the other static fields, so they are already set when the constructor runs
	 * loadFromLocal. Placed above them, loading would meet null maps and paths.
	 */
	private static JournalClassifyFlowConfig instance = new JournalClassifyFlowConfig();

	public static JournalClassifyFlowConfig getInstance() {
		return instance;
	}

	private JournalClassifyFlowConfig() {
		// 从文件中加载
		loadFromLocal();
	}
	
	/**
	 * Returns null for a null flow, a flow with no rule id, or a rule id with no loaded rule.
	 * Otherwise it returns the cached map itself, so a caller's changes alter the stored rule.
	 */
	public Map<String,List<String>> getClassify(String flowName){
		if(flowName == null){
			return null;
		}
		String ruleId=JournalClassifyFlowConfig.flowVJournalMap.get(flowName);
		if(ruleId == null){
			return null;
		}
		return classify.get(ruleId);
	}

	// 添加新的分类规则
	public void add(String body, String ruleId) {

		SAXReader reader = new SAXReader();
		// A failure to switch off a feature is only logged, and parsing still goes ahead.
		try {
			// 不解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			log.error(e.getMessage(), e);
		}
		Document doc = null;
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					body.getBytes("utf-8"));
			doc = reader.read(inputStream);
			// For <journalClassify><Message type="req"><prop name="a"/><prop
			// name="b"/></Message></journalClassify> this yields {req=[a, b]}, with names trimmed.
			List message = doc.selectNodes("journalClassify/Message");
			HashMap<String,List<String>> journalRule=new HashMap<String,List<String>>();
			for (Object obj : message) {
				Node node = (Node) obj;
				// A Message without a type, or a prop without a name, gives a null node and a
				// NullPointerException that neither catch handles, so the exception leaves add.
				String type = node.selectSingleNode("@type").getText().trim();
				List pro = node.selectNodes("prop");
				List<String> list=new ArrayList<String>();
				for (Object ob : pro) {
					Node nod = (Node) ob;
					String name = nod.selectSingleNode("@name").getText().trim();
					list.add(name);
				}
				// A repeated type keeps only its last list, and the whole rule replaces any
				// earlier one with the same id.
				journalRule.put(type, list);
			}
			classify.put(ruleId, journalRule);
			if (log.isInfoEnabled())
				log.info("注册新的流水信息分类 :flowName：" + ruleId + " = " + classify.toString());
			// Runs on every add, including during loading, so rules read from the journalClassify
			// directory are copied into autobak.
			saveToFile(doc, ruleId);
		} catch (DocumentException e1) {
			log.error(e1.getMessage(), e1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// 删除已经存在的分类规则
	public void remove(String ruleID) {
		// 删除map中对应的配置信息
		if(classify.containsKey(ruleID)){
			// flowVJournalMap is left untouched, so flows still mapped to this id get null from
			// getClassify afterwards.
			classify.remove(ruleID);
			// 删除adaptorFlowXMLAutobak中对应的配置信息
			String path = JournalClassifyFlowConfig.adaptorFlowXMLAutobak;
			File file = new File(path, ruleID + ".xml");
			file.delete();
		}
	}

	// 从配置文件中加载配置信息的初始化
	private void loadFromLocal() {
		File pathFile = null;
		String esb_management = ESBConfig.getConfig().getProperty(
				"esb.management");
		// Any value other than "true" or "false", including a missing property, leaves pathFile
		// null, and then nothing is loaded.
		if (esb_management != null
				&& esb_management.equalsIgnoreCase("true")) {
			// "true" reads the journalClassify directory itself, and "false" reads its autobak
			// subdirectory.
			pathFile = new File(path);
		} else if (esb_management != null
				&& esb_management.equalsIgnoreCase("false")) {
			pathFile = new File(adaptorFlowXMLAutobak);
		}
		if (pathFile == null) {
			return;
		}
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}

		File[] list = pathFile.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});
		if (list == null)
			return;
		for (int i = 0; i < list.length; i++) {
			File file = list[i];
			// The rule id is the file name up to its first dot, so r1.v2.xml loads as rule r1.
			int len = file.getName().indexOf(".");
			String ruleId = file.getName().substring(0, len);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				int b;
				// A read error is only printed, and whatever bytes were read are still passed to
				// add.
				while ((b = in.read(buffer)) != -1) {
					outputStream.write(buffer, 0, b);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// 缓存文件到查询分类
			add(new String(outputStream.toByteArray()), ruleId);
		}
	}

	public void saveToFile(Node calssify, String flowName) {
		// Writes the XML over any existing file named after the rule id, encoding it with the
		// platform default charset.
		String content = calssify.asXML();
		String path = JournalClassifyFlowConfig.adaptorFlowXMLAutobak;
		File pathFile = new File(path);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}
		File file = new File(path + File.separator, flowName + ".xml");
		FileOutputStream outputStream = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			outputStream = new FileOutputStream(file);
			outputStream.write(content.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtil.close(outputStream);
		}
	}

	public void clear() {
		if (classify != null) {
			classify.clear();
		}
		String path = JournalClassifyFlowConfig.adaptorFlowXMLAutobak;
		File dir = new File(path);
		// Deletes each entry and then the directory, which File.delete removes only when it is
		// empty. flowVJournalMap is not touched.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
			dir.delete();
		}
	}
	/**
	 * 修改flow-规则对应缓存变量
	 * @param flowID
	 * @param ruleID
	 */
	public void updtateMap(String flowID,String ruleID){
		// Overwrites any earlier rule for the flow without checking that the rule is loaded.
		JournalClassifyFlowConfig.flowVJournalMap.put(flowID, ruleID);
	}
	
	public void deleteMap(String flowID){
		JournalClassifyFlowConfig.flowVJournalMap.remove(flowID);
	}
}
