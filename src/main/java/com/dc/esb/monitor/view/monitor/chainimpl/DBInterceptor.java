/*
 * Chain step that turns request keys in a shared map into SQL and runs it through DBProcessHelper.
 * When executestate is success, it reads the operation type, table name, column map and condition
 * map. It then builds and runs a select, delete, update or insert. On error it sets executestate
 * to failure and appends the message to errormessage. Select rows become beans of a named class by
 * reflection and are stored back in the map. The map is then passed to the next invoker, if any,
 * even after a failure.
 */
package com.dc.esb.monitor.view.monitor.chainimpl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.monitor.chain.Interceptor;
import com.dc.esb.monitor.view.monitor.chain.Invoker;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBInterceptor implements Interceptor {

	static MyLog log = MyLogHelper.getFactory().getLog(DBInterceptor.class);

	/**
	 * Following invoker, set by the chain when entries are added; null when this step is last.
	 */
	private Invoker next;

	public Invoker getNext() {
		return next;
	}

	public void setNext(Invoker next) {
		this.next = next;
	}

	/**
	 * The map must hold executestate, since equals is called on it directly. The original data
	 * object goes to the next invoker, so later steps see the updates made here.
	 */
	public Object invoke(Object data) {
		Map map = (Map) data;
		String result;
		if (map.get("executestate").equals("success")) {
			result = invokeRequest(map);
			if (result.equals("success")) {
			} else {
				map.put("executestate", "failure");
				String errorMessage = (String) map.get("errormessage");
				if (errorMessage == null) {
					map.put("errormessage", result);
				} else {
					// Messages accumulate one per line: an existing a plus a new b gives a\nb.
					map.put("errormessage", errorMessage + "\n" + result);
				}
			}
			// Next runs even after a failure here; steps built like this one then see failure and
			// take the else branch, doing no work of their own.
			if (next != null) {
				map = (Map) next.invoke(data);
			}
			result = invokeResponse(map);
		} else {
			if (next != null) {
				map = (Map) next.invoke(data);
			}
		}
		return map;
	}

	/**
	 * Returns success or an error text. db_operationtype must be present, and an unknown operation
	 * builds nothing and still returns success.
	 */
	private String invokeRequest(Map map) {
		String result = "success";
		List<Map<String, String>> datas = null;
		int effectRow = 0;
		StringBuilder sql = new StringBuilder();
		String dbOperationType = (String) map.get("db_operationtype");
		String className = (String) map.get("db_mapclassname");
		String tableName = (String) map.get("db_tablename");
		Map<String, String> processColumns = (Map) map
				.get("db_processcolumns");
		Map<String, String> sqlConditions = (Map) map.get("db_sqlconditions");
		String sqlOrderby = (String) map.get("db_sqlorderby");
		if (dbOperationType.equals("select")) {
			// A caller-supplied sql entry replaces the built query. db_processcolumns and
			// db_mapclassname are still required, because their keys name the setters used to map
			// the rows.
			if (map.get("sql") == null) {
				sql.append("select ");
				sql.append(makeupSqlClause(dbOperationType, processColumns,
						"show", ","));
				sql.append(" from " + tableName);
				if (sqlConditions != null) {
					sql.append(" where ");
					sql.append(makeupSqlClause(dbOperationType, sqlConditions,
							"assign", " and "));
				}
				if (sqlOrderby != null) {
					sql.append(" order by " + sqlOrderby + " ");
				}
			} else {
				sql = new StringBuilder((String) map.get("sql"));
			}
			try {
				datas = DBProcessHelper.query(sql.toString());
				List list = makeupDataBean(datas, processColumns.keySet(),
						className);
				// result list is stored under the simple class name
				map.put(className.substring(className.lastIndexOf(".") + 1),
						list);
			} catch (DBException ex) {
				result = ex.getMessage();
			} catch (Exception ex) {
				// Reflection errors such as a missing class or setter land here, and their message
				// becomes the result.
				result = ex.getMessage();
			}
		} else if (dbOperationType.equals("delete")) {
			sql.append("delete from " + tableName);
			if (sqlConditions != null) {
				sql.append(" where ");
				sql.append(makeupSqlClause(dbOperationType, sqlConditions,
						"assign", " and "));
			}
			try {
				effectRow = DBProcessHelper.doExecute(sql.toString());
				// Zero affected rows is reported as an error with a fixed message rather than
				// accepted.
				if (effectRow == 0) {
					result = "被删除数据不存在!";
				}
			} catch (DBException ex) {
				result = ex.getMessage();
			}
		} else if (dbOperationType.equals("update")) {
			sql.append("update " + tableName + " set ");
			sql.append(makeupSqlClause(dbOperationType, processColumns,
					"assign", ","));
			if (sqlConditions != null) {
				sql.append(" where ");
				sql.append(makeupSqlClause(dbOperationType, sqlConditions,
						"assign", " and "));
			}
			try {
				effectRow = DBProcessHelper.doExecute(sql.toString());
				if (effectRow == 0) {
					result = "被更新数据不存在!";
				}
			} catch (DBException ex) {
				result = ex.getMessage();
			}
		} else if (dbOperationType.equals("insert")) {
			String fieldColumns = "";
			String fieldValues = "";
			// Each pair adds a leading comma that is stripped below; {A:'1'} on table T gives
			// insert into T(A) values('1'). The map must be non-empty, as substring(1) on an empty
			// string throws.
			for (Map.Entry<String, String> item : processColumns.entrySet()) {
				fieldColumns = fieldColumns + "," + item.getKey();
				fieldValues = fieldValues + "," + "'" + quote(item.getValue()) + "'";
			}
			fieldColumns = fieldColumns.substring(1);
			fieldValues = fieldValues.substring(1);
			sql.append("insert into " + tableName + "(");
			sql.append(fieldColumns + ")" + " values(" + fieldValues + ")");
			// The affected row count is not checked here. As in delete and update, only
			// DBException is caught, so other runtime errors propagate to invoke.
			try {
				DBProcessHelper.doExecute(sql.toString());
			} catch (DBException ex) {
				result = ex.getMessage();
			}
		}
		return result;
	}

	/**
	 * Returns success without inspecting the map.
	 */
	private String invokeResponse(Map map) {
		String result = "success";

		return result;
	}

	/**
	 * Escapes single quotes so a value cannot leave its SQL string literal.
	 */
	private static String quote(String value) {
		// A null value stays null, and the string concatenation in the callers then writes it as
		// the text null inside quotes.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * With show, the keys are joined together; with assign, each key and value becomes a test. For
	 * select, LOCATIONID and nodeid (any case) must match exactly, and other keys become a
	 * case-insensitive prefix test: {name:'ab'} gives upper(name) like upper('ab%'). Update and
	 * delete use plain equality. Each piece starts with the separator, and the final substring
	 * drops the first one. An empty map gives an empty string, and the map's iteration order
	 * decides the clause order.
	 */
	private String makeupSqlClause(String dbOperationType, Map sqlConditions,
			String type, String separator) {
		StringBuilder result = new StringBuilder("");
		if (type.equals("show")) {
			for (String item : ((Map<String, String>) sqlConditions).keySet()) {
				result.append(separator + item);
			}
		}
		if (type.equals("assign")) {
			for (Map.Entry<String, String> item : ((Map<String, String>) sqlConditions)
					.entrySet()) {
				if (dbOperationType.equals("select")) {
					if ("LOCATIONID".equalsIgnoreCase(item.getKey())
							|| "nodeid".equalsIgnoreCase(item.getKey())) {
						result.append(separator + " " + item.getKey() + "='"
								+ quote(item.getValue()) + "'");
					} else {
						result.append(separator + " upper(" + item.getKey()
								+ ") like upper('" + quote(item.getValue()) + "%'" + ")");
					}
				} else {// update、delete
					result.append(separator + item.getKey() + "='"
							+ quote(item.getValue()) + "'");
				}
			}
		}
		return result.length() > 0 ? result.substring(separator.length()) : "";
	}

	/**
	 * Creates one instance per row through the no-argument constructor. For each column it calls
	 * set plus the column name, passing the row value stored under the lower-cased name: column
	 * ServiceId calls setServiceId(row.get("serviceid")). Null datas yields an empty list, and a
	 * key missing from the row passes null to the setter.
	 */
	private List makeupDataBean(List<Map<String, String>> datas,
			Set<String> columns, String className)
			throws ClassNotFoundException, IllegalArgumentException,
			SecurityException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException,
			InstantiationException {
		List list = new ArrayList();
		Class classObject = Class.forName(className);
		if (datas != null) {
			for (int i = 0; i < datas.size(); i++) {
				Object dataBean = classObject.newInstance();
				Map<String, String> rowData = datas.get(i);
				Iterator<String> it = columns.iterator();
				while (it.hasNext()) {
					String columnName = it.next();
					classObject.getMethod("set" + columnName, String.class)
							.invoke(dataBean,
									rowData.get(columnName.toLowerCase()));
				}
				list.add(dataBean);
			}
		}
		return list;
	}

}
