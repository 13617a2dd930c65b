/*
 * Turns a SQL template, looked up by access name and text, plus a parameter map into a ready SQL
 * string and a DBRecord holding the same parameters. The constructor keeps the source text and
 * parameters so that setAccess can rebuild everything against another access name. init fetches
 * the template through MultiDBHelper and then substitutes each #name# placeholder: numbers go in
 * unquoted, other values as quoted literals through editSql. getType classifies the resulting
 * statement by its first word.
 */
package com.dc.esb.monitor.impls;

import com.dc.db.DBRecord;
import com.dc.db.MultiDBHelper;
import com.dc.db.SQLTemplate;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.Iterator;
import java.util.Map;

public class DBGhost {

	private String sql;

	private static final MyLog log = MyLogHelper.getFactory().getLog(DBGhost.class);

	/**
	 * True only after the last init found a template; while it is false, getType reports
	 * UNSUPORTED.
	 */
	private boolean used = false;

	private DBRecord record = new DBRecord();
	
	public static final int QUERY = 1;
	
	public static final int UPDATE = 2;
	
	public static final int EXECUTE = 3;
	
	public static final int UNSUPORTED = 0;
	
	private String template;
	
	private String access;
	
	private String sourceText;
	
	private Map<String, Object> sourceParams;
	
	/**
	 * construct with a SQL template.
	 * 
	 * @param sqlText
	 *            SQL template
	 * @param params
	 *            SQL parameters for getting SQL, can be null
	 */
	public DBGhost(String sqlText, Map<String, Object> params) {
		this.sourceText = sqlText;
		this.sourceParams = params;
		init(sqlText, params);
	}

	private void init(String sqlText, Map<String, Object> params) {
		// Null or blank text returns at once, leaving sql, template, record and used as they were.
		if(sqlText == null || "".equals(sqlText.trim())){
			return;
		}
		SQLTemplate sqlTemplate = MultiDBHelper.getTemplate(getAccess(), sqlText);
		if (sqlTemplate != null) {
			this.setTemplate(sqlText);
			this.sql= sqlTemplate.getSql();
			record = new DBRecord();
			if(params != null && params.size()>0){
				Iterator<String> names = params.keySet().iterator();
				while (names.hasNext()) {
					String columnName = names.next();
					Object obj = params.get(columnName);
					// Integer, Double and Long values are stored typed in the record, and any
					// Number, including other subclasses, is written into the SQL unquoted.
					// Example: id=5 turns where id=#id# into where id=5.
					if (obj instanceof Number) {
						if (obj instanceof Integer) {
							record.setInt(columnName, (Integer) obj);
						} else if (obj instanceof Double) {
							record.setDouble(columnName, (Double) obj);
						} else if (obj instanceof Long) {
							record.setLong(columnName, (Long) obj);
						}
						sql = sql.replaceAll("#" + columnName + "#",
									String.valueOf(params.get(columnName)));
						continue;
					}
					// Non-numbers are stored as strings. A null value is written into the SQL as
					// the bare word null; anything else goes through editSql.
					record.setString(columnName, String.valueOf(obj));
					try{
						if(params.get(columnName) == null){
							sql = sql.replaceAll("#" + columnName + "#", String.valueOf(params.get(columnName)));
						}else{
						    this.editSql(columnName,params);	
						}
						
					}catch(Exception e){
						e.printStackTrace();
						if(log.isWarnEnabled()){
							log.warn("无效的列名或列值:[" + columnName +"]->[" + String.valueOf(params.get(columnName)) +"]");
						}
					}
									
				}							
			}
			used = true;
		} else {
			if(log.isErrorEnabled()){
				log.error("无法获取SQL模板:" + sqlText, new Exception());
			}
			used = false;
		}
	}
	
	/**
	 * replaces every #columnName# in the SQL with the value as a quoted string literal.
	 */
	private void editSql(String columnName,Map<String, Object> params){
		String remaining = sql;
		String flag = "#" + columnName + "#" ;
		int begin = -1;
		StringBuffer result = new StringBuffer();
		String profix = "";
		// Example: where n=#name# or m=#name# with name O'Hara becomes where n='O''Hara' or
		// m='O''Hara', because single quotes are doubled inside the literal.
		while((begin = (remaining.indexOf(flag))) != -1){			
			profix = remaining.substring(0,begin);
			result.append(profix).append("'" + String.valueOf(params.get(columnName)).replace("'", "''") + "'");			
			remaining = remaining.substring(begin + flag.length());
		}
		result.append(remaining);
		sql = result.toString();
	}

	
	public void setTemplate(String sqlText){
		this.template = sqlText;
	}
	
	public void setRecord(DBRecord record) {
		this.record = record;
	}
	
	/**
	 * @return the access, "esbmonitor" if not set
	 */
	private String getAccess() {
		if(access != null){
			return access;
		}		
		return "esbmonitor";
	}

	/**
	 * @param access the access to set
	 */
	public void setAccess(String access) {
		// Re-runs init with the stored text and parameters, so sql, record and used reflect the
		// new access.
		this.access = access;
		init(sourceText, sourceParams);
	}

	/**
	 * get the parsed SQL.
	 * 
	 * @return
	 */
	public String getSql() {
		return sql;
	}	
	
	/**
	 * get the record holding the SQL parameters.
	 * 
	 * @return
	 */
	public DBRecord getRecord() {
		return record;
	}
		
	/**
	 * get the SQL statement type
	 * @return QUERY, UPDATE, EXECUTE or UNSUPORTED
	 */
	public int getType(){
		if(used){
			String tempTxt = sql;
			// Only the leading word counts, compared in lower case, so leading whitespace or a
			// WITH clause gives UNSUPORTED.
			if(tempTxt.toLowerCase().startsWith("select")){
				return QUERY;
			}
			if(tempTxt.toLowerCase().startsWith("update")){
				return UPDATE;
			}
			if(tempTxt.toLowerCase().startsWith("delete")||tempTxt.toLowerCase().startsWith("insert")){
				return EXECUTE;
			}
		}else{
			if(log.isErrorEnabled()){
				log.error("无效的SQL语句:"+sql);
			}
		}
		return UNSUPORTED;
	}
	
	public String getTemplate(){
		return template;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("[Template]:" + template);
		sb.append("[sql]:" + this.getSql());
		sb.append("[params]:" + this.record);
		return sb.toString();
	}
}
