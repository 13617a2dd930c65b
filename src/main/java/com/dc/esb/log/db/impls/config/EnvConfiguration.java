/*
 * Loads conf/mongoConfig.xml under the ESB install root into a static map of name/value properties
 * once, when the lazily created singleton is first requested, and answers lookups from that map.
 * The constructor also sets the install path system property, which getInstallPath and
 * getUploadPath read. Load failures are printed and swallowed, leaving the map empty, so lookups
 * return null and isRuntime returns false.
 */
package com.dc.esb.log.db.impls.config;

import com.dc.esb.log.db.interfaces.config.IEnvConfiguration;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class EnvConfiguration implements IEnvConfiguration {
	private static String DALNOVEX_CONFIG = ESBConfig.getConfig()
			.getInstallRoot()+ File.separator
			+ "conf" + File.separator + "mongoConfig.xml";

	private static String NODE_PROP = "prop";
	private static String NODE_PROXOOL = "env-proxool";
	private static String DEFAULT_UPLOAD_FOLDER = "upload";

	private static Map<String, Object> props = new HashMap<String, Object>();
	private static IEnvConfiguration instance = null;

	public static IEnvConfiguration getInstance() {
		if (instance == null) {
			synchronized (EnvConfiguration.class) {
				if (instance == null)
					instance = new EnvConfiguration();
			}
		}
		return instance;
	}

	private EnvConfiguration() {
		System.out.println("开始加载解析 " + DALNOVEX_CONFIG + " 文件！");

		try {
			// Falls back to com.dc.db.esb_install_path and copies whichever value is found into
			// com.dc.db.install_path, the only property the getters read.
			String installpath = System.getProperty("com.dc.db.install_path");
			if (installpath == null) {
				installpath = System.getProperty("com.dc.db.esb_install_path");
			}
			if (installpath == null) {
				String message = "无法获得系统参数 com.dc.db.install_path ！";
				System.out.println(message);
			} else {
				System.setProperty("com.dc.db.install_path", installpath);
			}

			// 加载文件
			File dcFile = new File(DALNOVEX_CONFIG);
			// A missing file makes load throw, so control jumps to the catch below and the
			// existence message that follows is not printed.
			load(dcFile);

			if (!dcFile.exists()) {
				String message = "无法加载文件 " + dcFile.getAbsolutePath() + " ！";
				System.out.println(message);
			}

			System.out.println("结束加载解析 " + DALNOVEX_CONFIG + " 文件！");

		} catch (Exception e) {
			System.out.println("加载解析 " + DALNOVEX_CONFIG + " 文件出错！");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public String getInstallPath() {
		return System.getProperty("com.dc.db.install_path");
	}

	@Override
	public Object getEnvProperties(String key) {
		return props.get(key);
	}

	@Override
	public String getUploadPath() {
		// With env.upload.path set, that path is returned; otherwise the install path plus
		// "upload" is returned. Either folder is created if absent, so this getter writes to the
		// file system.
		Object UPLOADPATH = this.getEnvProperties("env.upload.path");
		if (UPLOADPATH != null) {
			File uploadFolder = new File((String) UPLOADPATH);
			if (!uploadFolder.exists())
				uploadFolder.mkdirs();

			return (String) UPLOADPATH;
		} else {
			String property = System.getProperty("com.dc.db.install_path");
			property += File.separator + DEFAULT_UPLOAD_FOLDER;

			File uploadFolder = new File(property);
			if (!uploadFolder.exists())
				uploadFolder.mkdirs();

			return property;
		}
	}

	private static void load(File file) throws Exception {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			Document doc = DocumentHelper.createDocument();
			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = reader.read(in);

			Element root = doc.getRootElement();

			List<Element> elements = root.elements();
			for (Element ele : elements) {
				String nodeName = ele.getName();
				// Only direct children of the root named prop, in any case, are kept; a later prop
				// with the same name overwrites an earlier one, and the text is stored untrimmed.
				// For example, <prop name="env.isruntime">true</prop> maps env.isruntime to
				// "true".
				if (NODE_PROP.equalsIgnoreCase(nodeName)) {
					String name = ele.attributeValue("name");
					String value = ele.getText();
					props.put(name, value);
				}
			}

		} catch (FileNotFoundException e) {
			String message = "无法加载文件 " + file.getAbsolutePath() + " ！";
			throw new Exception(message);
		} catch (DocumentException e) {
			String message = "解析文件 " + file.getAbsolutePath() + " 异常！";
			throw new Exception(message);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	@Override
	public boolean isRuntime() {
		Object ISRUNTIME = this.getEnvProperties("env.isruntime");
		if (ISRUNTIME == null) {
			return false;
		}
		// Compares the raw stored text, so a value with surrounding whitespace reads as false.
		return ((String) ISRUNTIME).equalsIgnoreCase("true");
	}
}
