/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves: the
 * metadata manager that the bus reloads after a metadata file changes. loadMetaData parses every
 * metadata.xml below the folder named by the system property com.dc.governance.metadata_path (the
 * working folder when unset) and keeps the documents by file path.
 */
package com.dc.governance.metadata.impls.parser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class MetaDataManagerImpl {

	private static final MetaDataManagerImpl INSTANCE = new MetaDataManagerImpl();

	private final Map<String, Document> metadata = new HashMap<String, Document>();

	public static MetaDataManagerImpl getInstance() {
		return INSTANCE;
	}

	public synchronized void loadMetaData() throws Exception {
		metadata.clear();
		load(new File(System.getProperty("com.dc.governance.metadata_path", ".")));
	}

	private void load(File f) throws Exception {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					load(c);
				}
			}
		} else if ("metadata.xml".equals(f.getName())) {
			metadata.put(f.getPath(), DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f));
		}
	}

	public synchronized Map<String, Document> getMetaData() {
		return new HashMap<String, Document>(metadata);
	}
}
