/*
 * Loads database connection settings once from an XML file under the install root's conf directory
 * and serves them by name. getConfig creates the single instance on its first call. The
 * constructor runs reload, which parses the file and copies the text of recognised child elements
 * into props. A load failure is printed and leaves props empty, so every getter then returns null.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.interfaces.IDBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DBConfig implements IDBConfig{

	public static final String URL = "url";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String DRIVER = "driver";
	public static final String DBMS = "dbms";

	private static MyLog log = MyLogHelper.getFactory().getLog(DBConfig.class);
	private static IDBConfig config;

	public Properties props  = new Properties();
	private DBConfig() {
		try {
			reload();
		} catch (DBException e) {

			e.printStackTrace();
		}
	}

	private void reload() throws DBException { 
		// The install root comes from the token server configuration.
		String instroot = TokenServerConfig.getConfig().getInstallRoot();
		NodeList nlist = null;
		Node item;
		FileInputStream in = null;
		try {
			if (instroot == null ){
				if (log.isErrorEnabled()) {
					log.error("无法加载FLOW_CHTROL配置,请检查[-Dflowconrol.install_path]参数");
				}
			}
			File dbconfig = new File(instroot+ File.separator+"conf", "flowcontrl_dbconfig.xml");
			in = new FileInputStream(dbconfig);
			// 禁止解析外部实体
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			// On success the stream is closed right after parsing; each failure branch below
			// closes it itself before wrapping the error in a DBException.
			Element element = factory.newDocumentBuilder().parse(in).getDocumentElement();
			in.close();
			// Only direct children of the root element are examined, so each setting must sit
			// exactly one level below it.
			nlist = element.getChildNodes();
		}  catch (IOException e) {
			log.debug("获取数据库配置文件IO出错！");
			if(in != null){
				try {
					in.close();
				} catch (IOException e1) {

					e1.printStackTrace();
				}
			}
			e.printStackTrace();
			throw new DBException("DBConnection获取数据库连接时IO出错！", e);

		} catch (SAXException e) {
			log.debug("获取数据库配置文件SAX出错！");
			if(in != null){
				try {
					in.close();
				} catch (IOException e1) {

					e1.printStackTrace();
				}
			}
			e.printStackTrace();
			throw new DBException("DBConnection获取数据库连接时SAX出错！", e);
		} catch (ParserConfigurationException e) {
			log.debug("获取数据库配置文件ParserConfiguration出错！");
			if(in != null){
				try {
					in.close();
				} catch (IOException e1) {

					e1.printStackTrace();
				}
			}
			e.printStackTrace();
			throw new DBException("DBConnection获取数据库连接时ParserConfiguration出错！", e);
		}
		// Matching is by exact element name, and unrecognised nodes such as whitespace text are
		// skipped. A repeated element overwrites the earlier value. Example: a url element with
		// text jdbc:x stores jdbc:x under the key url.
		for (int i = 0; i < nlist.getLength(); i++) {
			item = nlist.item(i);
			if (item.getNodeName().equals(URL)) {
				props.put(URL, item.getTextContent());
			} else if (item.getNodeName().equals(DRIVER)) {
				props.put(DRIVER, item.getTextContent());
			} else if (item.getNodeName().equals(USER)) {
				props.put(USER, item.getTextContent());
			} else if (item.getNodeName().equals(PASSWORD)) {
				props.put(PASSWORD, item.getTextContent());
			} else if (item.getNodeName().equals(DBMS)) {
				props.put(DBMS, item.getTextContent());
			}
		}
	}

	/**
	 * Created on the first call; later calls return the same instance without reading the file
	 * again.
	 */
	public static IDBConfig getConfig() {
		if (config == null) {
			config = new DBConfig();
		}
		return config;
	}

	/**
	 * Returns null for any name the file did not supply.
	 */
	@Override
	public String getProperty(String name) {		
		return props.getProperty(name);
	}

	@Override
	public String getUrl() {
		return props.getProperty(URL);
	}


	@Override
	public String getUser() {
		return props.getProperty(USER);
	}

	@Override
	public String getPassword() {
		return props.getProperty(PASSWORD);
	}

	@Override
	public String getDriver() {
		return props.getProperty(DRIVER);
	}
	@Override
	public String getDbms() {
		return props.getProperty(DBMS);
	}
}
