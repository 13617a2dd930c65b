/*
 * Keeps the live thread-pool proxies keyed by config id and mirrors them to an XML file. The
 * lazily created singleton loads pools at construction: from the autobak file when esb.management
 * is true (the default), otherwise from the file in the protocol directory. Each add, change or
 * delete updates the map and then regenerates the whole autobak file from it. The map is a plain
 * HashMap with no locking.
 */
package com.dc.esb.container.adaptor.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 读写线程池配置.
 */
public class ThreadPoolConfig {
	/**
	 * These names are used both as XML attribute names in the file and as field names in admin
	 * request data.
	 */
	public static String TAG_ID = "id";
	public static String TAG_CORESIZE = "coreSize";
	public static String TAG_MAXSIZE = "maxSize";
	public static String TAG_TASKQUEUESIZE = "taskQueueSize";
	public static String TAG_TIMEUNIT = "timeUnit";
	public static String TAG_ALIVETIME = "aliveTime";

	private static MyLog log = MyLogHelper.getFactory().getLog(
			ThreadPoolConfig.class);

	private static ThreadPoolConfig conf;

	// 配置id到线程池代理的映射
	private HashMap<String,ThreadPoolProxy> proxys;
	/**
	 * Every writeBack writes to this file, whichever file was read at start-up.
	 */
	private File f;
    /**
     * Read only at start-up when management is off; nothing writes to it.
     */
    private File localF;

	/**
	 * 获取配置实例.
	 * 
	 * @return
	 */
	public static ThreadPoolConfig getInstance() {

		if (conf == null) {

			synchronized (ThreadPoolConfig.class) {
				if (conf == null) {
					conf = new ThreadPoolConfig();

				}

			}

		}
		return conf;

	}

