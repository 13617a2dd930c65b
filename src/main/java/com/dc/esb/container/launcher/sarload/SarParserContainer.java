/*
 * Keeps one shared registry of SAR parsers, keyed by resource type. The first call to getInstance
 * creates it, and the constructor reads launcher/sarParser/sarParse.properties under the install
 * root. Each property value is a class name that is instantiated through its no-arg constructor
 * and stored under the property key, and getParser simply looks up that key.
 */
package com.dc.esb.container.launcher.sarload;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * sar解析器容器
 */
public class SarParserContainer {
	
	private static SarParserContainer instance = null;

	//key为资源类型,如dbresource,hostResource,protocolDefine,识别规则等,value为ISarParse.imp
	private Map<String, ISarParser> parseMap = new HashMap<String, ISarParser>();

	/**
	 * The install root is read once, when the class is first loaded.
	 */
	private static final String rootPath=ESBConfig.getConfig().getInstallRoot();

	public static SarParserContainer getInstance() {
		if(instance == null){
			synchronized(SarParserContainer.class){
				if(instance == null){
					instance = new SarParserContainer();
				}
			}
		}
		return instance;
	}
	
	private SarParserContainer(){
		this.loadFromlocal();
	}
	
	
	/**
	 * 加载本地解析器
	 *
	 */
	private void loadFromlocal() {
		String filePath=rootPath+File.separatorChar+"launcher"+File.separatorChar+File.separatorChar+"sarParser";
		File fileDir=new File(filePath);
		// The directory is created when absent, but an absent properties file still leaves the map
		// empty, so every getParser call returns null.
		if(!fileDir.exists()){
			fileDir.mkdirs();
		}
		File sarParseFile=new File(fileDir,"sarParse.properties");
		if(sarParseFile.exists()){
			Properties prop =new Properties();
			try {
				// If loading fails, the error is printed and registration continues with whatever
				// entries were read.
				prop.load(new FileInputStream(sarParseFile));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Iterator it = prop.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, String> entry =(Map.Entry) it.next();
				// Blank values and classes that cannot be loaded, instantiated or cast to
				// ISarParser give null and are left out of the map.
				ISarParser parser =getInstance(entry.getValue());
				if(parser!=null)
					parseMap.put(entry.getKey(), parser);
			}
		}
	}
	
	public ISarParser getParser(String resourceType){
		return parseMap.get(resourceType);
	}
	
	private ISarParser getInstance(String impl){
		if(impl==null||impl.trim().length()==0){
			return null;
		}
		try {
			return (ISarParser)Class.forName(impl).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}
	
}
