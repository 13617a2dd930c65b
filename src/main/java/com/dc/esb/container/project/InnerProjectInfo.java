/*
 * Keeps a static cache of the resources each project occupies and fills it from deployment XML
 * files. The cache starts with an inner project that holds the public-service channel, two default
 * adapter flows and two memory protocol servers. load(file) parses into a new map only. load(file,
 * projectName) merges the parsed resources into that project's INFO entry, creating the entry if
 * needed, and returns the whole cache.
 */
package com.dc.esb.container.project;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Description: 内置工程信息及其所占有的资源；加载部署文件
 */
public class InnerProjectInfo {
	private final static MyLog log=MyLogHelper.getFactory().getLog(InnerProjectInfo.class);
	private InnerProjectInfo(){
		//工具类不允许用户实例化
	};
	
	/**
	 * 默认管理工程的信息
	 */
	public static Map<String,Map<String,List<String>>> INFO=new HashMap<String, Map<String,List<String>>>();
	
	static {
		HashMap<String,List<String>> hashMap=new HashMap<String,List<String>>();
		ArrayList<String> channlelist=new ArrayList<String>();
		channlelist.add("Channel_PublicService");
		hashMap.put("channel", channlelist);
		
		// The adapterFlow and protocol.server lists put into hashMap afterwards still appear under
		// inner, because INFO holds this same map object.
		INFO.put("inner", hashMap);
		
		ArrayList<String> adapterFlow=new ArrayList<String>();
		adapterFlow.add("default_protocolAdapter_req_in");
		adapterFlow.add("default_protocolAdapter_res_in");
		hashMap.put("adapterFlow", adapterFlow);
		
		ArrayList<String> protocol=new ArrayList<String>();
		protocol.add("Memory_PublicService_req");
		protocol.add("Memory_PublicService_res");
		hashMap.put("protocol.server", protocol);
	}
	
	/**
	 * 仅仅只解析 部署文件，返回一个Map
	 * @param file
	 * @return
	 */
	public static Map<String,List<String>> load(File file){
		Map<String,List<String>> projectMap=new HashMap<String,List<String>>();
		return parseDeployInfo(file, projectMap);
	}
	
	/**
	 * 解析部署文件，并把解析内容，加入到指定的projectName部分
	 * @param file
	 * @param projectName
	 * @return
	 */
	public static Map<String,Map<String,List<String>>> load(File file,String projectName){
		Map<String,List<String>> projectMap=INFO.get(projectName);
		if(projectMap==null){
			//新的工程资源占有信息，添加到缓存中
			projectMap=new HashMap<String,List<String>>();
			// A repeated project name reuses the stored map, so a second file appends to the
			// existing lists. Loading the same file twice lists each item twice.
			INFO.put(projectName, projectMap);
		}
		 parseDeployInfo(file,projectMap);
		//新工程占有信息，已经加入到projectMap，最后把整个缓存返回
		 return INFO;
	}

	private static Map<String, List<String>> parseDeployInfo(File file,
			Map<String, List<String>> projectMap) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			Document doc = DocumentHelper.createDocument();
			SAXReader reader = new SAXReader();
			// External entities and external DTDs are switched off, so only the given file is
			// read.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = reader.read(in);
			Element root = doc.getRootElement();
			// Expected shape is a root element with obj children, each holding objType text and an
			// items element with item children. An obj missing either of these throws and ends
			// parsing.
			List<Element> elements=root.elements("obj");
			for(Element ele:elements){
				String type=ele.element("objType").getText();
				if(type.equals("metadatadict")||type.equals("mdt")||type.equals("mdt.out")||type.equals("mdt.in")
						||type.equals("service.definition")){
					// These five object types get no entry in the map.
					continue;
				}
				List<String> resList=projectMap.get(type);
				if(resList==null){
					//新的资源类型
					resList=new ArrayList<String>();
					projectMap.put(type, resList);
				}
				List<Element> items=ele.element("items").elements("item");
				for(int i=0;i<items.size();i++){
					Element item=items.get(i);
					// A .pt or .xml suffix is cut off, so Channel_A.xml becomes Channel_A and
					// Flow_B.pt becomes Flow_B; other names are kept whole.
					if(item.getText().endsWith(".pt")){
						resList.add(item.getText().substring(0, item.getText().length()-3));
					}else if(item.getText().endsWith(".xml")){
						resList.add(item.getText().substring(0,item.getText().length()-4));
					}else{
						resList.add(item.getText());
					}
				}
			}
		} catch (Exception e) {
			// The failure is printed and the map is returned with whatever was added before it.
			// For load(file, projectName), that partial content is already in INFO.
			e.printStackTrace();
		}finally{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return projectMap;
	}
	
	/**
	 * Sample run: merges one deployment file into an AdminProject_GCP entry and prints the cache.
	 */
	public static void main(String[] args) {
		new InnerProjectInfo();
		
		Map<String, Map<String, List<String>>> load = load(new File("F:\\deploy_info.xml"),"AdminProject_GCP");
		System.out.println(load);
	}

}
