/*
 * Caches JDBC metadata per table (column names, primary-key columns and column-to-type maps), plus
 * whether the database supports scroll-insensitive result sets. getInstance keeps one instance per
 * database name in a static map. Each lookup method is synchronized and consults its cache by the
 * exact table-name string. On a miss it opens a connection from DBConnection, queries
 * DatabaseMetaData, stores the result and closes the connection. All three table lookups resolve
 * schema and table name in the same way.
 */
package com.dc.esb.monitor.impls;

import com.dc.db.DBException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * provide scroll support, column, primary key and field type information
 */
public class DBMetaData {

	
	private static MyLog log = MyLogHelper.getFactory().getLog(DBMetaData.class);

	/**
	 * This cache and the two below are keyed by the table name exactly as passed, so t and T are
	 * cached separately. No entry is ever removed in this class.
	 */
	private Map columnCache = new HashMap(101);
	
	private Map fieldTypeCache = new HashMap(101);

	private Map primaryKeyCache = new HashMap(101);

	/**
	 * Set only after a successful check, so a failed check is retried on the next call.
	 */
	private boolean inited = false;

	private boolean supportSRS;

	private String dbName;
	
	private static Map metadatas = new HashMap(5);

	/**
	 * Synchronized on the class so that concurrent callers share one instance per name. A null
	 * name returns null and creates nothing.
	 */
	public static synchronized DBMetaData getInstance(String dbName){
		if(dbName == null){
			return null;
		}
		DBMetaData md = (DBMetaData)metadatas.get(dbName);
		if(md == null &&dbName != null){
			md = new DBMetaData(dbName);
			metadatas.put(dbName , md);
		}
		return md;		
	}
	
	/**
	 * Instances made here have no database name and are not registered in the shared map.
	 */
	public DBMetaData(){
		
	}
	
	DBMetaData(String dbName){
		this.dbName = dbName;
	}
	
