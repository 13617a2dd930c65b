/*
 * Keeps the service router's channel-to-xpath table, backed by svc_router.properties under the
 * install root's svcrouter directory. The single instance registers with RefresherMonitor so that
 * changes to that file trigger refresh, which reloads the file and drops entries that vanished
 * from it. register and delete change the in-memory table and rewrite a copy under
 * svcrouter/autobak, not the watched file. Lookups through get see the file's entries only after
 * loadFromLocal or a refresh has run.
 */
package com.dc.esb.container.router;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.file.AbstractFileRefresher;
import com.dc.esb.container.util.file.FileRefreshTrigger;
import com.dc.esb.container.util.file.RefresherMonitor;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ServiceRouterConfig extends AbstractFileRefresher {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ServiceRouterConfig.class);
	private String path = ESBConfig.getConfig().getInstallRoot()
			+ File.separator + "svcrouter";
	private String filename = "svc_router.properties";

	private String autoBakPath = ESBConfig.getConfig().getInstallRoot()
			+ File.separator + "svcrouter/autobak";
	/**
	 * props is the live table used by get; localReg holds only what was last read from the file,
	 * so refresh can tell which keys the file dropped.
	 */
	private Properties props = new Properties();
	private Properties localReg = new Properties();
	private static ServiceRouterConfig instance = null;

	public static ServiceRouterConfig getInstance() {
		synchronized (ServiceRouterConfig.class) {
			// Created lazily under the class lock, so the constructor runs once and registers the
			// file watcher once.
			if (instance == null) {
				instance = new ServiceRouterConfig();
			}
		}
		return instance;
	}

	private ServiceRouterConfig() {
		// 监控自身文件的变化(如果有变化则自动更新自身)
		File f = new File(path + File.separator + filename);
		((FileRefreshTrigger) getRefreshTrigger()).setFile(f);
		RefresherMonitor.getInstance().register(this);
	}

	public void register(String channelid, String xpath) {
		if (log.isDebugEnabled()) {
			log.debug("Register service router configuration: " + channelid
					+ "-->" + xpath);
		}

		// Replaces any earlier xpath for the same channel.
		props.setProperty(channelid, xpath);
		save();
	}

	public void delete(String channelid) {
		// remove returns null for an unknown channel; the backup is rewritten anyway.
		String xpath = (String) props.remove(channelid);
		if (log.isDebugEnabled()) {
			log.debug("Delete service router configuration: [" + channelid
					+ "=" + xpath + "]");
		}
		save();
	}

	public String get(String channelid) {
		return props.getProperty(channelid);
	}

	/**
	 * Writes the whole table to autobak/svc_router.properties, creating the directory when needed;
	 * write errors are only printed.
	 */
	private void save() {
		File bakDir = new File(autoBakPath);
		File bakFile = new File(autoBakPath + File.separator + filename);
		if (!bakDir.exists() || !bakDir.isDirectory()) {
			bakDir.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(bakFile);
			props.store(fos, "");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void loadFromLocal() throws ConfigException {
		if (log.isDebugEnabled()) {
			log.debug("Load service router configurations from local file <"
					+ path + File.separator + filename + ">");
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path + File.separator + filename);
			// load adds to localReg without clearing it, so refresh empties it first. putAll then
			// only adds or overwrites keys in props and never removes entries the file no longer
			// has.
			localReg.load(fis);
			props.putAll(localReg);
			save();
		} catch (IOException e) {
			throw new ConfigException(
					"Load service router configuration failed!\n"
							+ ExceptionHelper.fullPrintException(e));
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The keys from before the reload are kept so entries dropped from the file can be deleted. If
	 * the load fails, localReg is restored and no key is deleted.
	 */
	@Override
	public void refresh() {
		Properties old = new Properties();
		old.putAll(localReg);
		localReg.clear();
		try {
			loadFromLocal();
		} catch (ConfigException e) {
			e.printStackTrace();
			localReg.clear();
			localReg.putAll(old);
			return;
		}
		// Deletes a key only if it came from the previous file read and is missing now; keys added
		// through register that never appeared in the file are untouched.
		for (Object obj : old.keySet()) {
			if (!localReg.containsKey(obj)) {
				delete(String.valueOf(obj));
			}
		}
	}
}
