package com.dc.esb.monitor.impls.client;

import com.dc.esb.filetransfer.AutoTransferManager;
import com.dc.esb.util.Json2MapUtil;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LoadFileTransferConfig extends  AbstractAutoRunInvoker {
	/**
	 * Returns the List-valued entry of the map, or null if there is none. If several entries hold
	 * lists, the last one in iteration order wins.
	 */
	private static List<Map<String, Object>> getMaps(Map<String, Object> map){
		Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
		List<Map<String, Object>> list=null;
		while(iterator.hasNext()){
			Map.Entry<String, Object> next = iterator.next();
			Object value =next.getValue();
			if(value instanceof List){
				 list  = (List<Map<String, Object>>) value;
			}
		}

		return list;
	}

	/**
	 * The body is UTF-8 JSON, and each named config becomes one scan task. On any exception FAILED
	 * is returned, but tasks added before the failure stay.
	 */
	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		try {
			String bodystr = new String(body,"utf-8");
			Map<String, Object> objectMap = Json2MapUtil.toMap(bodystr);
			Properties properties = convert2Properties(objectMap);

			AutoTransferManager manager = AutoTransferManager.getInstance();
			for (Object b : properties.values()) {
				Properties config = (Properties) b;
				config = propsConvertor(config);

				manager.addScanTask(config);
			}
		}catch (Exception e){
			e.printStackTrace();
			return ICompInvoker.FAILED;
		}

		return ICompInvoker.SUCCESS;
	}

	private Properties convert2Properties(Map<String, Object> map){
		List<Map<String, Object>> list = getMaps(map);

		Properties properties = new Properties();
		for (Map<String, Object> inprops: list) {
			Iterator<Map.Entry<String, Object>> it = inprops.entrySet().iterator();
			Properties inner = new Properties();
			while (it.hasNext()) {
				Map.Entry<String, Object> next = it.next();
				String key = next.getKey();
				Object value = next.getValue();
				inner.put(key, value);

			}
			// Configs are keyed by their "name" value, so a later config with the same name
			// replaces an earlier one.
			properties.put(inprops.get("name"), inner);
		}
		return properties;
	}

	/**
	 * Copies every value as its toString(). Properties.getProperty returns null for non-String
	 * values, so raw JSON numbers or booleans would otherwise be unreadable.
	 */
	private Properties propsConvertor(Properties properties) {
		Enumeration<?> names = properties.propertyNames();
		Properties rstProps = new Properties();
		while (names.hasMoreElements()) {
			Object nextElement = names.nextElement();
			String key = nextElement.toString();
			String value = properties.get(nextElement).toString();
			rstProps.setProperty(key, value);
		}
		return rstProps;
	}

}
