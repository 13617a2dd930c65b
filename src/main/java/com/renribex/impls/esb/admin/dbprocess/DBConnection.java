/*
 * Reads the database access entries from the configured XML, registers each with DataStoreMan,
 * records which connection mode they ask for, and hands out JDBC connections by that mode. init()
 * fills the static flags and the default entry's properties; getConnection and
 * getIndependentConnection read them and rerun init() after a failure. In pool and Proxool
 * datasource modes, init() also configures Proxool once, guarded by isCreated, which shutDown and
 * reset consult. Instances add only a per-table metadata cache.
 */
package com.renribex.impls.esb.admin.dbprocess;

import com.dc.datastore.DataStoreMan;
import com.dc.datastore.PMException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.ConnectionConfig;
import com.dc.esb.monitor.impls.DBMetaData;
import com.dc.esb.monitor.view.datasourceMng.DataSourceFileHelper;
import com.dc.xml.binding.ExtDigesterHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.naming.java.javaURLContextFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.admin.jndi.ProxoolJNDIHelper;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DBConnection {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DBConnection.class);
	
	/**
	 * Name of the access entry whose properties become configs and ConnectionConfig's properties.
	 */
	public static final String DEFAULT_DBPROVIDER = "esbmonitor";
	
	/**
	 * Mode flags set by init(). No code here sets them back to false, so they accumulate across
	 * entries and across repeated init() calls.
	 */
	private static boolean useProxoolDataSource = false;
	private static boolean useDataSource = false;
	private static boolean usePool = false;
	
	/**
	 * Properties of the esbmonitor entry. This is null until init() has found that entry, and
	 * every connection path reads its keys.
	 */
	private static Properties configs;
	
	private static DBConnection instance = null;
	
	/**
	 * Field-type maps keyed by table name, filled lazily by getMetaMap.
	 */
	private Map<String,Map> cacheMetaMap=null;
	
	public static void init() {
		String instroot = ESBConfig.getConfig().getInstallRoot();
		NodeList nlist = null;
		try {
		if (instroot == null) {
			if (log.isErrorEnabled()) {
				log.error("无法加载ESBClient配置,请检查[-Dcom.bis.install_path]参数");
			}
		}
		// The digester template and its rules are loaded from the install root's conf directory
		// before the database config is parsed.
		File templateFile = new File(instroot + File.separator + "conf", "dbtemplate.rule.xml");
		File templateRule = new File(instroot + File.separator + "conf", "dbtemplate.xml");
		ExtDigesterHelper.load(templateFile.toURL(), DBConnection.class.getClassLoader(), templateRule.toURL());

			InputStream in = DbConfigFactory.getDbConfig();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the configuration file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element element = factory.newDocumentBuilder().parse(in).getDocumentElement();
			in.close();
			nlist = element.getChildNodes();
		} catch (IOException e1) {
			if (log.isErrorEnabled()) log.error("获取数据库配置文件IO出错！", e1);
		} catch (SAXException e2) {
			if (log.isErrorEnabled()) log.error("获取数据库配置文件SAX出错！", e2);
		} catch (ParserConfigurationException e3) {
			if (log.isErrorEnabled()) log.error("获取数据库配置文件ParserConfiguration出错！", e3);
		}
			
		ConnectionConfig connConfig = ConnectionConfig.getConfig();
		
		// Each element named access, in any case, becomes one Properties set holding its name
		// attribute plus every prop child's name and text.
		for (int i = 0; i < nlist.getLength(); i++) {
					
			Node item = nlist.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE && "access".equalsIgnoreCase(item.getNodeName())) {
				Properties props = new Properties();
				props.setProperty("name", item.getAttributes().getNamedItem("name").getNodeValue());
				NodeList children = item.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					Node child = children.item(j);
					if (child.getNodeType() == Node.ELEMENT_NODE && "prop".equalsIgnoreCase(child.getNodeName())) {
						String key = child.getAttributes().getNamedItem("name").getNodeValue();
						String value = child.getTextContent();
						
						if("db.jdbc.password".equals(key))
						{
							// If decryption throws, value still holds the stored text, and that
							// text is kept as the password.
							try {
								value = DataSourceFileHelper.DencodePasswd(value);
							} catch (Exception e) {
								log.error("解密dbconfig.xml出错", e);
							}
						}
						
						props.setProperty(key, value);
					}
				}
				
				// Every access entry is registered, not only the default one.
				DataStoreMan.getInstance().addConfig(props);
				
				// The datasource check stands alone, while proxooldatasource and pool form an
				// else-if chain. A single entry matches at most one mode, but two entries, say
				// pool and datasource, turn on both flags; getConnection then uses the pool
				// because it tests usePool first.
				if (props.getProperty("db.jdbc.connection.mode") != null && props.getProperty("db.jdbc.connection.mode").equalsIgnoreCase("datasource")) {
					useDataSource = true;
					connConfig.setUseDataSource(true);
				}
				if (props.getProperty("db.jdbc.connection.mode") != null && props.getProperty("db.jdbc.connection.mode").equalsIgnoreCase("proxooldatasource")) {
					useProxoolDataSource = true;
					connConfig.setUseProxoolDataSource(true);
				}
				else if (props.getProperty("db.jdbc.connection.mode") != null && props.getProperty("db.jdbc.connection.mode").equalsIgnoreCase("pool")) {
					usePool = true;
					connConfig.setUsePool(true);
				}
				
				// When several entries are named esbmonitor, the last one read wins.
				if (props.getProperty("name").equalsIgnoreCase(DEFAULT_DBPROVIDER)) {
					configs = props;
					connConfig.setProperties(configs);
				}
			}
		}
		// isCreated is set before Proxool is configured, so a failed setup is not retried by later
		// init() calls until reset() clears it.
		if(!isCreated){
			if (usePool || useProxoolDataSource) {
				
				isCreated = true;
				try {
					InputStream proxool_in =DbConfigFactory.getDbProxool();
					SAXReader reader=new SAXReader();
					// do not resolve external entities from the proxool configuration
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Document xmlDoc=reader.read( proxool_in);
					org.dom4j.Element root=xmlDoc.getRootElement();
					// Only property elements under proxool/driver-properties are scanned. The one
					// named password is decrypted in place, so the XML passed to Proxool carries
					// the plain value.
					List elements=root.element("proxool").element("driver-properties").elements("property");
					for( Iterator it=elements.iterator(); it.hasNext();){
						org.dom4j.Element element=(org.dom4j.Element) it.next();
						Attribute name=element.attribute("name");
						if("password".equals(name.getText())){
							Attribute value=element.attribute("value");
							String password=value.getText();
							String pwd_decrypt=DESKey.desDecrypt(password,"DES_KEY_PLACEHOLDER");
							value.setText(pwd_decrypt);
						}					
					}
					// The edited dom4j tree is serialized back to text because JAXPConfigurator
					// reads an InputSource.
					String xmlProxool=xmlDoc.asXML();					
					InputSource src=new InputSource(new StringReader( xmlProxool));
					// Pool mode only configures Proxool. getConnection then reaches the pool
					// through the proxool. URL prefix plus db.jdbc.datasource, so that value has
					// to match the configured alias.
					if (usePool) {
							JAXPConfigurator.configure(src, false);} 
					else if (useProxoolDataSource) {
						JAXPConfigurator.configure(src, false);
						Properties info = new Properties();
						info.setProperty("jndi-name", getConfigs().getProperty("db.jdbc.datasource"));
						info.setProperty("java.naming.factory.inital", javaURLContextFactory.class.getName());
						info.setProperty("java.naming.factory.url.pkgs", "org.apache.naming");
						org.dom4j.Node aliasNode=root.selectSingleNode("proxool").selectSingleNode("alias");
						String proxoolName=aliasNode.getText();
						ProxoolJNDIHelper.registerDatasource(proxoolName,info);
					}
					proxool_in.close();
				} catch (DocumentException e1) {
					e1.printStackTrace();
				}catch (ProxoolException e) {

					e.printStackTrace();
				} catch (Exception e) {

					e.printStackTrace();
				}
					
			}
							
		}
	}

    /**
     * True once Proxool setup has been attempted; shutDown calls Proxool only when it is set.
     */
    private static boolean isCreated = false;
    
	private static String proxoolDriver = "org.logicalcobwebs.proxool.ProxoolDriver";

	private boolean hasInit = false;
	
	/**
	 * Each new instance reruns the static init(), so the configuration is read again and
	 * DataStoreMan.addConfig is called again for every entry.
	 */
	public DBConnection() {
		cacheMetaMap=new HashMap<String,Map>();
		_init();
	}
	
	private void _init() {
			init();
	}
	
	/**
	 * Builds the shared instance on first use, and building it is what runs init() for callers
	 * that go through here.
	 */
	public static DBConnection getInstance() {
		if (instance == null)
			instance = new DBConnection();
		return instance;
	}
	
	/**
	 * For the direct mode, a null from getConnectionDirect is treated as a failure, so the
	 * DataStoreMan fallback runs.
	 */
	public static Connection getIndependentConnection(String providerName) throws DBException {
		try {
			// Any pool or datasource mode goes through getConnection(), so monitor nodes get the
			// proxied connection here too. Direct mode falls back to the named DataStoreMan
			// provider after rerunning init().
			if (useDataSource || usePool || useProxoolDataSource)
				return getConnection();
			else {
				try {
					Connection directConn = getConnectionDirect();
					if (directConn == null)
						throw new SQLException("获取数据库连接失败");
					return directConn;
				} catch (Throwable e) {
					init();
					return DataStoreMan.getInstance().getDataStore(providerName).getIndependentConnection();
				}
			}
		} catch (Exception e) {
			// Every failure reaches the caller as a DBException; a PMException gets a fixed
			// message instead of its own.
			if (log.isErrorEnabled()) log.error(e.getMessage(),e);
			if (e instanceof PMException)
				throw new DBException("获取数据库链接异常");
			throw new DBException(e.getMessage());
		}
	}
	
	public static void shutDown(){
		if(isCreated){
			log.info("STOP DB all connections !");
			ProxoolFacade.shutdown();
		}
		else{
			log.info("连接池 已断开连接");
		}
	}
	
	/**
	 * Shuts Proxool down and clears isCreated, so the init() that follows configures Proxool
	 * again. The mode flags keep any true values they already had.
	 */
	public static void reset(){
		isCreated = false;
		ProxoolFacade.shutdown();
		init();
	}
	
	/**
	 * Same as getConnection(true), so monitor nodes receive the proxied connection.
	 */
	public static Connection getConnection() throws DBException {
		return getConnection(true);
	}
	
	/**
	 * Any failure while connecting triggers init(); a missing connection is then reported as a
	 * DBException.
	 */
	public static Connection getConnection(boolean proxyable) throws DBException {
		try {
			Connection conn = null;
			
			try {
				// Modes are tried in a fixed order: pool, JNDI datasource, Proxool datasource,
				// then a direct DriverManager connection.
				if (usePool) {
					Class.forName(proxoolDriver);
					conn = DriverManager.getConnection("proxool." + getConfigs().getProperty("db.jdbc.datasource"));
					if(log.isDebugEnabled()) {
						log.debug("取得一个连接，连接方式：连接池");
					}
					
				}
				else if (useDataSource) {
					InitialContext context = new InitialContext();
					DataSource dataSource = (DataSource) context.lookup(getConfigs().getProperty("db.jdbc.datasource"));
					conn = dataSource.getConnection();
					if(log.isDebugEnabled()) {
						log.debug("取得一个连接，连接方式：中间件数据源");
					}
				}
				else if (useProxoolDataSource) {
					InitialContext context = new InitialContext();
					DataSource dataSource = (DataSource) context.lookup(getConfigs().getProperty("db.jdbc.datasource"));
					conn = dataSource.getConnection();
					if(log.isDebugEnabled()) {
						log.debug("取得一个连接，连接方式：proxool数据源");
					}
				}
				else {
					conn = getConnectionDirect();
					if(log.isDebugEnabled()) {
						log.debug("取得一个连接，连接方式：直连");
					}
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
				init();
			}
			
			if (conn == null)
				throw new DBException("获取数据库链接异常");
			
			// Connections from either JNDI lookup are switched to auto-commit; pool and direct
			// connections are returned in whatever commit mode they arrive with.
			if (isUseDataSource() || isUseProxoolDataSource()) {
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					throw new DBException(e);
				}
			}
			
			// only monitor nodes (node type -1) get the proxied connection
			if(!proxyable || ESBConfig.getConfig().getNodeType() != -1)
				return conn;
			
			return ConnectionProxyHandler.newInstance(conn);
			
		} catch (Exception e) {
			if (log.isErrorEnabled()) log.error(e.getMessage(),e);
			if (e instanceof PMException)
				throw new DBException("获取数据库链接异常");
			throw new DBException(e.getMessage());
		}
	}
	
	/**
	 * Opens one connection through getConnection with whatever static settings the class holds,
	 * then discards it.
	 */
	public static final void main(String args[])throws DBException{
		getConnection();
	}

	
	public static boolean isUseDataSource() {
		return useDataSource;
	}

	public static boolean isUseProxoolDataSource() {
		return useProxoolDataSource;
	}

	
	public static boolean isUsePool() {
		return usePool;
	}

	/**
	 * Uses the driver, URL, user and password from configs, where the password is the value init()
	 * already decrypted. Any exception, including configs being null, is logged and turned into a
	 * null return, which both callers check.
	 */
	private static Connection getConnectionDirect() {
		Connection conn = null;
		try {
			
			Class.forName(getConfigs().getProperty("db.jdbc.driver"));
			String pwd_encrypt=getConfigs().getProperty("db.jdbc.password") ;
			conn = DriverManager.getConnection(getConfigs().getProperty("db.jdbc.url"), 
				getConfigs().getProperty("db.jdbc.user"), 
				pwd_encrypt);
		} catch (Exception e) {
			if (log.isErrorEnabled()) log.error("获取数据库连接失败",e);
			conn = null;
		}
		
		return conn;
	}
	/**
	 * Returns the cached map when one is stored. A null result from DBMetaData is stored too, but
	 * it reads back as a miss, so that table is queried again on every call.
	 */
	public Map getMetaMap(String tableName){
		if(cacheMetaMap.get(tableName)!= null)
			return cacheMetaMap.get(tableName);
		DBMetaData dbmd = new DBMetaData();
		Map map=dbmd.getFieldTypeMap(tableName);
		cacheMetaMap.put(tableName, map);
		return map;
	}

	/**
	 * Null until init() reads an entry named esbmonitor.
	 */
	public static Properties getConfigs() {
		return configs;
	}
	
}
