/*
 * Holds payloads, contexts and log4j appenders for tracing, each under a key built by joining the
 * values that configured key paths pick from the context or the data. save() stores data and
 * context under the generated key. remove() builds the same key again to drop them and clears the
 * thread's map of path values. The appender table maps a key to an appender that is created here
 * or supplied by the caller.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.RollingFileAppender;

public class TracerResourcePool {

	private Hashtable contextTable = new Hashtable();

	private Hashtable dataTable = new Hashtable();

	private static TracerResourcePool instance;

	private Hashtable appenderTable = new Hashtable();

	/**
	 * Read from trans.tracer.keywords split on ';' and extended by addKey; paths with the
	 * "context?" prefix read delocalized context values, the others read the data.
	 */
	private String[] keys;

	/**
	 * Per-thread map from each key path to the value it gave in this thread's last key generation.
	 */
	private ThreadLocal keyData = new ThreadLocal();

	private TracerResourcePool() {
		String keywords = ESBConfig.getConfig().getProperty("trans.tracer.keywords");
		if (keywords != null) {
			keys = keywords.split(";");
		}
	}
	
	/**
	 * Appends the path only if it is not already present, copying the keys into an array one
	 * longer.
	 */
	public void addKey(String keyPath){
		if (keys == null){
			keys = new String[]{keyPath};
		}
		for (String k:keys)
			if (k.equals(keyPath))
				return;
		String[] k2 = new String[keys.length+1];
		System.arraycopy(keys, 0, k2, 0, keys.length);
		k2[keys.length] = keyPath;
		keys = k2;
	}

	public static TracerResourcePool getInstance() {
		if (instance == null) {
			// The second null check under the class lock keeps two racing threads from both
			// creating an instance.
			synchronized (TracerResourcePool.class) {
				if (instance == null)
					instance = new TracerResourcePool();
			}
		}
		return instance;
	}

	public String save(IBaseContext context, IServiceDataObject data) {
		if (data == null && context == null) {
			return null;
		}

		String key = generateKeyData(context, data);
		// The key is null only when both arguments are null, so in effect a null data saves
		// nothing, even with a context.
		if (key == null || data == null) {
			return null;
		}
		dataTable.put(key, data);
		if (context != null) {
			contextTable.put(key, context);
		} else {
			// A save without a context drops any context left under the same key.
			contextTable.remove(key);
		}
		return key;
	}

	private String generateKeyData(IBaseContext context, IServiceDataObject data) {
		if (data == null && context == null)
			return null;
		if (keyData.get() == null) {
			keyData.set(new HashMap());
		}
		StringBuffer sb = new StringBuffer();
		// Values are joined with no separator, e.g. paths ["context?uuid","acct"] giving "U1" and
		// "7" make the key "U17".
		for (String xpath : keys) {
			if (xpath == null || xpath.equals(""))
				continue;
			String value = "";
			// A "context?" path with a null context falls through to the data lookup with the full
			// path string.
			if (xpath.startsWith("context?") && context != null) {
				value = context.getDelocalizedValue(xpath.substring(8));
			} else if (data != null) {
				value = String.valueOf(data.get(xpath));
			}
			// "DEFAULT" replaces only a null value, so a path that is absent from the context
			// still adds to the key.
			if (value == null) {
				value = "DEFAULT";
			}
			sb.append(value);
			((Map) keyData.get()).put(xpath, value);
		}

		return sb.toString();

	}

	public void remove(IBaseContext context, IServiceDataObject data) {
		if (data == null) {
			return;
		}
		String keyData = generateKeyData(context, data);
		contextTable.remove(keyData);
		dataTable.remove(keyData);
		// Clears this thread's path-value map so the next key generation starts from an empty map.
		this.keyData.remove();
	}

	public ThreadLocal getKeyData() {
		return keyData;
	}

	public Appender getAppender(String keyData) {
		return (Appender) appenderTable.get(keyData);
	}

	public Appender createAppender(String keyData) {
		Appender appender = new RollingFileAppender();
		appenderTable.put(keyData, appender);
		return appender;
	}

	public Appender createAppender(String keyData, Appender appender) {
		appenderTable.put(keyData, appender);
		return appender;

	}

}
