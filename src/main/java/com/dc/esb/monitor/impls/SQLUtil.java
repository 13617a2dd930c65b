/*
 * Loads the esb table definitions once, when the class is first initialised, and answers column
 * type lookups from a map keyed by table and column, falling back to STRING.
 */
package com.dc.esb.monitor.impls;

import com.dc.db.DBTable;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * SQL模板的常用方法
 *
 */
public class SQLUtil {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(SQLUtil.class);
	
	public static final String FIELD_STRING = "STRING";
    public static final String FIELD_INT = "INTEGER";
	
    /**
     * Keys join the table name and the column name with a dot.
     */
    private static Map<String,String> typeMap = new HashMap<String, String>();
	static {
		load();
	}
	/**
	 * A failure to load is only logged, so class initialisation still completes.
	 */
	private static void load() {
		try {
			DBTable.getInstance("esb");
		} catch (Exception e) {
			if(log.isErrorEnabled())
				log.error("获取SQL模板失败",e);
		}
	}
	public static String getType(String tableName, String colName) {
		// A null or empty table or column name, or a pair with no entry in the map, gives
		// FIELD_STRING.
		if(tableName != null && colName != null && !"".equals(colName) && !"".equals(tableName) && typeMap.get(tableName+"."+colName)!=null)
			return typeMap.get(tableName+"."+colName);
		else
			return FIELD_STRING;
	}
	
	public String rebuildSql(String sql){
		return null;
	}
}
