/*
 * Stores and reads service metadata: each (service id, type, order) key is tied by a config record
 * to one row in schemaconfig and one in metadataconfig. Writes start in addMetadata, which checks
 * hasExist and then either rewrites the rows found through getMetadataRefs or inserts new ones. An
 * insert runs a named pre-statement carrying a millisecond "mark", fills the binary column of the
 * row with that mark over one shared connection, and reads the new id back with getIdByMark. Reads
 * go through getSchemas, which converts stored elements to text and groups them into flat maps;
 * getSchemasByTrans selects one of those maps by type.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.parse.XMLMetadataParse;
import com.dc.esb.monitor.impls.metadata.parse.XSDMetadataParse;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 系统元数据（Schema 与 XML）的存取操作
 */
public class SchemaSvc {
	
	private static final MyLog log = MyLogHelper.getFactory()
			.getLog(SchemaSvc.class);
	
	private static final String IN = "IN";
	
	private static final String OUT = "OUT";
	
	
	/**
	 * Key names for the maps that getSchemas builds; the _FN keys hold element names, and
	 * secondary files get an "_<index>" suffix on the data and _FN keys.
	 */
	public static final String SERVICE_PARAMETER_INDEX = "SERVICE_PARAMETER_INDEX";
	
	public static final String SERVICE_SERVICEID = "SERVICE_SERVICEID";
	
	public static final String SERVICE_METADATA_SCHEMA = "SERVICE_METADATA_SCHEMA";
	
	public static final String SERVICE_METADATA_SCHEMA_FN = "SERVICE_METADATA_SCHEMA_FN";
	
	public static final String SERVICE_METADAT_TYPE = "SERVICE_METADATA_TYPE";
	
	public static final String SERVICE_METADATA = "SERVICE_METADATA_DATA";
	
	public static final String SERVICE_METADATA_FN = "SERVICE_METADATA_DATA_FN";
	
	/**
	 * Holds the element name, which is also the grouping key in getSchemas.
	 */
	public static final String SERVICE_DB_TARID = "SERVICE_METADATA_ID";
	
	public static final String SERVICE_METADATA_SIZE = "SERVICE_METADATA_LENGTH";
	
	public static final String SERVICE_METADATA_SCHEMA_SIZE = "SERVICE_METADATA_SCHEMA_LENGTH";
	
	
	/**
	 * Reads both files fully into memory through getDataFromFile, which yields null for a path
	 * that is missing or not a regular file. A null File makes exists() throw a
	 * NullPointerException out of this method.
	 */
	public boolean addMetadata(String serviceid, String type, int order, File schemaFile, File metadataFile) throws Exception{
		// Only a null type is rejected; an empty type and any order value pass.
		if (serviceid == null || "".equals(serviceid) || type == null) {
			throw new Exception("无效的输入参数");
		}
		byte[] schema = getDataFromFile(schemaFile);
		byte[] metadata = getDataFromFile(metadataFile);
		if (hasExist(serviceid, type, order)) { //如果数据库中已经存在相关数据，则更新
			return updateMetadata(serviceid, type, order, schema, metadata);
		} else { //否则，需要添加数据
			return addMetadata(serviceid, type, order, schema, metadata);
		}
	}
	
