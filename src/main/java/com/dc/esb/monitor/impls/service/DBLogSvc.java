/*
 * Records audit entries for data-changing SQL and reads them back. getDBGhost classifies a
 * statement by its first word, takes the table name with a regex chosen by that type, and builds
 * two inserts, one for the base log and one for the detail, which share one parameter map and one
 * random id. SELECT statements produce no inserts. addDBLog queues those pairs into one batch and
 * commits them together, getDBSQL returns the statement text for a single SQL string, and
 * getAllBaseLog and getDBLog serve the reading side.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.components.IbatisPaginatorList;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.DBLog;
import com.dc.esb.monitor.impls.util.FrameUtil;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.view.dblog.DBLogBean;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.session.SqlSession;

public class DBLogSvc {
	private static final MyLog logger = MyLogHelper.getFactory().getLog(
			DBLogSvc.class);
	
	
	/**
	 * Only prepares the paginated query: it sets the statement name and a map that holds just the
	 * non-null, non-empty filters, so an all-empty bean queries with no conditions.
	 */
	public IbatisPaginatorList getAllBaseLog(DBLogBean log){
		IbatisPaginatorList list = new IbatisPaginatorList();
		Map<String, Object> param = new HashMap<String, Object>();
		if (log.getOperUser() != null && !"".equals(log.getOperUser())) {
			param.put("operUser", log.getOperUser());
		}
		if (log.getOperType() != null && !"".equals(log.getOperType())) {
			param
					.put("operType", log.getOperType());
		}
		if (log.getOperTime() != null && !"".equals(log.getOperTime())) {
			param.put("operTime", log.getOperTime());
		}
		if (log.getEndOperTime() != null && !"".equals(log.getEndOperTime())) {
			param.put("endOperTime", log.getEndOperTime());
		}
		list.setStatement("queryDBLogList");
		list.setParameter(param);
		return list;
	}
	
	public DBLogBean getDBLog(String id) {
        SqlSession session = null;
        // Reads through the current transaction's session, so a transaction from
        // TransactionManagerFactory must already be in place.
        session = (SqlSession) TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().getSession();
        String sqlTemplate = "queryDBLog";
        
        return (DBLogBean) session.selectOne(sqlTemplate, id);
    }
	
	
	public void addDBLog(List<DBLog> logs){
		
		// Every pair goes into this one helper, so all of them are submitted as one batch.
		DBProcessHelper helper = new DBProcessHelper(false);
		try {
			for (DBLog log : logs) {
				// A null pair means the statement was a SELECT, and nothing is queued for it.
				DBGhost[] dbgs = getDBGhost(log);
				if (dbgs != null) {
					// 非select才记录
					helper.addDynamicBatch(dbgs[0]);
					helper.addDynamicBatch(dbgs[1]);
				}
				
			}
		} catch (Exception e) {
			// A failure while the batch is being built is logged, and the helper is closed.
			logger.error("新增数据库操作日志失败", e);
			try {
				helper.close();
			} catch (DBException e1) {
				logger.error(e1, e1);
			}
		}
		try {
			// A failed submit leads to a rollback, and the finally block closes the helper
			// whatever happens.
			helper.submit();
		} catch (DBException e1) {
			try {
				helper.rollback();
			} catch (DBException e) {
				logger.error(e, e);
			}
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				logger.error(e, e);
			}
		}
	}
	
	public DBGhost[] getDBGhost(DBLog log){
		//dblog 和dblog_info两个表的数据
		DBGhost[] result = new DBGhost[2];
		//新增基本日志信息
		String addLog = "addDBLog";
		//新增日志详细信息
		String addLogInfo = "addDBLogInfo";
		
		Map<String, Object> param = new HashMap<String, Object>();
        // Changes the caller's DBLog: when the current user is known, that name replaces any
        // operUser already set.
        if(FrameUtil.getUserName()!= null){
        log.setOperUser(FrameUtil.getUserName());
        }
        // Type and table are worked out from the SQL only when they are not supplied. For example,
        // "update acct set x=1" gives UPDATE and acct.
        if(log.getOperType() == null || "".equals(log.getOperType())){
        	String type = getType(log.getOperSql().trim());
        	log.setOperType(type);
        }
        if(log.getOperTable() == null || "".equals(log.getOperTable())){
        	log.setOperTable(getTable(log.getOperType(),log.getOperSql().trim()));
        }
        if ("SELECT".equals(log.getOperType())) {
			logger.debug("select sql 不拦截:" + log.getOperSql());
			return null ;
		}
		// Both ghosts get this same map, so the base row and the detail row carry the same random
		// operid and the same field values.
		param.put("operid", UUID.randomUUID().toString());
		param.put("opertable", log.getOperTable());
		param.put("operuser", log.getOperUser());
		param.put("opertype", log.getOperType());
		// The timestamp is taken when the ghost is built, not when the batch is submitted.
		param.put("opertime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
		param.put("opersql", log.getOperSql());
		param.put("operparam", log.getOperParam());
		result[0] = new DBGhost(addLog, param);
		result[1] = new DBGhost(addLogInfo, param);
		
		return result;
	}
	
	
	public String[] getDBSQL(String sql){
		return getDBSQL(sql,"");
	}
	
	
	/**
	 * Builds a fresh DBLog and returns a two-element array holding the base and detail statement
	 * text from getSql, or an empty array for a SELECT.
	 */
	public String[] getDBSQL(String sql,String param){
		DBLog log = new DBLog();
		if(FrameUtil.getUserName()!= null){
		    log.setOperUser(FrameUtil.getUserName());
		    }
	    log.setOperSql(sql);
	    String type = getType(sql.trim());
    	log.setOperType(type);
	    log.setOperParam(param);
	    log.setOperTable(getTable(type, sql));
	    // getDBGhost returns null for SELECT, so a select statement yields no statements.
	    DBGhost[] temp = getDBGhost(log); 
	    if (temp == null) {
	    	return new String[0];
	    }
	    String[] sqls = new String[2];
	    sqls[0] = temp[0].getSql();
	    sqls[1] = temp[1].getSql();
		return sqls;
	}
	
	
	/**
	 * Takes the first word of the upper-cased text. For example, "insert into t ..." gives INSERT,
	 * and text that does not start with a letter, digit or underscore gives an empty string.
	 */
	private String getType(String sql) {
		Pattern p = Pattern.compile(
				"^\\b(\\w*)\\b", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(sql.toUpperCase());
		if (m.find()) {
			// 操作类型
			return m.group(1);
		}
		return "";

	}
	/**
	 * Returns the empty string for any other type or when the pattern does not match. For example,
	 * in "DELETE * FROM orders" the optional star and from groups are consumed and group 3 is
	 * orders.
	 */
	private String getTable(String type, String sql) {
		String table = "";

		if ("DELETE".equals(type)) {
			Pattern p = Pattern.compile(
					"^delete\\s+(\\*\\s+)?(from\\s+)?\\b(\\w+)\\b",
					Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(sql);
			if (m.find()) {
				// 表名
				table = m.group(3);
			}
		} else if ("UPDATE".equals(type)) {
			Pattern p = Pattern.compile("^update\\s+\\b(\\w+)\\b",
					Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(sql);
			if (m.find()) {
				// 表名
				table = m.group(1);
			}
		} else if ("INSERT".equals(type)) {
			Pattern p = Pattern.compile("^insert\\s+into\\s+\\b(\\w+)\\b",
					Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(sql);
			if (m.find()) {
				// 表名
				table = m.group(1);
			}
		} else if ("SELECT".equals(type))

		{
			// Uses the same shape as the DELETE pattern, so "select * from t" gives t, while
			// "select a from t" gives a.
			Pattern p = Pattern.compile(
					"^select\\s+(\\*\\s+)?(from\\s+)?\\b(\\w*)\\b",
					Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(sql);
			if (m.find()) {
				// 表名
				table = m.group(3);
			}

		}
		
		return table;
	}
}
