/*
 * Gives the monitor module its database access. Static helpers check whether rows exist, run plain
 * or '#'-named parameter queries, and load addresses, services and locations through named SQL
 * templates routed by execute(DBGhost). Every query result passes through resultSet2List, which
 * turns rows into maps keyed by lowercase column name with string values. An instance instead
 * keeps one connection for a transaction: addBatch or addDynamicBatch opens it lazily and queues
 * statements, setSavePoint may mark points, and commit, submit, rollback or close end the work.
 * The static methods each open and close their own connection.
 */
package com.dc.esb.monitor.impls;

import com.dc.db.DBRecord;
import com.dc.db.DBUtil;
import com.dc.db.MultiDBHelper;
import com.dc.db.SQLParser;
import com.dc.db.SQLTemplate;
import com.dc.db.SQLText;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.util.AbstractServiceBeanUtil;
import com.dc.esb.monitor.impls.util.BaseServiceBeanUtil;
import com.dc.esb.monitor.impls.util.ProxyServiceBeanUtil;
import com.dc.esb.monitor.impls.util.SvcMPBeanUtil;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Static members borrow a connection per call. Instance fields hold one connection, the queued
 * statements and their SQL text across calls, so an instance stands for a single unit of work.
 */
public class DBProcessHelper {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			DBProcessHelper.class);
	/**
	 * Key of the single-row result that execute returns for ghost type 3, holding "true" or
	 * "false".
	 */
	public static final String EXECUTE_RET = "EXECUTE_RET";
	/**
	 * Key of the single-row result that execute returns for ghost type 2; its value is always the
	 * empty string.
	 */
	public static final String UPDATE_RET = "UPDATE_RET";
	/**
	 * Database name used by the no-argument constructor; it selects the template and parser in
	 * MultiDBHelper.
	 */
	public static final String DEFAULT_PROVIDER = "esbmonitor";

	/**
	 * 判断是否是有着物理地址的队列，如果存在，自动更新ID
	 * 
	 * @return
	 */
	public static boolean hasExist(IPAddress address) {
		final Map<String, Object> map = new HashMap<String, Object>();

		// A null address answers false before any parameter is read or query run.
		if (address == null)
			return false;

		map.put("url", address.getUrl());
		map.put("queuename", address.getName());

		String sql;

		// A PAddress also matches on its location dependency through template getaddressid01; any
		// other address matches only on url and queue name through getaddressid02.
		if (address instanceof PAddress) {
			map.put("ld", ((PAddress) address).getLocationDepend());
			sql = "getaddressid01";
		} else {
			sql = "getaddressid02";
		}

		try {
			List<Map<String, String>> result = execute(new DBGhost(sql, map));

			// Any returned row counts as a match. As a side effect, the first row's addressid,
			// when present, is written into the caller's address object.
			if (result != null && result.size() > 0) {
				if (result.get(0).get("addressid") != null)
					address.setID(result.get(0).get("addressid"));
				return true;
			} else {
				return false;
			}
		} catch (DBException e) {
			// A database error is logged and reported as false, the same answer as "not found".
			if (log.isErrorEnabled())
				log.error(e, e);
			return false;
		}
	}

	/**
	 * 判断主键为key的表中此字段值是否存在
	 * 
	 * @return
	 */
	public static boolean hasExist(String pkName, String value, String tableName) {
		// The meta map goes from column name to a JDBC type code; a null map means the table is
		// unknown, so the answer is false.
		Map map = DBConnection.getInstance().getMetaMap(tableName);
		if (map == null) {
			if (log.isWarnEnabled())
				log.warn("无法获得指定的表:" + tableName);
			return false;
		}
		int type;
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			// The column must appear in the table metadata; otherwise a warning is logged and
			// false is returned without opening a connection.
			if (map.get(pkName) != null) {
				DBRecord dbRecord = new DBRecord();
				conn = DBConnection.getConnection();
				// Only the value is bound as a parameter; the table and column names go into the
				// SQL text exactly as passed.
				String sqltext = "select " + pkName + " from " + tableName
						+ " where " + pkName + "=?";

				ps = conn.prepareStatement(sqltext);

				dbRecord.setString(pkName, value);

				// The stored type code may be any object, so it is turned into an int through its
				// string form; an Integer 4 and a String "4" both give 4.
				type = Integer.valueOf(String.valueOf(map.get(pkName)));

				DBUtil.setParameter(ps, 1, type, dbRecord, pkName);

				rs = ps.executeQuery();

				// One matching row is enough for true; the cursor is never moved past the first
				// row.
				return rs.next() ? true : false;// 执行结果
			} else {
				if (log.isWarnEnabled())
					log.warn("无法获得表[" + tableName + "]中的指定的列:" + pkName);
				return false;
			}
		} catch (SQLException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return false;
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return false;
		} finally {
			// Runs on every path, including the early false returns inside try. It closes the
			// result set, then the statement, then the connection, and ignores errors from closing
			// the connection.
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(ps);
			if (conn != null)
				try {
					conn.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Same check as hasExist(pkName, value, tableName), but the row must also have the node id of
	 * the current session node from FacesUtils.
	 */
	public static boolean hasExistWithNodeid(String pkName, String value,
			String tableName) {
		Map map = DBConnection.getInstance().getMetaMap(tableName);
		if (map == null) {
			if (log.isWarnEnabled())
				log.warn("无法获得指定的表:" + tableName);
			return false;
		}
		int type;
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			if (map.get(pkName) != null) {
				DBRecord dbRecord = new DBRecord();
				conn = DBConnection.getConnection();
				String sqltext = "select " + pkName + " from " + tableName
						+ " where " + pkName + "=?" + " and nodeid = ?";

				ps = conn.prepareStatement(sqltext);

				dbRecord.setString(pkName, value);

				type = Integer.valueOf(String.valueOf(map.get(pkName)));

				DBUtil.setParameter(ps, 1, type, dbRecord, pkName);
				// The current node is bound as its string form, so a numeric node id is compared
				// as text against the nodeid column.
				ps.setString(2, String.valueOf(FacesUtils.getCurrentNode()));

				rs = ps.executeQuery();

				return rs.next() ? true : false;
			} else {
				if (log.isWarnEnabled())
					log.warn("无法获得表[" + tableName + "]中的指定的列:" + pkName);
				return false;
			}
		} catch (SQLException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return false;
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return false;
		} finally {
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(ps);
			if (conn != null)
				try {
					conn.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * 判断主键为key的表中此字段值是否存在，并要结合nodeid字段
	 * 
	 * @param pkName
	 * @param value
	 * @param tableName
	 * @param nodeid
	 * @return
	 */
	public static boolean hasExistWithNodeid(String pkName, String value,
			String tableName, String nodeid) {
		// Same as the two-argument node check, but the caller supplies the node id instead of it
		// coming from the current session.
		Map map = DBConnection.getInstance().getMetaMap(tableName);
		if (map == null) {
			if (log.isWarnEnabled())
				log.warn("无法获得指定的表:" + tableName);
			return false;
		}
		int type;
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			if (map.get(pkName) != null) {
				DBRecord dbRecord = new DBRecord();
				conn = DBConnection.getConnection();
				String sqltext = "select " + pkName + " from " + tableName
						+ " where " + pkName + "=?" + " and nodeid = ?";

				ps = conn.prepareStatement(sqltext);

				dbRecord.setString(pkName, value);

				type = Integer.valueOf(String.valueOf(map.get(pkName)));

				DBUtil.setParameter(ps, 1, type, dbRecord, pkName);
				// String.valueOf makes a null nodeid the four-letter text "null" rather than SQL
				// NULL.
				ps.setString(2, String.valueOf(nodeid));

				rs = ps.executeQuery();

				return rs.next() ? true : false;
			} else {
				if (log.isWarnEnabled())
					log.warn("无法获得表[" + tableName + "]中的指定的列:" + pkName);
				return false;
			}
		} catch (SQLException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return false;
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return false;
		} finally {
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(ps);
			if (conn != null)
				try {
					conn.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * 带参数查询
	 * 
	 * @param sql
	 *            sql字符串，其中变量使用"#"包围
	 * @param params
	 *            变量参数
	 * @return
	 * @throws DBException
	 */
	public static List<Map<String, String>> doQuery(String sql,
			Map<String, String> params) throws DBException {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		List<String> values = new ArrayList<String>();
		boolean flag = false;

		// For a null or empty SQL string, binding is skipped and values stays empty, so query(sql)
		// receives the string unchanged.
		if (sql != null && !"".equals(sql)) {
			if (params != null && params.size() > 0) {
				Set<String> set = params.keySet();

				Iterator<String> it = set.iterator();
				String item;
				while (it.hasNext()) {
					item = it.next();

					// Any parameter value containing a single quote ends the call with an empty
					// list, and the database is never contacted.
					if (!check(params.get(item))) {
						return result;
					}
				}
				// Rewrites each #name# that has a key in params to '?' and fills values in the
				// same left-to-right order.
				sql = bindNamedParams(sql, params, values);
			} else {
				// With no parameters, a SQL string containing '#' is only logged; it still runs as
				// written.
				if (sql.contains("#") && log.isErrorEnabled())
					log.error(" 未设置任何参数:[" + sql + "]");
			}
		}

		// Nothing bound means a plain Statement; at least one bound value means a
		// PreparedStatement with string parameters.
		if (values.isEmpty())
			return query(sql);
		return queryPrepared(sql, values);
	}

	/**
	 * Scans for '#' pairs. For "a=#x# and b=#y#" with params {x:"1"}, it returns "a=? and b=#y#"
	 * and values becomes ["1"]. An unknown name advances only one character, so its closing '#'
	 * can open the next marker: "#a#b#" with only b known gives "#a?".
	 */
	private static String bindNamedParams(String sql,
			Map<String, String> params, List<String> values) {
		StringBuilder buf = new StringBuilder();
		int pos = 0;
		int start;
		while ((start = sql.indexOf('#', pos)) > -1) {
			int end = sql.indexOf('#', start + 1);
			// A '#' with no closing partner stops the scan; the rest of the string is copied as
			// is.
			if (end < 0)
				break;
			String name = sql.substring(start + 1, end);
			if (params.containsKey(name)) {
				buf.append(sql, pos, start).append('?');
				// A null map value becomes the text "null", because String.valueOf is used.
				values.add(String.valueOf(params.get(name)));
				pos = end + 1;
			} else {
				buf.append(sql, pos, start + 1);
				pos = start + 1;
			}
		}
		buf.append(sql.substring(pos));
		return buf.toString();
	}

	/**
	 * Binds values with setString at positions 1..n in list order, so the list must match the '?'
	 * markers one for one.
	 */
	public static List<Map<String, String>> queryPrepared(String sql,
			List<String> values) throws DBException {
		Connection conn = DBConnection.getConnection();
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++) {
				ps.setString(i + 1, values.get(i));
			}
			resultSet = ps.executeQuery();
			return resultSet2List(resultSet);
		} catch (SQLException e) {
			// SQL errors become a DBException whose message carries the driver message and the SQL
			// text.
			if (log.isDebugEnabled())
				log.debug("数据库操作异常！" + e.getMessage());
			throw new DBException("数据库操作异常:" + e.getMessage() + "[" + sql + "]");
		} finally {
			// An exception thrown here replaces any result or exception from the try block,
			// because it is thrown from finally.
			try {
				DBUtil.closeResultSet(resultSet);
				if (ps != null)
					ps.close();
				if (conn != null)
					try {
						conn.close();
					} catch (Exception e) {
					}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new DBException("关闭连接异常:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 执行查询
	 * 
	 * @param sql
	 *            完整的sql语句
	 * @return
	 * @throws DBException
	 */
	public static List<Map<String, String>> query(String sql)
			throws DBException {
		// Runs a complete SQL string on a plain Statement and converts every row; the connection
		// is always closed afterwards.
		Connection conn = DBConnection.getConnection();
		Statement st = null;
		ResultSet resultSet = null;
		List<Map<String, String>> list = null;
		try {
			st = conn.createStatement();
			resultSet = st.executeQuery(sql);
			list = resultSet2List(resultSet);
			return list;
		} catch (SQLException e) {
			if (log.isDebugEnabled())
				log.debug("数据库操作异常！" + e.getMessage());
			throw new DBException("数据库操作异常:" + e.getMessage() + "[" + sql + "]");
		} finally {
			try {
				DBUtil.closeResultSet(resultSet);
				if (st != null)
					st.close();
				if (conn != null)
					try {
						conn.close();
					} catch (Exception e) {
					}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new DBException("关闭连接异常:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 执行查询并返回指定范围的结果
	 * 
	 * @param sql
	 *            完整的sql语句
	 * @param offset
	 *            从第几条数据开始
	 * @param limit
	 *            取几条数据
	 * @return
	 * @throws DBException
	 */
	public static List<Map<String, String>> query(String sql, int offset,
			int limit) throws DBException {
		// Fetches the full result and cuts the window client-side. For example, offset 20 and
		// limit 10 return rows 21 to 30.
		Connection conn = DBConnection.getConnection();
		Statement st = null;
		ResultSet resultSet = null;
		List<Map<String, String>> list = null;
		try {
			st = conn.createStatement();
			resultSet = st.executeQuery(sql);
			list = resultSet2List(resultSet, offset, limit);
			return list;
		} catch (SQLException e) {
			if (log.isDebugEnabled())
				log.debug("数据库操作异常！" + e.getMessage());
			throw new DBException("数据库操作异常:" + e.getMessage() + "[" + sql + "]");
		} finally {
			try {
				DBUtil.closeResultSet(resultSet);
				if (st != null)
					st.close();
				if (conn != null)
					try {
						conn.close();
					} catch (Exception e) {
					}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new DBException("关闭连接异常:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 返回指定范围的结果
	 * 
	 * @param set
	 *            需要处理的结果集
	 * @param offset
	 *            从第几条取起
	 * @param limit
	 *            最多取多少条
	 * @return
	 * @throws DBException
	 */
	public static List<Map<String, String>> resultSet2List(ResultSet set,
			int offset, int limit) throws DBException {
		// indexRow counts rows already consumed. The cursor positioning below and the skip inside
		// the loop are two routes to the same window.
		int indexRow = 0;
		if (set != null) {
			try {
				// The cursor is moved to row offset, so the following next() lands on row
				// offset+1. If the driver rejects absolute positioning, indexRow stays 0 and the
				// first offset rows are skipped while reading.
				set.absolute(offset);
				indexRow = offset;
			} catch (SQLException e) {
			}

			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			try {
				ResultSetMetaData rsmd = set.getMetaData();

				int numberOfColumns = rsmd.getColumnCount();
				Map<String, String> imap;

				// Trace with offset 2 and limit 3: once positioned, indexRow starts at 2 and rows
				// 3, 4 and 5 are added. Without positioning, rows 1 and 2 raise indexRow to 1 and
				// 2 and are skipped. Either way the result is rows 3 to 5.
				while (set.next()) {
					// The test comes before the increment, so the loop stops on the first row past
					// the window; a limit of 0 returns an empty list.
					if (indexRow == offset + limit)
						break;
					indexRow++;
					if (indexRow <= offset)
						continue;
					imap = new HashMap<String, String>();
					for (int i = 1; i <= numberOfColumns; i++) {
						// Values are read by column name. If two columns share a name, JDBC
						// returns the first one.
						if (!(set.getObject(rsmd.getColumnName(i)) instanceof Clob)) { // 非Clob类型
							Object value = set
									.getObject(rsmd.getColumnName(i));
							// A null in sessioncount, deliverymode or nodeid is stored as "", so
							// callers of those keys get text. Any other null column is stored as a
							// null value under its key.
							if (value == null) {
								String colName = rsmd.getColumnName(i)
										.toLowerCase();
								if (!(colName.equals("sessioncount")
										|| colName.equals("deliverymode") || colName
											.equals("nodeid"))) {
									imap.put(rsmd.getColumnName(i)
											.toLowerCase(), null);
								} else {
									imap.put(rsmd.getColumnName(i)
											.toLowerCase(), "");
								}
							} else {
								// Keys are lowercased column names; values are the String.valueOf
								// form of the driver object.
								imap.put(
										rsmd.getColumnName(i).toLowerCase(),
										String.valueOf(value));
							}
						} else {// Clob类型
							// A single read may return fewer characters than asked for, so reading
							// loops until the buffer is full or the stream ends.
							Clob field = set.getClob(rsmd.getColumnName(i));
							Reader inStream = field.getCharacterStream();
							// The whole CLOB is read into a buffer of its declared length, so
							// the length must fit in an int.
							char[] c = new char[(int) field.length()];
							int n = 0, r;
							while (n < c.length
									&& (r = inStream.read(c, n, c.length - n)) > 0)
								n += r;
							imap.put(rsmd.getColumnName(i).toLowerCase(),
									new String(c));
							inStream.close();
						}
					}
					list.add(imap);
				}

				return list;
			} catch (SQLException e) {
				e.printStackTrace();
				if (log.isDebugEnabled())
					log.debug("数据库操作异常:" + e.getMessage());
				// Both failure kinds are wrapped with the cause and a fixed source tag naming the
				// conversion.
				throw new DBException("数据库操作异常:" + e.getMessage(), e,
						"IDBProcessControlImpls:resultSet2List");
			} catch (IOException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
				throw new DBException("列值获取异常 :" + e.getMessage(), e,
						"IDBProcessControlImpls:resultSet2List");
			}
		} else {
			if (log.isDebugEnabled())
				log.debug("结果为空");
		}
		// A null result set gives null, not an empty list.
		return null;
	}

	/**
	 * 检测是否存在"'"
	 * 
	 * @param value
	 *            查找字段
	 * @return true 未找到'字符
	 * @return false 已找到'字符
	 */
	private static boolean check(String value) {
		// False only for a non-null value that contains an apostrophe; null and every other string
		// pass.
		if (value != null && (value.indexOf("'") > -1))
			return false;
		else
			return true;
	}

	public static List<Map<String, String>> execute(DBGhost ghost)
			throws DBException {

		// A null ghost or a missing or empty SQL gives null, and no template helper is created.
		if (ghost == null || ghost.getSql() == null
				|| "".equals(ghost.getSql()))
			return null;
		DBTemplateHelper tHelper = null;

		// A fresh DBTemplateHelper per call, so no state is carried between calls.
		tHelper = new DBTemplateHelper();

		boolean success = false;

		// The ghost type picks the result shape: 1 returns the query rows, 2 and 3 return one
		// marker row, and 0 or any other value returns null.
		switch (ghost.getType()) {
		case 1:
			return tHelper.doQuery(ghost);
		case 2:

			// The boolean result of execute is ignored for type 2; the marker row only shows that
			// the statement ran without an exception.
			tHelper.execute(ghost);
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			Map<String, String> retMap = new HashMap<String, String>();
			retMap.put(DBProcessHelper.UPDATE_RET, "");
			result.add(retMap);

			return result;
		case 3:
			// For type 3, the boolean from execute is reported as "true" or "false" under
			// EXECUTE_RET.
			success = tHelper.execute(ghost);

			result = new ArrayList<Map<String, String>>();
			retMap = new HashMap<String, String>();
			retMap.put(DBProcessHelper.EXECUTE_RET,
					String.valueOf(success));
			result.add(retMap);

			return result;
		case 0:
			return null;
		}

		return null;
	}

	public static int doExecute(String sql) throws DBException {

		Connection conn = DBConnection.getConnection();
		Statement stmt = null;

		try {
			// Autocommit is switched on, so the statement commits by itself on this connection.
			conn.setAutoCommit(true);

			stmt = conn.createStatement();
			stmt.execute(sql);

			// By JDBC rules, this is -1 when the statement produced a result set or no count.
			return stmt.getUpdateCount();

		} catch (java.sql.SQLException e) {
			throw new DBException(e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (java.sql.SQLException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * 按SQL模板执行
	 * 
	 * @param sqlTemplate
	 *            SQL模板名称
	 * @param columnValues
	 *            模板的传入参数
	 * @return
	 * @throws DBException
	 */
	public static List<Map<String, String>> execute(String sqlTemplate,
			Map<String, Object> columnValues) throws DBException {
		// Wraps a template name and its values in a DBGhost; the ghost's type then decides the
		// result shape in execute(DBGhost).
		return execute(new DBGhost(sqlTemplate, columnValues));
	}

	/**
	 * 将结果集转化成List<Map<String,String>>的形式，避免此类中的大量重复代码
	 * 
	 * @param set
	 * @return List<Map<String,String>>
	 * @throws DBException
	 */
	public static List<Map<String, String>> resultSet2List(ResultSet set)
			throws DBException {
		if (set != null) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			try {
				ResultSetMetaData rsmd = set.getMetaData();

				int numberOfColumns = rsmd.getColumnCount();
				Map<String, String> imap;

				while (set.next()) {
					imap = new HashMap<String, String>();
					for (int i = 1; i <= numberOfColumns; i++) {

						// Uses the label when it differs from the column name beyond letter case.
						// For "select addr_id as addressid" the key is "addressid", which is how
						// alias-based lookups such as result.get(0).get("addressid") find their
						// values.
						String column = rsmd.getColumnName(i)
								.equalsIgnoreCase(rsmd.getColumnLabel(i)) ? rsmd
								.getColumnName(i) : rsmd.getColumnLabel(i);

						if (!(set.getObject(column) instanceof Clob)) { // 非Clob类型
							Object value = set.getObject(column);
							if (value == null) {
								String colName = column.toLowerCase();
								if (!(colName.equals("sessioncount")
										|| colName.equals("deliverymode") || colName
											.equals("nodeid"))) {
									imap.put(column.toLowerCase(), null);
								} else {
									imap.put(column.toLowerCase(), "");
								}
							} else if (value instanceof Blob) {
								Blob blob = set.getBlob(column);
								long length = blob.length();
								byte[] bytes = blob.getBytes(1,
										Long.valueOf(length).intValue());

								imap.put(column.toLowerCase(), new String(
										bytes, "utf-8"));
							} else if (value instanceof byte[]) {
								// Raw byte arrays are decoded with the platform default charset,
								// unlike BLOBs, which use UTF-8.
								byte[] b = ((byte[]) value);
								imap.put(column.toLowerCase(), new String(b));
							} else {
								imap.put(column.toLowerCase(),
										String.valueOf(value));
							}
						} else {// Clob类型
							Clob field = set.getClob(column);
							Reader inStream = field.getCharacterStream();
							char[] c = new char[(int) field.length()];
							int n = 0, r;
							while (n < c.length
									&& (r = inStream.read(c, n, c.length - n)) > 0)
								n += r;
							imap.put(column.toLowerCase(), new String(c));
							inStream.close();
						}
					}
					list.add(imap);

				}
				return list;
			} catch (SQLException e) {
				e.printStackTrace();
				if (log.isDebugEnabled())
					log.debug("数据库操作异常:" + e.getMessage());
				throw new DBException("数据库操作异常:" + e.getMessage(), e,
						"IDBProcessControlImpls:resultSet2List");
			} catch (IOException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
				throw new DBException("列值获取异常 :" + e.getMessage(), e,
						"IDBProcessControlImpls:resultSet2List");
			}
		} else {
			if (log.isDebugEnabled())
				log.debug("结果为空");
		}
		return null;
	}

	/**
	 * 获取路由的位置
	 * 
	 * @param routerName
	 *            路由名称
	 * @return
	 */
	public static String getRouterLocation(String routerName) {
		// No lookup happens here; the router name itself serves as its location.
		return routerName;
	}

	/**
	 * 根据路由位置，查询该节点的类型
	 * 
	 * @param location
	 *            路由位置
	 * @return
	 */
	public static int getNodeType(String location) {
		// A null or empty location gives -1 without a query.
		if (location == null || "".equals(location))
			return -1;
		String sql = "getnodetype01";

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("location", location);

		try {
			List<Map<String, String>> result = execute(new DBGhost(sql, params));
			if (result != null && result.size() > 0) {
				// Only DBException is mapped to -1; a paramvalue that is not an integer throws
				// NumberFormatException to the caller.
				return Integer.parseInt(result.get(0).get("paramvalue"));
			} else {
				return -1;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return -1;
		}
	}

	/**
	 * 根据svcID获取IPAddress
	 * 
	 * @param svcID
	 * @return
	 */
	public static IPAddress getAddrBySvcID(String svcID, String location) {
		// Builds a PAddress from the first row's queuename, url and locationdepend. Further rows
		// are ignored, and unlike getAddrByID no ID is set.
		String sql = "getaddrbysvcid";

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("id", svcID);
		params.put("location", location);

		try {
			List<Map<String, String>> result = execute(new DBGhost(sql, params));

			Iterator iterator = result.iterator();
			if (iterator.hasNext()) {
				Map<String, String> item = (Map<String, String>) iterator
						.next();
				String queueName = item.get("queuename");
				String url = item.get("url");
				String locationdepend = item.get("locationdepend");
				return new PAddress(queueName, url, locationdepend);
			} else {
				return null;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return null;
		}
	}

	/**
	 * 根据svcID在指定location中获取AbstractService对象
	 * 
	 * @param svcID
	 *            服务ID
	 * @param location
	 *            服务注册位置
	 * @return
	 */
	public static AbstractService getSvcByID(String svcID, String location) {
		String type = null;
		String sql = "getsvctype";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", svcID);
		try {
			// The type lookup uses only the service id; location matters only for the bean lookups
			// below.
			List<Map<String, String>> result = execute(new DBGhost(sql, param));
			if (result != null && result.size() > 0) {
				type = result.get(0).get("servicetype");
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		}
		// An id unknown to the type lookup, or a failed lookup, gives null before any bean utility
		// is tried.
		if (type == null) {
			return null;
		}

		AbstractService service = new AbstractServiceBeanUtil().getBeanByID(
				svcID, location);

		// 优先使用服务对象中的服务类型
		type = service != null ? service.getServiceType() : type;

		// BUSS beans are loaded by id and location, BASE and PROXY by id only. Any other type
		// returns the generic bean found above, which may be null.
		if ("BUSS".equalsIgnoreCase(type)) {
			return new SvcMPBeanUtil().getBeanByID(svcID, location);
		} else if ("BASE".equalsIgnoreCase(type)) {
			return new BaseServiceBeanUtil().getBeanByID(svcID);
		} else if ("PROXY".equalsIgnoreCase(type)) {
			return new ProxyServiceBeanUtil().getBeanByID(svcID);
		} else
			return service;
	}

	/**
	 * 获得默认的节点Location
	 * 
	 * @return
	 */
	public static String getDefaultContainerLocation() {
		// Returns the location of the first row from the getesblocations template, or null if
		// there are no rows.
		String sql = "getesblocations";
		try {
			List<Map<String, String>> result = execute(new DBGhost(sql, null));
			Iterator iterator = result.iterator();
			if (iterator.hasNext()) {
				Map<String, String> item = (Map<String, String>) iterator.next();
				return item.get("location");
			} else {
				return null;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return null;
		}
	}

	/**
	 * 根据地址ID返回地址
	 * 
	 * @param id
	 *            地址ID
	 * @return
	 */
	public static PAddress getAddrByID(String id) {
		// A null or empty id gives null without a query.
		if (id == null || "".equalsIgnoreCase(id))
			return null;
		String sql = "getaddrbyaddrid";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		try {
			List<Map<String, String>> result = execute(new DBGhost(sql, params));
			Iterator iterator = result.iterator();
			if (iterator.hasNext()) {
				Map<String, String> item = (Map<String, String>) iterator.next();
				String queueName = item.get("queuename");
				String url = item.get("url");
				String locationdepend = item.get("locationdepend");
				// Besides the three constructor fields, the address gets the requested id, the
				// batch-message flag and the title from the same row.
				PAddress address = new PAddress(queueName, url, locationdepend);
				address.setID(id);
				address.setBatchmessage(item.get("batchmessage"));
				address.setTitle(item.get("title"));
				return address;
			} else {
				return null;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return null;
		}
	}

	/**
	 * 获得提供者列表
	 * 
	 * @return
	 */
	public static List<String> getContributions() {
		// On a database error, the error is logged and an empty list is returned rather than null.
		String sql = "getcontributions";
		List<String> list = new ArrayList<String>();
		try {
			List<Map<String, String>> result = execute(new DBGhost(sql, null));
			for (Map<String, String> item : result) {
				list.add(item.get("contribution"));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		}
		return list;
	}

	/**
	 * 获得默认的路由
	 * 
	 * @return
	 */
	public static String getDefaultRouter() {
		// Returns the location column of the first row from getdefaultrouter, or null when the
		// template returns no rows.
		String sql = "getdefaultrouter";
		try {
			List<Map<String, String>> rest = execute(new DBGhost(sql, null));

			Iterator iterator = rest.iterator();

			if (iterator.hasNext()) {
				Map<String, String> item = (Map<String, String>) iterator.next();
				return item.get("location");
			} else {
				return null;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return null;
		}
	}

	/**
	 * 根据地址ID获得内部物理地址
	 * 
	 * @param id
	 *            地址ID
	 * @return
	 */
	public static IAddress getInnerAddr(String id) {
		// Copies the stored address's settings into Properties under the key names passed to
		// Address. Properties rejects null values, so each getter used here must return non-null.
		PAddress address = getAddrByID(id);
		if (address != null) {
			Properties prop = new Properties();
			prop.setProperty("JNDIContextFactory",
					address.getJNDIContextFactory());
			prop.setProperty("QueueName", address.getName());
			prop.setProperty("ProviderURL", address.getProviderURL());
			prop.setProperty("QueueConnectionFactory",
					address.getQueueConnFactory());
			prop.setProperty("QueueConnectionFactory",
					address.getQueueConnFactory());
			// The boolean flag is stored as the text "true" or "false".
			prop.setProperty("isBatchMessage", address.isBatchMessage() + "");
			prop.setProperty("id", address.getID());
			IAddress addr = new Address(prop);
			// The requested id is set again on the built Address, after the "id" property given to
			// its constructor.
			addr.setID(id);
			return addr;
		} else {
			return null;
		}
	}

	/**
	 * Stays null until the first addBatch or addDynamicBatch. While null, commit and submit treat
	 * the helper as having nothing to do.
	 */
	private Connection conn = null;
	/**
	 * True selects DBConnection.getConnection(), false selects getConnection(false), when the
	 * connection is first opened.
	 */
	private boolean proxy = true;

	/**
	 * Savepoints by name; the map is created on the first setSavePoint.
	 */
	private Map<String, Savepoint> savePoints;
	/**
	 * SQL text kept parallel to actionList, so sb.get(i) describes the i-th queued statement in
	 * commit and submit debug logs; rollback(null) logs the whole list.
	 */
	private LinkedList<String> sb = new LinkedList<String>();
	String dbName;
	// 用于存放必要的statement
	private LinkedList<Statement> actionList = new LinkedList<Statement>();
	/**
	 * Maps a template name to the index of its PreparedStatement in actionList, so repeated use of
	 * one template adds rows to a single batch.
	 */
	private Map<String, Integer> statementIndex = new HashMap<String, Integer>();

	public DBProcessHelper() {
		// Uses the default database name; proxy stays true.
		this(DEFAULT_PROVIDER);

	}

	public DBProcessHelper(boolean proxy) {
		// Runs the default constructor first, so dbName is the default, then overrides proxy.
		this();
		this.proxy = proxy;
	}

	/**
	 * Only records the database name; no connection is opened until work is queued.
	 */
	public DBProcessHelper(String dbName) {

		try {
			this.dbName = dbName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向本次事务中增加一次操作
	 * 
	 * @param ghost
	 * @throws DBException
	 */
	public void addBatch(final DBGhost ghost) throws DBException {
		// A DBException from the add is passed on to the caller; any other exception is
		// swallowed here.
		try {
			// The ghost's SQL text is queued as a plain statement; its template and record are not
			// used on this path.
			addBatch(ghost.getSql());
		} catch (DBException e) {
			throw e;
		} catch (Exception e) {
		}
	}

	public void addDynamicBatch(final DBGhost ghost) throws DBException {
		try {
			// The first call opens the connection. Autocommit is turned off only when no data
			// source is in use, and isolation is forced to READ_COMMITTED.
			if (conn == null) {
				if (!proxy) {
					conn = DBConnection.getConnection(false);
				} else {
					conn = DBConnection.getConnection();
				}

				if (!DBConnection.isUseDataSource())
					conn.setAutoCommit(false);
				if (conn.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
					conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				}
			}

			SQLText sqlText = null;
			// 获取SqlTemplate和SqlParser
			SQLTemplate sqlTemplate = MultiDBHelper.getTemplate(dbName,
					ghost.getTemplate());
			SQLParser parser = MultiDBHelper.getParser(dbName);

			String originalSql = sqlTemplate.getSql();
			Map paramTypeMap = sqlTemplate.getParamTypeMap();

			sqlText = parser.parseSQLDynamic(originalSql, ghost.getRecord(),
					paramTypeMap);
			String sql = sqlText.getSql();
			String[] param = sqlText.getFields();
			int[] type = sqlText.getTypes();

			if (log.isDebugEnabled()) {
				log.debug("sql=[" + sql + "]");
				for (int i = 0; i < param.length; i++) {
					log.debug("param[" + i + "]:" + param[i]);
				}
			}

			PreparedStatement pstmt = null;

			// Only the first use of a template prepares a statement and records its SQL. Later
			// uses only rebind parameters on that statement, so the SQL parsed on those calls is
			// not used.
			if (statementIndex.get(ghost.getTemplate()) == null) {
				sb.addLast(ghost.getSql());
				pstmt = conn.prepareStatement(sqlText.getSql());

				actionList.addLast(pstmt);
				// The statement was just added last, so indexOf returns its position; the third
				// statement queued gets index 2.
				statementIndex
						.put(ghost.getTemplate(), actionList.indexOf(pstmt));
			} else {
				int index = statementIndex.get(ghost.getTemplate()).intValue();
				pstmt = (PreparedStatement) actionList.get(index);
			}

			// Field i is bound at position i+1 with its parsed type, read from the record by name;
			// addBatch then adds this parameter row.
			for (int i = 0; i < param.length; i++) {
				DBUtil.setParameter(pstmt, i + 1, type[i], ghost.getRecord(),
						param[i]);// 设置sql的参数
			}
			pstmt.addBatch();
		} catch (java.sql.SQLException e) {
			if (log.isErrorEnabled())
				log.error("提交失败:" + ghost.getSql(), e);
			throw new DBException(e);
		}
	}

	/**
	 * 向本次事务中增加一次操作
	 * 
	 * @param sql
	 * @throws DBException
	 */
	public void addBatch(String sql) throws DBException {
		try {
			if (conn == null) {
				if (!proxy) {
					conn = DBConnection.getConnection(false);
				} else {
					conn = DBConnection.getConnection();
				}

				if (!DBConnection.isUseDataSource())
					conn.setAutoCommit(false);
				if (conn.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
					conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				}
			}
			// Each call creates a separate Statement holding a single SQL text; statements run at
			// commit in the order they were queued.
			Statement stmt = conn.createStatement();

			stmt.addBatch(sql);

			// 存放每次的操作，在commit的时候进行执行
			actionList.addLast(stmt);
			sb.addLast(sql);
		} catch (java.sql.SQLException e) {
			if (log.isErrorEnabled())
				log.error("提交失败:" + e, e);
			throw new DBException(e);
		}
	}

	/**
	 * 设置保存点
	 * 
	 * @param savePoint
	 * @throws DBException
	 */
	public void setSavePoint(String savePoint) throws DBException {
		if (savePoints == null)
			savePoints = new HashMap<String, Savepoint>();
		try {
			// Needs a connection already opened by an addBatch call. Reusing a name replaces the
			// stored savepoint.
			savePoints.put(savePoint, conn.setSavepoint(savePoint));
		} catch (SQLException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			throw new DBException(e);
		}
	}

	/**
	 * 回滚到保存点
	 * 
	 * @param savePoint
	 *            回滚点
	 * @throws DBException
	 */
	public void rollback(String savePoint) throws DBException {
		try {
			// A null name means a full rollback: the queued SQL is logged, all savepoints are
			// dropped and the connection is closed in finally.
			if (savePoint == null) {
				if (log.isInfoEnabled())
					log.info("事务回滚:{\r\n\t" + sb.toString() + "\r\n\t}");
				conn.rollback();
				if (savePoints != null)
					savePoints.clear();
			} else {
				// A savepoint name never set gives conn.rollback a null argument. The connection
				// stays open after rolling back to a savepoint, so work can continue; a full
				// rollback closes it.
				conn.rollback(savePoints.remove(savePoint));
			}
		} catch (SQLException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			throw new DBException(e);
		} finally {
			if (conn != null && savePoint == null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 提交本次事务中的操作并关闭连接
	 * @return
	 * @throws DBException
	 */
	public boolean submit() throws DBException {
		try {

			// With nothing queued, success is reported without touching any database.
			if (conn == null) {
				if (log.isInfoEnabled())
					log.info("未初始化的数据库连接/不含任何需要处理的过程");
				return true;
			}

			if (log.isDebugEnabled())
				log.debug("事务提交开始:");
			// i walks sb in step with actionList, so each log line shows the SQL of the batch
			// being executed.
			int i = 0;
			for (Statement stmt : actionList) {
				if (log.isDebugEnabled())
					log.debug("\t:" + sb.get(i++));
				// Batches run in queue order, and each is cleared after it runs so it cannot be
				// sent twice.
				stmt.executeBatch();
				stmt.clearBatch();

			}
			if (log.isDebugEnabled())
				log.debug("事务提交结束");

			// The commit happens only after every batch has run. A failure in any batch skips the
			// commit and all closing, leaving the caller to call rollback.
			conn.commit();
			for (Statement stmt : actionList) {
				if (stmt != null) {
					stmt.close();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}

			return true;

		} catch (java.sql.SQLException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
				// Batch failures often carry the driver's detailed error as the next exception in
				// the chain, so it is logged as well.
				log.error("-->", e.getNextException());
			}
			throw new DBException(e);
		}
	}

	/**
	 * 回滚本次事务
	 * @throws DBException
	 */
	public void rollback() throws DBException {
		try {
			// Unlike rollback(null), this keeps the connection open and leaves savepoints in the
			// map; conn must already be set.
			conn.rollback();
		} catch (java.sql.SQLException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			throw new DBException(e);
		}
	}

	/**
	 * 提交本次事务中的操作
	 * 
	 * @return
	 * @throws DBException
	 */
	public boolean commit() throws DBException {
		// Runs and commits the queued batches like submit, but leaves statements and the
		// connection open. The queue stays in place with each batch cleared, so more work can be
		// added, committed again, and finally ended with close.
		try {
			if (conn == null) {
				if (log.isInfoEnabled())
					log.info("未初始化的数据库连接/不含任何需要处理的过程");
				return true;
			}

			if (log.isDebugEnabled())
				log.debug("事务提交开始:");
			int i = 0;
			for (Statement stmt : actionList) {
				if (log.isDebugEnabled())
					log.debug("\t:" + sb.get(i++));
				stmt.executeBatch();
				stmt.clearBatch();

			}
			if (log.isDebugEnabled())
				log.debug("事务提交结束");

			conn.commit();
		} catch (java.sql.SQLException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			throw new DBException(e);
		}
		return true;
	}

	public void close() throws DBException {
		// If closing the connection fails, the DBException is thrown before any statement is
		// closed.
		if (conn != null) {
			try {
				conn.close();
			} catch (java.sql.SQLException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
				throw new DBException(e);
			}
		}
		for (Statement stmt : actionList) {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (java.sql.SQLException e) {
					if (log.isErrorEnabled())
						log.error(e, e);
				}
			}
		}
	}

	/**
	 * 增加大字段（未实现）
	 * 
	 * @return
	 */
	public static boolean addBlobField(String tableName, String cloumnNanem,
			byte[] value) {
		// Never touches the database; it prints a stack trace and always returns false.
		new Exception("Unimplements Method @20090922").printStackTrace();

		return false;

	}
}
