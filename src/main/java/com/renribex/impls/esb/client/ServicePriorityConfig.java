package com.renribex.impls.esb.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The service priority groups of a client: each group has its services, its own thread pool size
 * and message buffer size. A service set alone (mode 0) is a group of its own name. The groups are
 * kept in &lt;install root&gt;/conf/mxsd_service_priority.properties, read on first use and written
 * by ConfigSaver. A null group name stands for the common pool: thread_pool_size and
 * message_buffer_size of ESBConfig.
 */
public class ServicePriorityConfig {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ServicePriorityConfig.class);
	public static final String CONFIG_FILE = "mxsd_service_priority.properties";
	private static ServicePriorityConfig instance;

	private final Map<String, ServiceGroupPriorityInfo> groups = new LinkedHashMap<String, ServiceGroupPriorityInfo>();
	private final Map<String, ThreadPoolExecutor> executors = new LinkedHashMap<String, ThreadPoolExecutor>();

	/**
	 * The file is loaded once. If it is missing or unreadable there are no groups, and every
	 * lookup falls back to the common pool.
	 */
	public static synchronized ServicePriorityConfig getInstance() {
		if (instance == null) {
			instance = new ServicePriorityConfig();
			instance.load();
		}
		return instance;
	}

	static File getConfigFile() {
		return new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "conf", CONFIG_FILE);
	}

	private void load() {
		File file = getConfigFile();
		if (!file.isFile())
			return;
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
		} catch (Exception e) {
			// If reading fails, no group is added.
			log.error("Load service priority config " + file.getPath() + " error.", e);
			return;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		// Layout example: groups=g1,g2 with g1.threadPoolSize=4, g1.messageBufferSize=100 and
		// g1.services=a,b. Blank names in either list are skipped.
		String names = props.getProperty("groups", "");
		for (String name : names.split(",")) {
			name = name.trim();
			if (name.length() == 0)
				continue;
			Properties prop = new Properties();
			// A missing size is stored as an empty string, which getThreadPoolSize treats as
			// unset.
			prop.setProperty("threadPoolSize", props.getProperty(name + ".threadPoolSize", ""));
			prop.setProperty("messageBufferSize", props.getProperty(name + ".messageBufferSize", ""));
			ArrayList<String> services = new ArrayList<String>();
			for (String s : props.getProperty(name + ".services", "").split(",")) {
				if (s.trim().length() > 0)
					services.add(s.trim());
			}
			addServiceGroupInfo(name, prop, services);
		}
	}

	/**
	 * Writes the groups to the configuration file; ConfigSaver calls it off the dispatch thread.
	 */
	public synchronized void save() throws java.io.IOException {
		Properties props = new Properties();
		StringBuilder names = new StringBuilder();
		for (ServiceGroupPriorityInfo info : groups.values()) {
			String name = info.getServiceGroupName();
			if (names.length() > 0)
				names.append(',');
			names.append(name);
			// A null size is written as empty, so load reads it back as unset.
			props.setProperty(name + ".threadPoolSize", nvl(info.getThreadPoolsSize()));
			props.setProperty(name + ".messageBufferSize", nvl(info.getMsgBufferSize()));
			StringBuilder services = new StringBuilder();
			for (Iterator it = info.getServices().iterator(); it.hasNext(); ) {
				services.append(it.next());
				if (it.hasNext())
					services.append(',');
			}
			props.setProperty(name + ".services", services.toString());
		}
		props.setProperty("groups", names.toString());
		File file = getConfigFile();
		// Creates the conf directory if it does not exist yet.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, "service priority groups");
		} finally {
			out.close();
		}
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	/** A single service with its own pool (mode 0): a group named after the service. */
	public void addServiceInfo(String serviceName, Properties prop) {
		addServiceGroupInfo(serviceName, prop, new ArrayList<String>(Arrays.asList(serviceName)));
	}

	public synchronized void addServiceGroupInfo(String groupName, Properties prop, ArrayList<String> services) {
		Properties p = new Properties();
		p.putAll(prop);
		// The settings and the service list are copied, and the group name is set only on the
		// copy, so the caller's objects stay unchanged.
		p.setProperty("serviceGroup", groupName);
		groups.put(groupName, new ServiceGroupPriorityInfo(p, new ArrayList<String>(services)));
		// Replacing or removing a group shuts down its old pool, which lets its queued tasks
		// finish. The next getExecutor builds a pool with the new size.
		ThreadPoolExecutor old = executors.remove(groupName);
		if (old != null)
			old.shutdown();
	}

	public void removeServiceInfo(String serviceName) {
		removeServiceGroupInfo(serviceName);
	}

	public synchronized void removeServiceGroupInfo(String groupName) {
		groups.remove(groupName);
		ThreadPoolExecutor old = executors.remove(groupName);
		if (old != null)
			old.shutdown();
	}

	public synchronized void addServiceToGroup(String groupName, ArrayList<String> services) {
		ServiceGroupPriorityInfo info = groups.get(groupName);
		if (info != null && services != null)
			info.addService(services);
	}

	public synchronized void removeServiceFromGroup(String groupName, ArrayList<String> services) {
		ServiceGroupPriorityInfo info = groups.get(groupName);
		if (info != null && services != null)
			info.removeService(services);
	}

	public synchronized boolean containsService(String serviceName) {
		return getServiceGroupName(serviceName) != null;
	}

	/** The group that holds the service, or null. */
	public synchronized String getServiceGroupName(String serviceName) {
		// Groups are searched in insertion order, and a replaced group keeps its place. A service
		// listed in two groups resolves to the first.
		for (ServiceGroupPriorityInfo info : groups.values()) {
			if (info.containsService(serviceName))
				return info.getServiceGroupName();
		}
		return null;
	}

	public synchronized String getThreadPoolSize(String groupName) {
		ServiceGroupPriorityInfo info = groupName == null ? null : groups.get(groupName);
		String size = info == null ? null : info.getThreadPoolsSize();
		// A null or unknown group, or a blank group size, falls back to thread_pool_size.
		if (size == null || size.trim().length() == 0)
			size = ESBConfig.getConfig().getProperty("thread_pool_size");
		return size;
	}

	public synchronized String getMsgBufferSize(String groupName) {
		ServiceGroupPriorityInfo info = groupName == null ? null : groups.get(groupName);
		// Only a null or unknown group falls back to message_buffer_size. A known group's value is
		// returned as it is, even when empty.
		return info == null ? ESBConfig.getConfig().getProperty("message_buffer_size") : info.getMsgBufferSize();
	}

	/** The group's own pool of threadPoolSize threads, made on first use; null for an unknown group. */
	public synchronized Executor getExecutor(String groupName) {
		if (groupName == null || !groups.containsKey(groupName))
			return null;
		ThreadPoolExecutor executor = executors.get(groupName);
		if (executor == null) {
			// The size must parse as an int of at least 1. A missing value, a non-number or 0
			// makes this throw.
			int size = Integer.parseInt(getThreadPoolSize(groupName).trim());
			// Core and maximum size are equal and the queue is unbounded: at most size threads
			// run, and further tasks wait in the queue.
			executor = new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			executors.put(groupName, executor);
		}
		return executor;
	}
}
