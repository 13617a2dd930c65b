/*
 * Converts between a map of component names to component types and a CompositeData that holds a
 * "components" array with one struct per component, for uninstall requests. pack writes compname
 * and comptype into each struct, and adds instanllerType for proxy components by looking it up
 * through ProxyServiceSvc; unpack reads the structs back into a map. The round trip is not
 * symmetric: for a proxy entry, unpack's value becomes "type,installer" rather than the bare type.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.service.ProxyServiceSvc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UninstallUtil {
	
	/**
	 * <p>
	 * pack方法用于打包卸载组件信息<br>
	 * 
	 * @param components<br>
	   map key 组件名称
	   map value 组件类型
	 * 			不能为空或空集合,否则返回空CompositeData
	 * @return CompositeData<br>
	 *         如果打包为空,返回空CompositeData(new CompositeData())
	 */
	public static CompositeData pack(Map<String, String> components) {
		// Null or empty input yields a CompositeData with no "components" array, which unpack
		// turns into an empty map.
		if (components == null || components.size() < 1) {
			return new CompositeData();
		}
		CompositeData cd = new CompositeData();
		Array array = new Array();
		
		Iterator<String> it = components.keySet().iterator();
		while(it.hasNext()) {
			String compName = it.next();
			String compType = components.get(compName);
			CompositeData cd_ = new CompositeData();
			Field name = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field type = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field instanllerF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			
			name.setValue(compName);
			type.setValue(compType);
			
			cd_.addField("compname", name);
			cd_.addField("comptype", type);
			
			// Only a type equal to PROXY, in any case, triggers a proxy-config lookup; a missing
			// installer type is stored as "other", so unpack later yields "PROXY,other".
			if("PROXY".equalsIgnoreCase(compType)) {
				String instanller = new ProxyServiceSvc().getProxyConfig(compName).getInstallerType();
				instanllerF.setValue(instanller == null ? "other" : instanller);
				cd_.addField("instanllerType", instanllerF);
			}
			
			array.addStruct(cd_);
		}
		cd.addArray("components", array);
		return cd;
	}
	
	/**
	 * <p>
	 * unpack方法用于拆获卸载组件信息<br>
	 * 
	 * 		cd
	 * 			{
	 * 				compname[String]:组件名称
	 * 				comptype[String]:组件类型
	 *				instanllerType[String]:代理服务安装类型
	 * 			}
	 * @param cd
	 * @return Map<br>
	 *         	map key 组件名称
  			map value 组件类型
	 *         如果拆获为空,返回空map(new HashMap)
	 */
	public static Map<String, String> unpack(CompositeData cd) {
		Map<String, String> map = new HashMap<String, String>();
		Array array = cd.getArray("components");
		if(array != null) {
			int size = array.size();
			for (int i = 0; i < size; i++) {
				CompositeData cd_ = array.getStruct(i);
				Field nf = cd_.getField("compname");
				Field tf = cd_.getField("comptype");
				Field instanllerType = cd_.getField("instanllerType");
				// Structs lacking a name or type are skipped; a repeated name keeps the last value
				// read.
				if(nf == null || tf == null) {
					continue;
				}
				
				if(instanllerType == null) {
					map.put(nf.strValue(),tf.strValue());
				} else {
					map.put(nf.strValue(),tf.strValue()+","+instanllerType.strValue());
				}
			}
		}
		return map;
	}
}
