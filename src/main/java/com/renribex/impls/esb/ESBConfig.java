package com.renribex.impls.esb;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.IESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * The application's configuration. The install root is the application's folder
 * (configs/&lt;app&gt; under the deploy path), set by setRoot; the properties are read from
 * &lt;install root&gt;/conf/mxsd_process.properties. A missing file is logged and leaves no
 * properties, so every getProperty answers null (or its default).
 * <p>
 * Keys with a getter: node.type (getNodeType, 0 when unset), SLEEP_TIME (getSleepTime, ms, 0 when
 * unset), encrypt, deployment_patterns, esb.router.loginvoker, esb.flowcontrol.timeout (ms, 0 when
 * unset) and thread_pool_size (size of each createThreadPool pool).
 */
public class ESBConfig implements IESBConfig {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ESBConfig.class);
	public static final String CONFIG_FILE = "mxsd_process.properties";

	/**
	 * Created eagerly. Until setRoot runs, installRoot is null and no properties are held.
	 */
	private static final ESBConfig config = new ESBConfig();
	private static String installRoot;

	/**
	 * Volatile because reload swaps in a whole new Properties object, which getProperty reads
	 * without a lock.
	 */
	private volatile Properties props = new Properties();
	/** The same file with its comments, written back by updateConfigWithComment. */
	private PropertiesConfiguration commented = newCommented();

	private ESBConfig() {
	}

	/**
	 * Sets the install root and reads its configuration file.
	 */
	public static void setRoot(String path) {
		// The root must be set before reload, because the file path is built from it.
		installRoot = path;
		config.reload();
	}

	public static ESBConfig getConfig() {
		return config;
	}

	/**
	 * A fixed pool of thread_pool_size threads named after the pool, e.g. pool-router0,
	 * pool-router1. A missing or non-numeric size throws NumberFormatException.
	 */
	public static ThreadPoolExecutor createThreadPool(final String name) {
		int size = Integer.parseInt(config.getProperty("thread_pool_size"));
		return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					ThreadGroup tg = new ThreadGroup(name);
					int count = 0;

					// Synchronized so that two threads created at the same moment never share a
					// number.
					public synchronized Thread newThread(Runnable r) {
						return new Thread(tg, r, name + count++);
					}
				});
	}

	public String getInstallRoot() {
		return installRoot;
	}

	private File getConfigFile() {
		return new File(installRoot + File.separator + "conf", CONFIG_FILE);
	}

	private static PropertiesConfiguration newCommented() {
		PropertiesConfiguration pc = new PropertiesConfiguration();
		// A value containing commas stays one string instead of being split into a list.
		pc.setDelimiterParsingDisabled(true);
		return pc;
	}

	/**
	 * Reads the configuration file again; changes made with setPoperValue and not saved are lost.
	 */
	public synchronized void reload() {
		// Both copies are filled as new objects and only then swapped in, so readers see the old
		// set or the new one, never a half-loaded one. If the load fails, whatever was read before
		// the error is swapped in.
		Properties loaded = new Properties();
		PropertiesConfiguration loadedCommented = newCommented();
		File file = getConfigFile();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			loaded.load(in);
			loadedCommented.load(file);
		} catch (Exception ex) {
			log.error("Load system config " + file.getPath() + " error.", ex);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {
			}
		}
		props = loaded;
		commented = loadedCommented;
	}

	/**
	 * Same as reload, after updateConfigWithComment has saved the changes.
	 */
	public void upreload() {
		reload();
	}

	public String getProperty(String name) {
		return props.getProperty(name);
	}

	public String getProperty(String name, String defaultValue) {
		return props.getProperty(name, defaultValue);
	}

	/**
	 * Sets a property in memory; updateConfigWithComment saves it.
	 */
	public synchronized void setPoperValue(String name, String value) {
		// Both copies change together, so getProperty and a later save agree.
		props.setProperty(name, value);
		commented.setProperty(name, value);
	}

	public synchronized void delPoperValue(String name) {
		props.remove(name);
		commented.clearProperty(name);
	}

	/**
	 * Writes the properties back to the configuration file, keeping its comments.
	 */
	public synchronized void updateConfigWithComment() {
		try {
			commented.save(getConfigFile());
		} catch (ConfigurationException e) {
			log.error("Save system config " + getConfigFile().getPath() + " error.", e);
		}
	}

	private int getInt(String name) {
		String value = getProperty(name);
		// Unset or blank gives 0. Any other text that is not an integer throws
		// NumberFormatException.
		return value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
	}

	public int getNodeType() {
		return getInt("node.type");
	}

	public int getSleepTime() {
		return getInt("SLEEP_TIME");
	}

	public long getFlowControlTimeOut() {
		// Read as an int, so a value above Integer.MAX_VALUE ms throws.
		return getInt("esb.flowcontrol.timeout");
	}

	public boolean isEncrypt() {
		// Only the text true, in any case, counts. Unset means false.
		return "true".equalsIgnoreCase(getProperty("encrypt"));
	}

	public boolean isLogInvokerEnable() {
		return "true".equalsIgnoreCase(getProperty("esb.router.loginvoker"));
	}

	public String getDeploymentPatterns() {
		return getProperty("deployment_patterns");
	}
}
