/*
 * Implements IConstraints using connection settings read from conf/dbconfig.xml under the install
 * root. The constructor gets a connection through getConnection, which parses the XML into map on
 * first use via init. It then passes the connection to load, which closes it when done. Any
 * failure during construction is logged rather than thrown, so an instance is always created.
 */
package com.renribex.impls.esb.admin.dbprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.exception.IConstraints;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrclConstraintsImpl implements IConstraints {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(OrclConstraintsImpl.class);
	
	/**
	 * Holds url, driver, user and password as read by init; an absent driver entry is what
	 * triggers init.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	
	public OrclConstraintsImpl() {
		try {
			Connection conn = getConnection();
			load(conn);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
	}

	/**
	 * Returns null for every constraint ID.
	 */
	@Override
	public String getMessge(String constraintsID) {
		return null;
	}
	
	/**
	 * Takes ownership of conn: the finally block closes the statement and then the connection
	 * whether or not the query succeeds.
	 */
	private Map<String, Constraint> load(Connection conn) throws SQLException {
		Map<String, Constraint> cMap = new HashMap<String, Constraint>();
		Statement st = null;
		try {
			st = conn.createStatement();
            String sql = "";
    
            ResultSet resultSet = st.executeQuery(sql);
            
            ResultSetMetaData rsmd = resultSet.getMetaData();
            int colCounts = rsmd.getColumnCount();

            while (resultSet.next()) {
                for (int i = 0; i < colCounts; i++) {
                    String keyName = rsmd.getColumnName(i);
                    String.valueOf(resultSet.getObject(keyName));
                    
                    if (keyName.equalsIgnoreCase("CONSTRAINT_NAME")) {
                    }
                    if (keyName.equalsIgnoreCase("CONSTRAINT_TYPE")) {
                    }
                    if (keyName.equalsIgnoreCase("TABLE_NAME")) {
                    }
                    if (keyName.equalsIgnoreCase("R_CONSTRAINT_NAME")) {
                    }
                }
            }
		} catch (SQLException e) {
            throw e;
        } finally {
        	try {
        		if (st != null) st.close();
				if (conn != null) conn.close();
        	} catch (SQLException e) {
        		throw e;
        	}
        }
		return cMap;
	}
	
	
	private void init() throws Exception {
		NodeList nlist = null;
		try {
			String instroot = ESBConfig.getConfig().getInstallRoot();
			if (instroot == null) {
				if (log.isErrorEnabled()) {
					log.error("无法加载ESBClient配置,请检查[-Dcom.bis.install_path]参数");
				}
			}
			File dbconfig = new File(instroot + File.separator + "conf",
					"dbconfig.xml");

			// A missing file makes FileInputStream throw FileNotFoundException, which the catch
			// passes on to the caller.
			InputStream in = new FileInputStream(dbconfig);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// XInclude processing and entity-reference expansion are switched off along with the
			// two entity features above.
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Element element = builder.parse(in).getDocumentElement();
			in.close();
			
			nlist = element.getChildNodes();
			
		} catch (Exception e1) {
			throw e1;
		}
		
		// Only direct children of the root element are read, matched by exact name. Each one's
		// full text content, whitespace included, becomes the value, and a repeated element
		// overwrites the earlier one.
		for (int i = 0; i < nlist.getLength(); i++) {
			Node item = nlist.item(i);
			if (item.getNodeName().equals("url")) {
				map.put("url", item.getTextContent());
			} else if (item.getNodeName().equals("driver")) {
				map.put("driver", item.getTextContent());
			} else if (item.getNodeName().equals("user")) {
				map.put("user", item.getTextContent());
			}else if (item.getNodeName().equals("password")) {
				map.put("password", item.getTextContent());
			}
		}
	}
	
	/**
	 * 按dbconfig.xml的配置创建数据库连接
	 * 
	 * @return 数据连接
	 */
	private Connection getConnection() throws Exception {
		Connection conn = null;
		// The file is parsed only on first use; later calls reuse map.
		if (map.get("driver") == null) {
			this.init();
		}

		// Sets a process-wide property; System.setProperty throws NullPointerException if no
		// driver element was found.
		System.setProperty("jdbc.drivers", map.get("driver"));
		try {
			try {
				// A missing driver class is only logged, so the connection attempt still goes
				// through whatever drivers DriverManager already has.
				Class.forName(map.get("driver"));
			} catch (ClassNotFoundException e) {
				log.debug("查找driver时ClassNotFoundException");
				e.printStackTrace();
			}
			conn = DriverManager.getConnection(map.get("url"),
					map.get("user"), map.get("password"));
			// Connections returned here need an explicit commit for changes to persist.
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			throw e;
		}
		return conn;
	}

}
