/*
 * Loads the dual-async node's extended property definitions from
 * conf/dualasyn/dualasyn_extend_properties.xml under the ESB install root and caches the parsed
 * property elements in a static list. getDefaultAyalAsynNodeParams turns each element into a new
 * ParamInfo that carries the element's default value.
 */
package com.dc.esb.monitor.view.dualAsyn.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.dualAsyn.util.beans.ParamInfo;
import com.dc.esb.monitor.view.dualAsyn.util.mbeans.RouteMngBean;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DualAsynNodePropertiesTemple {
	public static final MyLog log = MyLogHelper.getFactory().getLog(RouteMngBean.class);
    public static List config = null;
    public static List getDualAsynNodeProperties(){
    	// The file is loaded only while config is null; if reading or parsing fails, the empty
    	// list stays cached and the file is not read again.
    	if(config ==null ){
        	config = new ArrayList();
        	String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "conf" + 
			            	File.separator + "dualasyn" +
			            	File.separator + "dualasyn_extend_properties.xml"; 
        	FileInputStream fis = null;
			try{
				fis = new FileInputStream(path);
				SAXReader reader = new SAXReader();
				// 不解析外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = reader.read(fis);
				// Only the direct property children of the root element are selected.
				config = doc.getRootElement().selectNodes("property");
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(fis!=null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
		return config;
    }
    
    public static List<ParamInfo> getDefaultAyalAsynNodeParams(){
    	List<ParamInfo> rs = new ArrayList<ParamInfo>();
    	List<Element> conf = getDualAsynNodeProperties();
    	for(Element element:conf){
    		ParamInfo param = new ParamInfo();
    		param.setParamName(element.attributeValue("name"));
    		param.setParamValue(element.attributeValue("defaultValue"));
    		param.setParamType(element.attributeValue("type"));
    		param.setDescription(element.attributeValue("description"));
    		// Each call gives every param a fresh random ID and marks it new, so repeated calls
    		// produce distinct objects for the same definitions. The isStatic attribute feeds
    		// requiredParam, and a missing attribute yields null.
    		param.setID(UUID.randomUUID().toString());
    		param.setNewguy(true);
    		param.setRequiredParam(element.attributeValue("isStatic"));
    		rs.add(param);
    	}
    	return rs;
    }
}
