/*
 * Runs named SQL templates from a configured database provider, either as queries or as updates.
 * Each public entry point takes a DBGhost that carries a template id and a parameter record. It
 * looks up the template's SQL and uses isDynamic to pick one of two parser forms: the static form
 * binds every placeholder, and the dynamic form is parsed against the record itself. The chosen
 * path prepares a statement on a connection from DBConnection, binds parameters in the order the
 * parser returns them, and closes the result set, statement and connection itself. Query results
 * come back as a DBRecordSet or, through doQuery, as string maps with lower-cased keys.
 */
package com.dc.esb.monitor.impls;

import com.dc.db.DBRecord;
import com.dc.db.DBRecordSet;
import com.dc.db.DBUtil;
import com.dc.db.MultiDBHelper;
import com.dc.db.ResultMetaData;
import com.dc.db.SQLParser;
import com.dc.db.SQLTemplate;
import com.dc.db.SQLText;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DBTemplateHelper {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(DBTemplateHelper.class);
	
	/**
	 * Provider name used to look up both the templates and the parser; the no-argument constructor
	 * sets it to esbmonitor.
	 */
	private String dbName;
	
	/**
	 * Parser for the provider, used by the static query path and both update paths; the dynamic
	 * query path fetches its own from MultiDBHelper.
	 */
	private SQLParser parser;
	
	private static final String PARAMETER_TOKEN = "#";
	
	/**
	 * The parser is taken from the configured provider. An instance built with a provider name
	 * gets the parser for that provider.
	 */
	public DBTemplateHelper() {
		this("esbmonitor");
		this.parser = MultiDBHelper.getParser(dbName);
	}
	
	public DBTemplateHelper(String dbProvider) {
		this.dbName = dbProvider;
		this.parser = MultiDBHelper.getParser(dbName);
	}
	
	/**
	 * Same dispatch as query, but the rows are flattened through convert2Map, so a failed query
	 * gives an empty list here rather than null.
	 */
	public List<Map<String,String>> doQuery(DBGhost ghost){
		DBRecordSet retRecord = null;
		SQLTemplate sqlTemplate = MultiDBHelper.getTemplate(dbName, ghost.getTemplate());
		String originalSql =sqlTemplate.getSql();
		
		// The path depends on both the template SQL and how many columns the record holds; see
		// isDynamic.
		if(isDynamic(originalSql,ghost.getRecord())) {
			//按动态参数查询
			retRecord = queryRecordsDynamic(ghost.getTemplate(), ghost.getRecord());
		}else {
			//按静态参数查询
			retRecord = queryRecordsStatic(ghost.getTemplate(), ghost.getRecord());
		}
		return convert2Map(retRecord);
	}
	/**
	 * Parses the template with only its parameter type map, so every placeholder becomes a bound
	 * parameter whether or not the record holds a value for it. Returns null on any failure after
	 * logging it, and an empty set when no rows match.
	 */
	private DBRecordSet queryRecordsStatic(String template, DBRecord record){
		SQLText sqlText = null;
		SQLTemplate sqlTemplate = MultiDBHelper.getTemplate(dbName, template);
		String originalSql =sqlTemplate.getSql();
		Map paramTypeMap = sqlTemplate.getParamTypeMap();
		sqlText = parser.parseSQLStatic(originalSql, paramTypeMap);

		String sql = sqlText.getSql();
        String param[] = sqlText.getFields();
        int type[] = sqlText.getTypes();
        
        if (log.isDebugEnabled()) {
            log.debug("sql=[" + sql + "]");
            for (int i = 0; i < param.length; i++) {
                log.debug("param[" + i + "]:" + param[i]);
            }
        }
        
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        DBRecordSet results = null;
        DBRecord result = null;
		try {
			conn = DBConnection.getConnection();
			ps = conn.prepareStatement(sql);
			// JDBC parameter indexes start at 1, so field i binds to position i + 1; type[i] and
			// param[i] come from the same parse and stay aligned.
			for (int i = 0; i < param.length; i++) {
                DBUtil.setParameter(ps, i + 1, type[i], record, param[i]);
            }
			
			rs = ps.executeQuery();
			results = new DBRecordSet();
            while (rs.next()) {
            	// Column names come from the template's result metadata rather than from the JDBC
            	// metadata, and they are fetched again for each row.
            	List columnList = ResultMetaData.getcolumnList(rs, template);
                result = new DBRecord();
                for (int i = 0; i < columnList.size(); i++) {
                    String fieldName = (String) columnList.get(i);
                    int resultType = DBUtil.getFieldType(rs, template, fieldName);
                    DBUtil.getFieldValue(rs, fieldName, resultType, result);
                }
                results.addRow(result);
            }
            
            if (log.isDebugEnabled()) {
                log.debug("result count: " + results.size());
                log.debug("results: " + results.toString());
            }

		} catch (Exception e1) {
			if(log.isErrorEnabled())
				log.error("执行SQL模板时出现异常",e1);
			// Returning from the catch still runs the finally block, so the result set, statement
			// and connection are closed on failure too.
			return null;
		} finally {
			DBUtil.closeResultSet(rs);
            DBUtil.closeStatement(ps);
            // A failure to close the connection is only logged, so it never replaces the value
            // being returned.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                	if(log.isErrorEnabled())
                		log.error(e, e);
                }
            }
		}
        
        return results;
	}
	 /**
	  * Differs from the static query in two ways. The parser sees the record, so the SQL it builds
	  * depends on which values are present. Result columns are also taken from the JDBC column
	  * labels instead of the template metadata.
	  */
	 private DBRecordSet queryRecordsDynamic(String template, DBRecord dbRecord){
	        SQLText sqlText = null;     
	        SQLTemplate sqlTemplate = MultiDBHelper.getTemplate(dbName, template);
	        String originalSql = sqlTemplate.getSql();
	        Map paramTypeMap = sqlTemplate.getParamTypeMap();
	        SQLParser parser = MultiDBHelper.getParser(dbName);
	        sqlText = parser.parseSQLDynamic(originalSql, dbRecord, paramTypeMap);

	        String sql = sqlText.getSql();
	        String param[] = sqlText.getFields();
	        int type[] = sqlText.getTypes();
	        
	        if (log.isDebugEnabled()) {
	            log.debug("sql=[" + sql + "]");
	            for (int i = 0; i < param.length; i++) {
	                log.debug("param[" + i + "]:" + param[i]);
	            }
	        }
	        
	        Connection conn = null;
	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        DBRecordSet results = null;
	        DBRecord result = null;
	        try {
	            conn = DBConnection.getConnection();
	            ps = conn.prepareStatement(sql);
	            for (int i = 0; i < param.length; i++) {
	                DBUtil.setParameter(ps, i + 1, type[i], dbRecord, param[i]);
	            }
	            rs = ps.executeQuery();
	            results = new DBRecordSet();
	            while (rs.next()) {
	            	
	            	// Labels rather than names are read, so a column alias in the select list is
	            	// what becomes the field name in the record.
	            	ResultSetMetaData mdt = rs.getMetaData();

	                 int count = mdt.getColumnCount();
	                 List columnList = new ArrayList();
	                 for (int i = 1; i <= count; i++) {
	                     columnList.add(mdt.getColumnLabel(i));
	                 }
	                 
	                
	                 result = new DBRecord();
	                for (int i = 0; i < columnList.size(); i++) {
	                    String fieldName = (String) columnList.get(i);
	                    int resultType = DBUtil.getFieldType(rs, template, fieldName);
	                    DBUtil.getFieldValue(rs, fieldName, resultType, result);
	                }
	                results.addRow(result);
	            }
	            if (log.isDebugEnabled()) {
	                log.debug("result count: " + results.size());
	                log.debug("results: " + results.toString());
	            }
	            
	        }catch (Exception e1) {
	        	if(log.isErrorEnabled())
					log.error("执行SQL模板时出现异常",e1);
				return null;
			} finally {
				DBUtil.closeResultSet(rs);
	            DBUtil.closeStatement(ps);
	            if (conn != null) {
	                try {
	                    conn.close();
	                } catch (SQLException e) {
	                	if(log.isErrorEnabled())
	                		log.error(e, e);
	                }
	            }
			}
	        
	        return results;
	    }
	 
	/**
	 * Counts every '#' in the SQL and treats each pair as one placeholder; the query is static
	 * only when the record has exactly that many columns. For 'a=#a# and b=#b#' there are 4 marks,
	 * so 2 placeholders. A record with columns a and b takes the static path, while a record with
	 * only a, or with a, b and c, takes the dynamic path.
	 */
	static boolean isDynamic(String sqlStatement, DBRecord dbRecord) {
        int paramCount = 0;
        // With returnDelims set to true, each '#' comes back as its own token, so counting tokens
        // equal to it counts the marks.
        StringTokenizer parser = new StringTokenizer(sqlStatement, PARAMETER_TOKEN, true);
        while (parser.hasMoreTokens()) {
            if (PARAMETER_TOKEN.equals(parser.nextToken())) {
                paramCount++;
            }
        }
        
       // Integer division rounds an odd count down, so 5 marks count as 2 placeholders.
       if(dbRecord.columnSet().size()==paramCount/2){
    	   return false;
       }
        return true;
    }
	
	/**
	 * Builds one map per row, keyed by the lower-cased column name; a null or empty record set
	 * gives an empty list.
	 */
	private List<Map<String,String>> convert2Map(DBRecordSet retRecord){
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		if(retRecord!=null&&retRecord.size()>0){
			
			int size = retRecord.size();
			for(int i=0;i<size;i++){
				DBRecord rec = retRecord.getRow(i);
				Map<String,String> ret  = new HashMap<String, String>();
				for(Iterator cols = rec.columns();cols.hasNext();){
					String colName = (String)cols.next();
					// From here on the lower-cased name is used both as the map key and to read
					// the value from the record.
					colName = colName.toLowerCase();
					if(colName.equals("sessioncount")||colName.equals("deliverymode")||colName.equals("nodeid"))
							ret.put(colName.toLowerCase(),rec.getString(colName));
					else if(colName.equals("exceptiondata")||colName.equals("extendcontents")){
						try{
							ret.put(colName.toLowerCase().toLowerCase(),new String(rec.getBytes(colName),"utf-8"));
						}catch(Exception e){
							if(log.isErrorEnabled())
								log.error(colName+" ]Error :" +e,e);
						};
					}else
						ret.put(colName.toLowerCase().toLowerCase(),rec.getString(colName));
				}
				list.add(ret);
			}
		}
		return list;
	}

	/**
	 * Returns the raw record set, or null when the query failed.
	 */
	public DBRecordSet query(DBGhost ghost){
		DBRecordSet retRecord = null;
		SQLTemplate sqlTemplate = MultiDBHelper.getTemplate(dbName, ghost.getTemplate());
		String originalSql =sqlTemplate.getSql();
		
		if(isDynamic(originalSql,ghost.getRecord())) {
			//按动态参数匹配 
			retRecord = queryRecordsDynamic(ghost.getTemplate(), ghost.getRecord());
		}else {
			//按静态参数匹配 ,即查询条件都是普通的 such as xxx=#a#
			retRecord = queryRecordsStatic(ghost.getTemplate(), ghost.getRecord());
		}
		return retRecord;
	}
	/**
	 * Returns true only when the statement changed at least one row, so an update that matches
	 * nothing gives false. Any failure is logged together with the ghost and rethrown as a
	 * DBException whose message comes from evenlopeMsg.
	 */
	public boolean execute(DBGhost ghost) throws DBException{
		SQLTemplate sqlTemplate = MultiDBHelper.getTemplate(dbName, ghost.getTemplate());
		String originalSql =sqlTemplate.getSql();
		int i =0 ;
		try{
			if(isDynamic(originalSql,ghost.getRecord())) {
				i=	executeDynamic(ghost.getTemplate(), ghost.getRecord());
			}else{
				i=executeStatic(ghost.getTemplate(), ghost.getRecord());
			}
		}catch(Exception e){
			if(log.isErrorEnabled())
				log.error("执行SQL失败 :"+ghost, e);
			String mockMessage = evenlopeMsg(e);
			throw new DBException(mockMessage);
		}
		return i>0;
	}
	/**
	 * Swaps two well-known Oracle error codes for readable messages. ORA-00001 (unique constraint)
	 * becomes 'object already exists, cannot insert more than once', and ORA-02292 (child record
	 * exists) becomes 'object is referenced, cannot delete'. Other messages, and null, pass
	 * through unchanged.
	 */
	private String evenlopeMsg(Exception e) {
		String mockMessage = e.getMessage();
		if(mockMessage!=null){
			if(mockMessage.contains("ORA-00001"))
				mockMessage = "对象已存在,不能多次插入";
			if(mockMessage.contains("ORA-02292"))
				mockMessage = "对象已被引用,不能删除";
		}
		return mockMessage;
		
	}
	/**
	 * Runs the template as an update whose SQL is built from the values present in the record, and
	 * returns the affected row count. Unlike the query paths, it logs a failure and rethrows it to
	 * execute.
	 */
	private int executeDynamic(String id, DBRecord dbRecord) throws Exception{
        SQLText sqlText = null;     
        SQLTemplate sqlTemplate = MultiDBHelper.getTemplate(dbName, id);
        String originalSql = sqlTemplate.getSql();
        Map paramTypeMap = sqlTemplate.getParamTypeMap();
        sqlText = parser.parseSQLDynamic(originalSql, dbRecord, paramTypeMap);

        String sql = sqlText.getSql();
        String param[] = sqlText.getFields();
        int type[] = sqlText.getTypes();
        
        if (log.isDebugEnabled()) {
            log.debug("sql=[" + sql + "]");
            for (int i = 0; i < param.length; i++) {
                log.debug("param[" + i + "]:" + param[i]);
            }
        }
        
        Connection conn = null;
        PreparedStatement ps = null;
        int ret = 0;
        try {
            conn = DBConnection.getConnection();
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < param.length; i++) {
                DBUtil.setParameter(ps, i + 1, type[i], dbRecord, param[i]);
            }
            ret = ps.executeUpdate();
            // Closing here and nulling the reference makes the finally block skip a second close
            // after a successful update.
            ps.close();
            ps = null;
        }catch (Exception e1) {
        	if(log.isErrorEnabled())
				log.error("执行SQL模板时出现异常",e1);
        	throw e1;
		} finally {
			if(ps!=null)
				DBUtil.closeStatement(ps);
			if (conn != null) {
	                try {
	                    conn.close();
	                } catch (SQLException e) {
	                	if(log.isErrorEnabled())
	                		log.error(e, e);
	                }
            }
		}
        
        return ret;
	}
	
	/**
	 * Update counterpart of queryRecordsStatic: every placeholder in the template is bound from
	 * the record, and the affected row count is returned.
	 */
	private int executeStatic(String id, DBRecord dbRecord) throws Exception{
        SQLText sqlText = null;     
        SQLTemplate sqlTemplate = MultiDBHelper.getTemplate(dbName, id);
        String originalSql = sqlTemplate.getSql();
        Map paramTypeMap = sqlTemplate.getParamTypeMap();
        sqlText = parser.parseSQLStatic(originalSql, paramTypeMap);

        String sql = sqlText.getSql();
        String param[] = sqlText.getFields();
        int type[] = sqlText.getTypes();
        
        if (log.isDebugEnabled()) {
            log.debug("sql=[" + sql + "]");
            for (int i = 0; i < param.length; i++) {
                log.debug("param[" + i + "]:" + param[i]);
            }
        }
        
        Connection conn = null;
        PreparedStatement ps = null;
        int ret = 0;
        try {
            conn = DBConnection.getConnection();
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < param.length; i++) {
                DBUtil.setParameter(ps, i + 1, type[i], dbRecord, param[i]);
            }
            ret = ps.executeUpdate();
            ps.close();
            ps = null;
        }catch (Exception e1) {
        	if(log.isErrorEnabled())
				log.error("执行SQL模板时出现异常",e1);
        	throw e1;
		} finally {
			if(ps!=null)
				DBUtil.closeStatement(ps);
			if (conn != null) {
	                try {
	                    conn.close();
	                } catch (SQLException e) {
	                	if(log.isErrorEnabled())
	                		log.error(e, e);
	                }
            }
		}
        
        return ret;
	}
	
	public static DBMetaData getDBMetaData(String defaultDbprovider){
		return null;

	}

}
