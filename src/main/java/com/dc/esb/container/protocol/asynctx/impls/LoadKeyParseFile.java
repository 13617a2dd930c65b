/*
 * Loads keyparser.xml from the install root into a dom4j Document once and shares it through a
 * lazily created singleton. External entities are turned off before parsing.
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

class LoadKeyParseFile {
	
	private static LoadKeyParseFile instance = null;
	
	/**
	 * Stays null when the file is missing or cannot be parsed.
	 */
	private Document doc = null;
	
	public Document getDoc() {
		return doc;
	}
	
	private LoadKeyParseFile() {
		init();
	}
	
	/**
	 * The class lock is taken only on the first calls, and the null check is repeated inside it so
	 * only one instance is built.
	 */
	public static LoadKeyParseFile getInstance() {
		if(instance == null) {
			synchronized(LoadKeyParseFile.class){
				if(instance==null){
					instance = new LoadKeyParseFile();
				}
			}
		}
		return instance;
	}
	
	private void init() {              
		String fpath = ESBConfig.getConfig().getInstallRoot() + File.separator + "keyparser.xml";
		FileInputStream fis = null;
		SAXReader reader = new SAXReader();
		// 不解析外部实体
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		try {
			fis = new FileInputStream(fpath);
			doc = reader.read(fis);
		} catch (FileNotFoundException e) {
			// Failures are only printed; because init runs once, the singleton keeps a null
			// document from then on.
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
}