	/**
	 * Repeats the existence check so that callers passing byte arrays directly also get
	 * update-instead-of-insert behaviour.
	 */
	public boolean addMetadata(String serviceid, String type, int order, byte[] schemaFile, byte[] metadataFile) throws Exception{
		if (serviceid == null || "".equals(serviceid) || type == null) {
			throw new Exception("无效的输入参数");
		}
		if (hasExist(serviceid, type, order)) { //如果数据库中已经存在相关数据，则更新
			return updateMetadata(serviceid, type, order, schemaFile, metadataFile);
		}//否则，按照如下方式执行
		Connection conn = null;
		try {
				// One connection is shared by _addSchema and _addMetadata; each turns off
				// auto-commit and commits its own update before control returns here.
				conn = DBConnection.getIndependentConnection("esbmonitor");
				// Separate helpers keep each stage's batch apart so every stage can be rolled back
				// on its own if the config insert fails.
				DBProcessHelper schemaHelper = new DBProcessHelper();
				DBProcessHelper metadataHelper = new DBProcessHelper();
				DBProcessHelper configHelper = new DBProcessHelper();
				
				String schemaId = _addSchema(conn, schemaHelper, schemaFile);
				String metadataId = _addMetadata(conn, metadataHelper, metadataFile);
				
				// A null id means that stage failed and already rolled itself back; no config
				// record is written then.
				if (schemaId == null || metadataId == null) {
					return false;
				}
				
				
				String sql = "addMetadataConfig";
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("serviceid", serviceid);
				param.put("type", type);
				param.put("innerorder", order);
				// Ids come back as strings. A non-numeric id raises a NumberFormatException, which
				// the DBException catch below does not handle, so it reaches the caller.
				param.put("schemaid", Integer.valueOf(schemaId));
				param.put("metadataid", Integer.valueOf(metadataId));
				
				try {
					conn.commit();
					configHelper.addBatch(new DBGhost(sql, param));
					configHelper.submit(); //提交记录到数据库中
				} catch (Exception e) {
					// Rolls back the connection, then the three helpers in reverse order of use. A
					// DBException from a helper rollback escapes to the outer catch, and the
					// method returns false.
					try {
						conn.rollback();
					} catch (SQLException e1) {
						
					}
					configHelper.rollback(null);
					metadataHelper.rollback(null);
					schemaHelper.rollback(null);
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
					return false;
				}
				
			return true;
		} catch (DBException e) {
			
		}  finally {
			// The connection is closed on every path, including the early returns.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return false;
	}
	
	/**
	 * Rewrites every stored pair for the key. If getMetadataRefs returns no rows, nothing is
	 * written and the result is still true. Any exception is logged and turned into false.
	 */
	public boolean updateMetadata(String serviceid, String type, int order, byte[] schemaFile, byte[] metadataFile) {
		
		Connection conn = null;
		try {
			conn = DBConnection.getIndependentConnection("esbmonitor");
			String schemaid = null;
			String metadataid = null;
			
			String sql = "getMetadataRefs";
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("serviceid", serviceid);
			map.put("type", type);
			// This lookup passes the order under "order", while hasExist and the insert pass it as
			// "innerorder".
			map.put("order", order);
			List<Map<String,String>> refs = DBProcessHelper.execute(sql, map);
			for (Map<String,String> item : refs) {
				schemaid = item.get("schemaid");
				metadataid = item.get("metadataid");
				if (!_updateSchema(conn, schemaid, schemaFile)) {
					return false;
				}
				// _updateSchema has already committed by this point, so this rollback only reaches
				// work not yet committed on the connection.
				if (!_updateMetadata(conn, metadataid, metadataFile)) {
					conn.rollback();
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return false;
	}
	
	/**
	 * Overwrites schemadata and refreshes mark with the current milliseconds as text, for the row
	 * whose id is appended to the SQL. A null id produces "id=null", which matches no row, and the
	 * method still returns true.
	 */
	private boolean _updateSchema(Connection conn, String schemaid, byte[] schemaFile) {
		
		PreparedStatement st = null;
		byte[] metadataXML = schemaFile;
		
		ByteArrayInputStream inStream = null;
		try {
			// Auto-commit stays off on the shared connection after this call; the commit and
			// rollback below end the unit of work.
			conn.setAutoCommit(false);
			st = conn.prepareStatement("update schemaconfig set schemadata = ?,mark = ? where id=" + schemaid + " ");
			inStream = new ByteArrayInputStream(metadataXML);
			st.setBytes(1, schemaFile);
			st.setString(2, String.valueOf((new Date()).getTime()));
			st.executeUpdate();
			conn.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				return false;
			}
			return false;
		}finally {

			try {
				if(inStream!=null){
					inStream.close();
				}
			} catch (Exception e) {

			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
			}
			
		} 
	}
	
	/**
	 * Same pattern as _updateSchema, but only the metadata column is written and mark is left
	 * unchanged.
	 */
	private boolean _updateMetadata(Connection conn, String metadataid, byte[] metadataFile) {
		PreparedStatement st = null;
		
		ByteArrayInputStream inStream = null;
		byte[] metadataXML = metadataFile;
		try {
			conn.setAutoCommit(false);
			st = conn.prepareStatement("update metadataconfig set metadata = ? where id=" + metadataid + " ");
			inStream = new ByteArrayInputStream(metadataXML);
			st.setBytes(1, metadataFile);
			st.executeUpdate();
			conn.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				return false;
			}
			return false;
		}finally {

			try {
				if(inStream!=null){
					inStream.close();
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
			}
			
		} 
	}
	
	
	
	/**
	 * 判断数据是否存在
	 * @param serviceid
	 * @param type
	 * @param order
	 * @return
	 */
	private boolean hasExist(String serviceid, String type, int order){
		// Any returned row counts as existing. A DBException is logged and read as "absent", which
		// sends the caller down the insert path.
		String sql = "hasExisteMetadata";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serviceid", serviceid);
		params.put("type", type);
		params.put("innerorder", order);
		try {
			List rest = DBProcessHelper.execute(new DBGhost(sql, params));
			if (rest != null && rest.size() > 0) {
				return true;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return false;
	}
	
	
	/**
	 * Two-step insert. The named statement addMetadataPre runs with the mark, then the data is
	 * written into rows holding that mark. For example, with mark 1234 the update matches
	 * mark=1234 and the id lookup queries mark='1234'.
	 */
	private String _addMetadata(Connection conn, DBProcessHelper helper, byte[] metadataFile) {
		String sql = null;
		// Two inserts within the same millisecond share a mark, and getIdByMark then returns the
		// first matching row.
		long mark = (new Date()).getTime();
		PreparedStatement st = null;
		
		ByteArrayInputStream inStream = null;
		byte[] metadataXML = metadataFile;
		try {
			conn.setAutoCommit(false);
			sql = "addMetadataPre";
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("mark", String.valueOf(mark));
			helper.addBatch(new DBGhost(sql, param));
			helper.submit();
			conn.setAutoCommit(false);
			st = conn.prepareStatement("update metadataconfig set metadata = ? ,mark=? where mark=" + mark + " ");
			// A null data array makes ByteArrayInputStream throw a NullPointerException here; it
			// is caught below, and the method returns null.
			inStream = new ByteArrayInputStream(metadataXML);
			st.setBytes(1, metadataFile);
			st.setString(2, String.valueOf(mark));
			st.executeUpdate();
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
			}
			try {
				helper.rollback(null);
			} catch (DBException e1) {
				if (log.isErrorEnabled()) {
					log.error(e1, e1);
				}
			}
			return null;
		}finally {

			try {
				if(inStream!=null){
					inStream.close();
				}
			} catch (Exception e) {

			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
			}
			
		} 
		// Reached only when the try block completed, because the catch returns first.
		return getIdByMark(mark, "metadataconfig");
	}
	
	private String _addSchema(Connection conn, DBProcessHelper helper, byte[] schemaFile) {
		String sql = null;
		// mark 作为临时标识，插入后据此回查记录 id
		long mark = (new Date()).getTime();
		PreparedStatement st = null;
		byte[] schemaXML = schemaFile;
		
		ByteArrayInputStream inStream = null;
		try {
			conn.setAutoCommit(false);
			
			// Same two-step pattern as _addMetadata, but this update writes only the data column,
			// so the row keeps the mark used to find it.
			sql = "preAddSchema";
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("mark", String.valueOf(mark));
			helper.addBatch(new DBGhost(sql, param));
			helper.submit();
			st = conn.prepareStatement("update schemaconfig set schemadata = ? where mark=" + mark + " ");
			inStream = new ByteArrayInputStream(schemaXML);
			// For a ByteArrayInputStream, available() equals the full array length, so the whole
			// schema is bound.
			st.setBinaryStream(1, inStream, inStream.available());
			st.executeUpdate();
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
			}
			try {
				helper.rollback(null);
			} catch (DBException e1) {
				if (log.isErrorEnabled()) {
					log.error(e1, e1);
				}
			}
			return null;
		}finally {

			try {
				if(inStream!=null){
					inStream.close();
				}
			} catch (Exception e) {

			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
			}
			
		} 
		return getIdByMark(mark, "schemaconfig");
	}
	
	
	
	private String getIdByMark(long mark, String tableName) {
		// The mark is compared as quoted text, matching the String.valueOf form stored by the
		// pre-statements.
		String sql = "select id from " + tableName + " where mark" + " ='" + mark + "'";
		try {
			List<Map<String, String>> rest = DBProcessHelper.doQuery(sql, null);
			// Only the first row is used; with no rows, or on a DBException, the result is null.
			for (Map<String, String> item : rest) {
				return item.get("id");
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return null;
	}
	
	
	/**
	 * Groups elements by element name into one map each. The service id, type and element name are
	 * set from the first element seen in the group. The list order follows HashMap key order.
	 */
	public List<Map<String,String>> getSchemas(String serviceId) {
		Map<String,Map<String,String>> retMap = new HashMap<String, Map<String,String>>();
		MetadataElementManager manager = new MetadataElementManager();
		IMetadataElement[] metadatas = manager.queryMetadataElementFromDB(serviceId);
		XSDMetadataParse xsdParser = new XSDMetadataParse();
		XMLMetadataParse xmlparser = new XMLMetadataParse();
		Map<String,Integer> schemaSize = new HashMap<String, Integer>();
		Map<String,Integer> metadataSize = new HashMap<String,Integer>();
		for (int i = 0; i < metadatas.length; i++) {
			IMetadataElement element = metadatas[i];
			String id = element.getElementName();
			String type = element.getType();
			String dateType = element.getDataType();
			String schemaData = null;
			String xmlData = null;
			String fn = element.getName();
			Map<String,String> map = null;
			if (retMap.get(id) != null) {
				map = retMap.get(id);
			} else {
				map = new HashMap<String, String>();
				map.put(SERVICE_SERVICEID, serviceId);
				map.put(SERVICE_METADAT_TYPE,type);
				map.put(SERVICE_DB_TARID, element.getElementName());
				if (log.isDebugEnabled()) {
					log.debug(i + ">>>" + element.getElementName());
				}
				retMap.put(id, map);
			}
			String name = element.getName();
			// A null data type throws here; types other than xsd or xml only create the group map.
			if (dateType.equalsIgnoreCase("xsd")) {
				schemaData = (String) xsdParser.conversion(element);
				// An element whose name starts with the service id is the primary file; any other
				// element is numbered as a secondary one.
				boolean isHost = name.startsWith(serviceId);
				int index = 0;
				if (isHost) {
					if (log.isDebugEnabled()) {
						log.debug("主XSD文件:[" + serviceId + "]->[" + fn + "]");
					}
					map.put(SERVICE_METADATA_SCHEMA, schemaData);
					map.put(SERVICE_METADATA_SCHEMA_FN, fn);
				} else {
					// Schema numbering starts at 1. Two secondary schemas get suffixes _1 and _2,
					// and SERVICE_METADATA_SCHEMA_SIZE ends as "2".
					if (schemaSize.get(id) == null) {
						schemaSize.put(id, new Integer(0));
					} 
					index = schemaSize.get(id).intValue() + 1;
					schemaSize.put(id, index);
					if (log.isDebugEnabled()) {
						log.debug("引用XSD文件:[" + serviceId + "]->File[" + fn + "]/index[" + index + "]");
					}
					map.put(SERVICE_METADATA_SCHEMA + "_" + index, schemaData);
					map.put(SERVICE_METADATA_SCHEMA_FN + "_" + index, fn);
					map.put(SERVICE_METADATA_SCHEMA_SIZE, String.valueOf(index));
				}
				
			} else if (dateType.equalsIgnoreCase("xml")) {
				xmlData = (String) xmlparser.conversion(element);
				boolean isHost = name.startsWith(serviceId);
				if (isHost) {
					if (log.isDebugEnabled()) {
						log.debug("主XML文件:[" + serviceId + "]->[" + fn + "]");
					}
					map.put(SERVICE_METADATA, xmlData);
					map.put(SERVICE_METADATA_FN, fn);
				} else {
					// XML numbering starts at 0. Three secondary files get suffixes _0, _1 and _2,
					// and SERVICE_METADATA_SIZE ends as "2".
					int index = 0;
					if (metadataSize.get(id) == null) {
						metadataSize.put(id, new Integer(0));
					} else {
						index = metadataSize.get(id).intValue() + 1;
						metadataSize.put(id, index);
					}
					
					if (log.isDebugEnabled()) {
						log.debug("引用XML文件:[" + serviceId + "]->File[" + fn + "]/index[" + index + "]");
					}
					map.put(SERVICE_METADATA + "_" + index, xmlData);
					map.put(SERVICE_METADATA_FN + "_" + index, fn);
					map.put(SERVICE_METADATA_SIZE, String.valueOf(index));
				}
			}
		}
		Iterator<String> sids = retMap.keySet().iterator();
		List<Map<String,String>> retSet = new ArrayList<Map<String,String>>();
		while (sids.hasNext()) {
			String sid = sids.next();
			retSet.add(retMap.get(sid));
		}
		return retSet;
	}
	
	
	/**
	 * Returns the whole content only for an existing regular file, otherwise null. The buffer is
	 * sized by available(), which for a file stream is its remaining byte count, and it is filled
	 * with a single read. Read errors are logged and give null.
	 */
	private byte[] getDataFromFile(File metadataFile) {
		if (metadataFile.exists() && metadataFile.isFile()) {
			FileInputStream fis = null;
			FileChannel fc = null;
			try {
				fis = new FileInputStream(metadataFile);
				fc = fis.getChannel();
				ByteBuffer bb = ByteBuffer.allocate(fis.available());
				fc.read(bb);
				return bb.array();
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			} finally {
				if (fc != null) {
					try {
						fc.close();
					} catch (IOException e1) {
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Splits at the last underscore: "SVC_01_IN" gives service id "SVC_01" and type "IN". An id
	 * with no underscore makes substring throw. Each call reloads everything through getSchemas
	 * and returns the first map whose type matches case-insensitively, or null if none does.
	 */
	public Map<String, String> getSchemasByTrans(String targetId) {
		int separator = targetId.lastIndexOf("_");
		String serviceid = targetId.substring(0,separator);
		String type = targetId.substring(separator + 1,targetId.length());
		List<Map<String,String>> list = getSchemas(serviceid);
		for (Map<String,String> map : list) {
			if (type.equalsIgnoreCase(map.get(SERVICE_METADAT_TYPE))) {
				return map;
			}
		}
		return null;
	}

}
