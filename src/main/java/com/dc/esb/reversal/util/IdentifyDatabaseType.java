/*
 * Determines the database type once per process. It reads the DB config document and keeps the
 * text of the prop element whose name attribute is db.jdbc.dbms. The singleton runs this lookup in
 * its constructor, getDatabaseType returns the stored value, and setDatabaseType can replace it. A
 * missing file or parse error is printed and leaves the type null.
 */
package com.dc.esb.reversal.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.dbprocess.DbConfigFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class IdentifyDatabaseType {
	private static MyLog log = MyLogHelper.getFactory().getLog(IdentifyDatabaseType.class);
	private static IdentifyDatabaseType instance = null;
	private String databaseType = null;

	private IdentifyDatabaseType() {
		init();
	}

	public static IdentifyDatabaseType getInstance() {
		if (instance == null) {
			synchronized (IdentifyDatabaseType.class) {
				if (instance == null) {
					instance = new IdentifyDatabaseType();
				}
			}
		}
		return instance;
	}

	private void init() {

		String instroot = System.getProperty("com.dc.install_path");
		if (!isAbsolutePath(instroot)) {
			instroot = new File(instroot).getAbsolutePath();
		}

		InputStream fin = null;

		if (instroot == null) {
			try {
				throw new Exception("can not find com.dc.install_path");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// The XPath is absolute, so it is evaluated from the document root. If several props
			// match db.jdbc.dbms, the last one wins.
			fin = DbConfigFactory.getDbConfig();
			Document doc = new SAXReader().read(fin);
			Element root = doc.getRootElement();
			List<Node> list = root.selectNodes("/root/access/prop");
			for (Node nn : list) {
				// A prop without a name attribute makes getText throw a NullPointerException. That
				// is not one of the caught types, so it propagates out of the constructor and
				// getInstance.
				String name = nn.selectSingleNode("@name").getText();
				if ("db.jdbc.dbms".equalsIgnoreCase(name)) {
					databaseType = nn.getText();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}

	}

	// Null or empty paths count as absolute; only paths starting with "." are relative
	private static boolean isAbsolutePath(String url) {
		if (url == null || url.length() < 1) {
			return true;
		}
		if (url.startsWith("."))
			return false;
		return true;

	}

	/**
	 * Null when the config could not be read or has no db.jdbc.dbms prop, unless setDatabaseType
	 * has stored a value.
	 */
	public String getDatabaseType() {
		return this.databaseType;
	}
	
	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}
}
