/*
 * Loads keyparser.xml from the configured install root into a dom4j Document once, and hands that
 * same document to every caller through a lazily created singleton. If the file is missing or
 * cannot be parsed, the error is printed and getDoc returns null for the life of the process,
 * because the load is never retried.
 */
package com.dc.esb.container.service.utils;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 加载keyparser配置文件
 *
 */
 class LoadKeyParseFile {

	private static LoadKeyParseFile instance = null;
	private Document doc = null;

	public Document getDoc() {
		return doc;
	}

	private LoadKeyParseFile() {
		init();
	}

	/**
	 * 得到本类的单例对象
	 * 
	 * @return
	 */
	public static LoadKeyParseFile getInstance() {
		// The outer check skips locking once the instance exists; the inner check keeps two
		// threads that both saw null from loading the file twice.
		if (instance == null) {
			synchronized (LoadKeyParseFile.class) {
				if (instance == null) {
					instance = new LoadKeyParseFile();
				}
			}
		}
		return instance;
	}

	/**
	 * 读取安装目录下的keyparser.xml配置文件
	 */
	private void init() {
		String file = "keyparser.xml";
		String fpath = ESBConfig.getConfig().getInstallRoot()
				+ File.separator + file;

		FileInputStream fis = null;
		SAXReader reader = new SAXReader();
		try {
			fis = new FileInputStream(fpath);
			doc = reader.read(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

}