	/**
	 * 检测当前的数据库是否支持滚动结果集、当出现异常时抛出
	 * DBException。
	 * 
	 * @return
	 */
	public synchronized boolean supportScrollResultSet() {
		if (!inited) {
			Connection conn = null;
			try {
				DBConnection.getInstance();
				conn = DBConnection.getConnection();
				DatabaseMetaData md = conn.getMetaData();
				supportSRS = md.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
				inited = true;
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("检测当前数据库是否支持滚动结果集出现SQLException",e);
				}
				// Any failure, including one while obtaining the connection, surfaces as a
				// com.dc.db DBException and leaves inited false.
				throw new DBException("support_scroll_result_set_exception", e);
			} finally {
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException e) {
						if (log.isErrorEnabled()) {
							log.error(e, e);
						}
					}
			}
		}
		return supportSRS;
	}

	/**
	 * get column list of specified table from DB meta data.
	 * 
	 * @param tableName
	 * @return list of column names, null if no connection can be obtained.
	 */
	public synchronized List getcolumnList(String tableName){
		List list = (List)columnCache.get(tableName);
		if(list == null){
			Connection conn = null;
			ResultSet rs = null;
			try{
				DBConnection.getInstance();
				conn = DBConnection.getConnection();		
				DatabaseMetaData dmd = null;
				try {
					dmd = conn.getMetaData();
					// Example: esb.svc_log becomes schema ESB and table SVC_LOG. A name without a
					// dot takes the connected user name as its schema.
					String name = tableName.toUpperCase();
					String schema = null;
					int index = name.indexOf('.');
					if (index > -1) {
						schema = name.substring(0, index);
						name = name.substring(index + 1);
					}
					if (schema == null) {
						schema = dmd.getUserName();
					}
					list = new ArrayList();	
					rs = dmd.getColumns(null, schema, name, null);
					while (rs.next()) {
						// Column names are lower-cased. An unknown table yields an empty list,
						// which is cached like any other result.
						list.add(rs.getString("COLUMN_NAME").toLowerCase());
					}
					if(log.isDebugEnabled()){
						log.debug("TABLE_NAME:" + name);
					    log.debug("Columns:" + list.toString());
					}
					columnCache.put(tableName , list);
				} catch (SQLException e) {
					if (log.isErrorEnabled()) {
						log.error("获取数据库表字段列表时出现异常", e);
					}
					throw new DBException("get_column_list_exception", e);
				}
			}catch(com.renribex.impls.esb.admin.dbprocess.exception.DBException e1){
				if(log.isErrorEnabled()){
					log.error(e1, e1);
				}
				return null;
			}finally{
			   // The result set and the connection are closed on every path; close failures are
			   // only logged.
			   if(rs!=null){
				   try{
					   rs.close();
				   }catch(SQLException e){
					   if(log.isErrorEnabled()){
						   log.error(e, e);
					   }
				   }
			   }
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException e) {
						if (log.isErrorEnabled()) {
							log.error(e, e);
						}
					}
			}	
		}
		return list;
	}

	/**
	 * get primary key list of specified table from DB meta data.
	 * 
	 * @param tableName
	 * @return list of primary key names
	 */
	public synchronized List getPrimaryKeyList(String tableName){
		List list = (List)primaryKeyCache.get(tableName);
		if(list == null){
			ResultSet rs = null ;
			Connection conn = null;
			DatabaseMetaData dmd = null;			
			try {
			    DBConnection.getInstance();
				conn = DBConnection.getConnection();				
				dmd = conn.getMetaData();				
				String name = tableName.toUpperCase();
				String schema = null;
				int index = name.indexOf('.');
				if (index > -1) {
					schema = name.substring(0, index);
					name = name.substring(index + 1);
				}
				
				if (schema == null) {
					schema = dmd.getUserName();
				}
				list = new ArrayList();
				rs = dmd.getPrimaryKeys(null, schema, name);
				while (rs.next()) {
					list.add(rs.getString("COLUMN_NAME").toLowerCase());
				}
				if(log.isDebugEnabled()){
					log.debug("TABLE_NAME:" + name);
				    log.debug("Primary Key:" + list.toString());
				}
				primaryKeyCache.put(tableName , list);
			}catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("获取数据库表主键列表时出现异常", e);
				}
				throw new DBException("get_primary_key_list_exception", e);
			}finally{
				if(rs!=null){
			    try{
			    	rs.close();
			    }catch(SQLException e){
			    	if(log.isErrorEnabled()){
			    		log.error(e, e);
			    	}
			    }
			 }
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException e) {
						if (log.isErrorEnabled()) {
							log.error(e, e);
						}
					}
			}
		}	
		return list;
	}
	
	/**
	 * construct column / field type mapping information for specified table
	 * @param tableName the table name
	 * @return map <column name, field type>
	 */
	public synchronized Map getFieldTypeMap(String tableName){
		Map map = (Map)fieldTypeCache.get(tableName);
		if(map == null){
			Connection conn = null;
			DatabaseMetaData dmd = null;
			ResultSet rs = null ;
			try {
				DBConnection.getInstance();
				conn = DBConnection.getConnection();					
				dmd = conn.getMetaData();
				String name = tableName.toUpperCase();
				String schema = null;
				int index = name.indexOf('.');
				if (index > -1) {
					schema = name.substring(0, index);
					name = name.substring(index + 1);
				}
				if (schema == null) {
					schema = dmd.getUserName();
				}
				map = new HashMap();
				rs = dmd.getColumns(null, schema, name, null);
				while (rs.next()) {
					// DATA_TYPE is the java.sql.Types code, so a VARCHAR column maps to 12 and an
					// INTEGER column to 4.
					map.put(rs.getString("COLUMN_NAME").toLowerCase(), new Integer(rs.getInt("DATA_TYPE")));
				}
				if(log.isDebugEnabled()){
					log.debug("TABLE_NAME:" + name);
				    log.debug("column/type:" + map.toString());
				}
				// Cached only after all rows are read. The returned map is the cached instance
				// itself, so changes a caller makes affect later lookups.
				fieldTypeCache.put(tableName , map);
			}catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("获取数据库表字段类型映射时出现异常", e);
				}
				throw new DBException("get_field_type_map_exception", e);
			}finally{
				if(rs!=null){
			    try{
			    	rs.close();
			    }catch(SQLException e){
			    	if(log.isErrorEnabled()){
			    		log.error(e, e);
			    	}
			    }
			 }
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException e) {
						if (log.isErrorEnabled()) {
							log.error(e, e);
						}
					}
			}
		}
		return map;
		
	}
	
	
}
