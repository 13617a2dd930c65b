/*
 * Keeps user-defined configuration texts in memory, keyed by id, and mirrors each one to a file
 * "<id>.conf" in the userDefine folder under the container's config root. The singleton's
 * constructor loads every such file into the table. registerConfig and deleteConfig first vet the
 * id with checkConfigPath, then change the table, then write or remove the file on the calling
 * thread. getConfig reads only the in-memory table.
 */
package com.dc.esb.monitor.impls.userdefine.config;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class UserDefineConfigManager {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			UserDefineConfigManager.class);

	private static UserDefineConfigManager manager;

	/**
	 * Resolved once, when the class loads, from the container's config root.
	 */
	private static String CONFIG_DIR = ContainerConfig.getInstance()
			.getConfigRoot()
			+ File.separator + "userDefine";

	/**
	 * Hashtable synchronizes each single call; load replaces the whole table at once.
	 */
	private Hashtable<String, String> configs = new Hashtable<String, String>();

	private UserDefineConfigManager() {
		load();
	}

	public synchronized static UserDefineConfigManager getInstance() {
		if (manager == null)
			manager = new UserDefineConfigManager();
		return manager;
	}

	/*
	 * 注册/更新配置
	 */
	public void registerConfig(String id, String config)
			throws UserDefineConfigException {
		log.debug("更新配置：[id=" + id + " ]" + "[value=" + config + "]");
		checkConfigPath(id);
		// Removing and then putting overwrites an existing id; the removal only decides whether
		// the update message is logged.
		if (configs.remove(id) != null) {
			log.debug("自定义配置已经存在，更新配置：" + id);
		}

		configs.put(id, config);
		// The file is written before this method returns, so the writes and deletes of one id reach
		// the disk in the order of the calls; write failures are only logged.
		new Savor().save(id, config);
		log.debug("更新自定义配置完成：" + id);
	}

	/*
	 * 删除配置
	 */
	public void deleteConfig(String id) throws UserDefineConfigException {
		checkConfigPath(id);
		// The file is removed only when the id was in the table, so the file of an id that failed
		// to load stays on disk.
		if (configs.remove(id) == null) {
			log.debug("自定义配置不存在：" + id);
		} else {
			new deletor().delete(id);
		}
		log.debug("删除自定义配置完成：" + id);
	}

	public String getConfig(String id) {
		return configs.get(id);
	}

	/**
	 * Rejects a null id and any id whose file, once canonicalized, would lie outside CONFIG_DIR.
	 */
	private static void checkConfigPath(String id)
			throws UserDefineConfigException {
		if (id == null) {
			throw new UserDefineConfigException("自定义配置标识为空");
		}
		File dir = new File(CONFIG_DIR);
		File file = new File(CONFIG_DIR + File.separator + id + ".conf");
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// With base /cfg/userDefine, id "a" gives /cfg/userDefine/a.conf and passes.
			// "../userDefine2/x" gives /cfg/userDefine2/x.conf, which shares the prefix
			// /cfg/userDefine but not /cfg/userDefine/, so adding the separator is what rejects
			// it.
			if (!path.startsWith(base.endsWith(File.separator) ? base : base
					+ File.separator)) {
				throw new UserDefineConfigException("自定义配置标识不合法：" + id);
			}
		} catch (IOException e) {
			throw new UserDefineConfigException("自定义配置标识不合法：" + id, e);
		}
	}

	private void load() {
		Hashtable<String, String> result = new Hashtable<String, String>();

		File dir = new File(CONFIG_DIR);
		if (!dir.exists()) {
			log.debug("初始化用户自定义配置文件目录" + CONFIG_DIR);
			// Creates the folder when it is absent; the result of mkdirs is not checked.
			dir.mkdirs();
		}
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {// 目录中存在文件
			for (File f : files)
				if (!f.isDirectory() && f.getName().endsWith(".conf")) {// 普通文件
					// The key is the name up to the last ".conf", e.g. "db.main.conf" gives
					// "db.main".
					String key = f.getName().substring(0,
							f.getName().lastIndexOf(".conf"));
					InputStream reader = null;

					try {
						int c = -1;
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						reader = new FileInputStream(f);
						// Collects every byte first and decodes the whole file as UTF-8
						// afterwards, so multibyte characters are never split.
						while ((c = reader.read()) != -1) {
							buffer.write(c);
						}
						result.put(key, new String(buffer.toByteArray(), "utf8"));
						buffer.close();
						log.debug("加载用户自定义配置文件完成：" + f.getName());
						log.debug(result.get(key));
					} catch (Exception e) {
						// A file that fails is skipped and the others still load.
						log.error("加载用户自定义配置文件失败:" + f.getName(), e);
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								log.error("关闭用户自定义配置文件失败:" + f.getName(), e);
							}
						}
					}
				}
			// configs is replaced only when the listing returned at least one entry; otherwise the
			// empty table from the field initializer stays.
			configs = result;
		}
	}

	private class Savor {

		public void save(final String id, final String content) {
			// Calling run() on the Thread object runs the body on the caller's thread; no second
			// thread is started.
			new Thread() {
				public void run() {
					OutputStream write = null;
					try {
						// FileOutputStream truncates an existing file, so a re-registered id
						// replaces the old contents.
						write = new FileOutputStream(new File(CONFIG_DIR
								+ File.separator + id + ".conf"));
						write.write(content.getBytes("utf8"));
						write.flush();
						log.debug("保存用户自定义配置文件成功:" + id + ".conf");
					} catch (Exception e) {
						// Write failures are logged at debug level, so the table can hold a value
						// that never reached disk.
						log.debug(e, e);
					} finally {
						if (write != null) {
							try {
								write.close();
							} catch (IOException e) {
								log.error("关闭用户自定义配置文件失败:" + id + ".conf", e);
							}
						}
					}
				}
			}.run();
		}
	}

	private class deletor {
		public void delete(final String id) {
			// As in Savor, run() executes inline, so the file is gone, or the miss is logged,
			// before deleteConfig returns.
			new Thread() {
				public void run() {
					try {
						File file = new File(CONFIG_DIR + File.separator + id
								+ ".conf");
						if (file.exists() && file.isFile()) {
							file.delete();
							log.debug("删除用户自定义配置文件成功:" + id + ".conf");
						} else {
							log.error("用户自定义配置文件不存在：" + id + ".conf");
						}
					} catch (Exception e) {
						log.error("删除用户自定义配置文件失败:" + id + ".conf", e);
					}
				}
			}.run();
		}
	}

	/**
	 * Manual entry point: getInstance loads every stored config, then the "sample2" entry and its
	 * file are removed if present.
	 */
	public static void main(String[] args) {
		try {

			UserDefineConfigManager.getInstance().deleteConfig("sample2");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