	private ThreadPoolConfig() {
        proxys=new HashMap<String,ThreadPoolProxy>();

        f = new File(ESBConfig.getConfig().getInstallRoot() + File.separator+ "protocol"+ File.separator + "autobak", "threadPool.xml");

        localF=new File(ESBConfig.getConfig().getInstallRoot() + File.separator+ "protocol", "threadPool.xml");
        String esb_management = ESBConfig.getConfig().getProperty("esb.management", "true");

        if("true".equalsIgnoreCase(esb_management)){
            // A missing file leaves no pools; read or parse errors are printed and do not stop
            // construction.
            if (f.exists()) {
                try {
                    loadFromLocal(new FileInputStream(f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else {
            // Pools loaded from this file are then written into the autobak file, because
            // loadFromLocal ends in addPools, which calls writeBack.
            if(localF.exists()){
                try {
                    loadFromLocal(new FileInputStream(localF));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * 根据配置id返回线程池代理实例.
	 * 
	 * @param id
	 * @return
	 */
	public ThreadPoolProxy getThreadPool(String id) {
		return proxys.get(id);
	}

	/**
	 * 根据id删除相应的线程池并关闭它.
	 * 
	 * @param id
	 */
	public void deletePool(String id) {

		// An unknown id changes nothing, but the file is still rewritten.
		if (proxys.containsKey(id)) {

			ThreadPoolProxy proxy = proxys.remove(id);

			proxy.getThreadPool().shutdown();
			if (log.isDebugEnabled())
				log.debug("Remove threadpool configuration named " + id +" successfully!");

		}
		// 将变化写回配置文件
		writeBack();
	}

	/**
	 * 修改已存在的线程池配置，新的配置对在用的线程池实时生效并写回文件.
	 * 
	 * @param newInfo
	 * 
	 */
	public void changePool(ThreadPoolBean newInfo ) {

		String id = newInfo.getId();

		ThreadPoolProxy threadPoolProxy = proxys.get(id);
		// Unknown ids are ignored, and in that case the file is not rewritten.
		if (threadPoolProxy != null) {

			reset(newInfo ,threadPoolProxy);

		
		}
	}

	/**
	 * Applies only the settings that changed to the live pool: alive time together with its unit,
	 * then core size, then max size. The task queue size in newInfo is not compared or copied.
	 * Each change is also stored on oldInfo, and the file is rewritten even when nothing changed.
	 */
	private void reset(ThreadPoolBean newInfo, ThreadPoolProxy proxy) {
		ThreadPoolBean oldInfo = proxy.getInfo();
		long aliveTime = newInfo.getAliveTime();
		// A difference in either part triggers the update; for example, the same time of 60 with a
		// different unit text still calls setKeepAliveTime.
		if (aliveTime != oldInfo.getAliveTime()||!newInfo.getTimeUnit().equals(oldInfo.getTimeUnit())) {

			proxy.setKeepAliveTime(aliveTime, newInfo.getTimeUnit());
			oldInfo.setAliveTime(aliveTime);
			oldInfo.setTimeUnit(newInfo.getTimeUnit());
		}

		int coreSize = newInfo.getCoreSize();

		if (coreSize != oldInfo.getCoreSize()) {
			proxy.setCorePoolSize(coreSize);
			oldInfo.setCoreSize(coreSize);
		}

		int maxSize = newInfo.getMaxSize();

		if (maxSize != oldInfo.getMaxSize()) {
			proxy.setMaximumPoolSize(maxSize);
			oldInfo.setMaxSize(maxSize);
		}
		writeBack();

	}
	
	
	public void addPool(ThreadPoolBean bean) throws ThreadPoolConfigException {

		_add(bean);
		writeBack();

	}

	/**
	 * Adds every bean before a single file write. A bean that fails stops the loop and skips the
	 * write, but the beans added before it stay in the map.
	 */
	public void addPools(List<ThreadPoolBean> beans)
			throws ThreadPoolConfigException {
		for (ThreadPoolBean bean : beans) {
			_add(bean);
		}

		writeBack();
	}

	private void _add(ThreadPoolBean bean)
			throws ThreadPoolConfigException {
		String id = bean.getId();
		// The proxy is built before the map is touched, so if its constructor throws, any existing
		// entry for this id stays in place.
		ThreadPoolProxy proxy = new ThreadPoolProxy(bean);
		// A duplicate id replaces the map entry and shuts down the previous pool.
		ThreadPoolProxy old = proxys.put(id, proxy);
		if (old != null)
			old.getThreadPool().shutdown();

		if (log.isDebugEnabled())
			log.debug("Add threadpool configuration " + bean + "successfully!");
	}

	void loadFromLocal(InputStream in) throws DocumentException,
			ThreadPoolConfigException {
		SAXReader reader = new SAXReader();
		try {
			// Forbidding DOCTYPE declarations turns off DTD and external entity processing; if the
			// parser rejects the feature, the error is printed and reading continues.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document doc = null;
		doc = reader.read(in);
		// Only pool elements directly under a pools root are read; a missing attribute yields
		// null, which falls back to 0 or to the bean's default.
		List<Element> elements = doc.selectNodes("/pools/pool");
		List<ThreadPoolBean> beans = new LinkedList<ThreadPoolBean>();
		for (Element element : elements) {
			String id = element.attributeValue(TAG_ID);
			long _alive = 0L;
			String alive = element.attributeValue(TAG_ALIVETIME);
			if (alive != null && alive.trim().length() > 0)
				try {
					_alive = Long.parseLong(alive);
				} catch (Throwable e) {

					e.printStackTrace();
				}
			String cs = element.attributeValue(TAG_CORESIZE);
			int _cs = getIntValue(cs);
			String ms = element.attributeValue(TAG_MAXSIZE);
			int _ms = getIntValue(ms);
			String qs = element.attributeValue(TAG_TASKQUEUESIZE);
			int _qs = getIntValue(qs);
			String tu = element.attributeValue(TAG_TIMEUNIT);

			ThreadPoolBean info = new ThreadPoolBean();

			info.setAliveTime(_alive);
			info.setCoreSize(_cs);
			info.setMaxSize(_ms);
			info.setTaskQueueSize(_qs);
			info.setTimeUnit(tu);
			info.setId(id);

			beans.add(info);

		}
		addPools(beans);
	}

	/**
	 * "Integer.MAX_VALUE" first sets the maximum, then parseInt throws and is caught, so the
	 * maximum stays. Other text is parsed untrimmed, so " 8 " gives 0, as do blank and unparseable
	 * text.
	 */
	private int getIntValue(String _int) {
		int value = 0;
		if (_int != null && _int.trim().equalsIgnoreCase("Integer.MAX_VALUE")) {

			value = Integer.MAX_VALUE;
		}
		if (_int != null && _int.trim().length() > 0)
			try {
				value = Integer.parseInt(_int);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		return value;
	}

	private void writeBack() {
		// 将线程池实时信息写回文件
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e1) {

				e1.printStackTrace();
				return;
			}

		}

		Writer fw = null;
		try {
			// Opening the writer truncates the file, so an error during the write can leave it
			// partly written.
			fw = new FileWriter(f);
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("pools");
			Set<Map.Entry<String, ThreadPoolProxy>> entrySet = proxys.entrySet();
			// HashMap iteration order sets the order of the pool elements, which can differ from
			// the order in which pools were loaded.
			for (Map.Entry<String, ThreadPoolProxy> entry : entrySet) {
				Element pool = root.addElement("pool");
				String id = entry.getKey();
				ThreadPoolBean info = entry.getValue().getInfo();
				long aliveTime = info.getAliveTime();
				int coreSize = info.getCoreSize();
				int maxSize = info.getMaxSize();
				String timeUnit = info.getTimeUnit();
				int qs = info.getTaskQueueSize();

				// These attributes match what loadFromLocal reads, so a written file can be loaded
				// again.
				pool.addAttribute(TAG_ALIVETIME, String.valueOf(aliveTime));
				pool.addAttribute(TAG_CORESIZE, String.valueOf(coreSize));
				pool.addAttribute(TAG_MAXSIZE, String.valueOf(maxSize));
				pool.addAttribute(TAG_TIMEUNIT, timeUnit);
				pool.addAttribute(TAG_TASKQUEUESIZE, String.valueOf(qs));
				pool.addAttribute(TAG_ID, id);
			}
			fw.write(doc.asXML());
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (fw != null)
					fw.close();
			} catch (IOException e) {
				e.printStackTrace();

			}
		}
	}
}
