/*
 * Singleton registry mapping parse mode names to MessageParser instances. The constructor reads
 * parserImpl.properties from a directory chosen by the node type, creating an empty file when it
 * is absent, and creates one instance of each listed class through its no-argument constructor.
 * propConfig keeps mode to class name, and messageParserImpls keeps mode to instance.
 * addParserImpl can load a class through a project class loader and updates both maps in memory
 * only. reLoadConfig rereads the file into fresh maps, so parsers added at run time are kept only
 * if the file also lists them.
 */
package com.dc.esb.container.service.serviceIdentify;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.classloader.ClassLoaderFactory;
import com.dc.esb.container.sclite.classloader.ProjectClassLoader;
import com.dc.esb.container.service.serviceIdentify.interfaces.MessageParser;
import com.dc.esb.container.service.systemidentify.SystemIdentifyService;
import com.dc.esb.log.handler.FileUtil;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class MessageParserManager {
	private final MyLog log = MyLogHelper.getFactory().getLog(
			MessageParserManager.class);
	/**
	 * Created eagerly, so the configuration is read the first time the class is used.
	 */
	private static MessageParserManager instance = new MessageParserManager();

	/* key为解析方式 */
	private Map<String, MessageParser> messageParserImpls;

	/* 配置文件内容，key为解析方式 ，value为实现相应MessageParser的类名称 */
	private Properties propConfig;

	private MessageParserManager() {
		messageParserImpls = new ConcurrentHashMap<String, MessageParser>();
		loadConfig();
	}

	public static MessageParserManager getInstance() {
		return instance;
	}

	/**
	 * 加载配置文件
	 */
	private void loadConfig() {

		// A new Properties object is built on each load, so entries set through addParserImpl are
		// dropped by a reload.
		propConfig = new Properties();
		File parentDir = getParentDir();
		InputStream inputStream = null;
		try {
			File file = new File(parentDir, "parserImpl.properties");
			if (!file.exists()) {
				// Creating the file means a first run loads an empty configuration instead of
				// failing on a missing file.
				file.createNewFile();
			}
			inputStream = new FileInputStream(file);
			propConfig.load(inputStream);
		} catch (IOException e) {
			// After an I/O error the properties may be empty or partial; the loop below still
			// registers whatever was read.
			log.error(e);
		} finally {
			FileUtil.close(inputStream);
		}

		for (Map.Entry<Object, Object> entry : propConfig.entrySet()) {
			// A class that fails to load is not put, so lookups for that mode
			// return null and no parser is used.
			MessageParser parser = loadMessageParserImpl(entry.getValue().toString());
			if (parser != null) {
				messageParserImpls.put(entry.getKey().toString(), parser);
			}
		}
	}

	public void reLoadConfig() {
		// Replaces the map rather than clearing it, then fills it again from the file.
		messageParserImpls = new ConcurrentHashMap<String, MessageParser>();
		loadConfig();
	}

	/**
	 * 按节点类型获取配置文件所在的目录
	 * 
	 * @return
	 */
	private File getParentDir() {
		int nodeType = ESBConfig.getConfig().getNodeType();
		String dir = "";
		// An inbound node reads from the service identification folder and an outbound node from
		// the system identification folder; any other node type leaves dir empty.
		switch (nodeType) {
		case ContainerConstants.ESB_IN_NODE:
			dir = ServiceIdentifyService.configPath;
			break;
		case ContainerConstants.ESB_OUT_NODE:
			dir = SystemIdentifyService.configPath;
			break;
		default:
			break;
		}
		File parentDir = new File(dir);
		// Creates the folder when it is missing, so the file can be created next.
		if (!parentDir.isDirectory() || !parentDir.exists()) {
			parentDir.mkdirs();
		}
		return parentDir;
	}

	/**
	 * 加载实现MessageParser接口的类对象
	 * 
	 * @param className
	 *            类的全名称
	 * @return MessageParser对象
	 */
	private MessageParser loadMessageParserImpl(String className) {
		MessageParser parser = null;
		if (StringUtils.isNotEmpty(className)) {

			try {
				// Uses Class.forName, so the class must be visible to this class's loader and have
				// a public no-argument constructor.
				parser = (MessageParser) Class.forName(className)
						.newInstance();
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		// An empty class name is also reported as a load error.
		if (parser == null) {
			log.error("load class [" + className + "] error!");
		}
		return parser;
	}

	/**
	 * 取得报文指定的解析方式的解析实现类对象
	 * 
	 * @param key
	 *            解析方式
	 * @return
	 */
	private MessageParser getDefaultParserImpl(String key) {
		return this.messageParserImpls.get(key);
	}

	/**
	 * 取得报文指定的解析方式的解析实现类对象
	 * 
	 * @param mode
	 *            报文的类型（REGEXP,XPATH......）
	 * @param impl
	 *            解析方式
	 * @return
	 */
	public MessageParser getParserImpl(String mode, String impl) {
		// The impl argument does not affect the result; a mode with no loaded parser gives null.
		return this.messageParserImpls.get(mode);
	}

	/**
	 * 添加新的解析实现类至解析器中
	 * 
	 * @param name
	 *            解析方式
	 * @param classes
	 *            解析的实现类全名称
	 * @param projectName
	 *            项目名称
	 */
	public void addParserImpl(String name, String classes, String projectName) {
		// A non-blank project name loads the class through that project's class loader; otherwise
		// the default loader is used.
		MessageParser parser = null != projectName && projectName.trim().length() > 0
				? loadProjectParserImpl(classes, projectName) : loadMessageParserImpl(classes);
		if (parser != null) {
			messageParserImpls.put(name, parser);
		} else {
			// A failed load removes any parser previously registered under that name, so the mode
			// then has no parser.
			messageParserImpls.remove(name);
		}
		// The class name is recorded even when loading failed, and only in memory; the properties
		// file is not written.
		propConfig.setProperty(name, classes);
	}

	/**
	 * 加载项目中实现MessageParser接口的类对象
	 * 
	 * @param className
	 *            类的全名称
	 * @param projectName
	 *            项目名称
	 * @return MessageParser对象
	 */
	private MessageParser loadProjectParserImpl(String className,
			String projectName) {

		ProjectClassLoader loader = ClassLoaderFactory
				.getProjectClassLoader(projectName);

		MessageParser parser = null;
		if (StringUtils.isNotEmpty(className)) {

			try {

				parser = (MessageParser) loader.loadClass(className)
						.newInstance();
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		if (parser == null) {
			log.error("load class [" + className + "] error!");
		}
		return parser;
	}

	/**
	 * 取得解析方式
	 * 
	 * @param name
	 *            报文的类型（REGEXP,XPATH......）
	 * @return
	 */

	public String getParserImpl(String name) {
		// Returns the configured class name, not an instance, or null for an unknown mode.
		return this.propConfig.getProperty(name);
	}

}
