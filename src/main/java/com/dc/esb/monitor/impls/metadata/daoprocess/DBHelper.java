package com.dc.esb.monitor.impls.metadata.daoprocess;

import com.dc.esb.monitor.impls.DBGhost;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the metadata tables' SQL on one connection of the console database (provider
 * "esbmonitor"): statements are queued by addBatch and applied together by commit, rollback drops
 * them; the queries read their rows into maps keyed as the metadata manager reads them.
 */
public class DBHelper {

	private Connection conn;

	private Statement batch;

	/**
	 * Opened on first use and kept with auto-commit off until close, so batched statements take
	 * effect only on commit.
	 */
	private Connection connection() throws DBException {
		if (conn == null) {
			conn = DBConnection.getIndependentConnection(DBConnection.DEFAULT_DBPROVIDER);
			try {
				conn.setAutoCommit(false);
			} catch (SQLException e) {
				throw new DBException(e);
			}
		}
		return conn;
	}

	public void addBatch(DBGhost ghost) throws DBException {
		addBatch(ghost.getSql());
	}

	public void addBatch(String sql) throws DBException {
		try {
			if (batch == null) {
				// One statement collects the batch until commit or rollback closes it.
				batch = connection().createStatement();
			}
			batch.addBatch(sql);
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	public void commit() throws DBException {
		try {
			if (batch != null) {
				// The batch runs inside the same transaction before the commit; a failing
				// statement throws DBException with nothing committed and the batch still open,
				// which rollback then closes.
				batch.executeBatch();
				batch.close();
				batch = null;
			}
			if (conn != null) {
				conn.commit();
			}
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	public void rollback() throws DBException {
		try {
			if (batch != null) {
				batch.close();
				batch = null;
			}
			if (conn != null) {
				conn.rollback();
			}
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	public void close() throws DBException {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			// Cleared even when closing fails, so the next call opens a new connection.
			conn = null;
			batch = null;
		}
	}

	/**
	 * Queries run on a connection of their own, so statements still queued by addBatch are not
	 * part of what they read.
	 */
	private List<Map<String, Object>> query(String sql) throws DBException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Connection c = null;
		try {
			c = DBConnection.getIndependentConnection(DBConnection.DEFAULT_DBPROVIDER);
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// Keys are lower-cased column labels, NODE_PATH becoming node_path, which the
					// lookups below depend on.
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				rows.add(row);
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return rows;
	}

	/**
	 * The first column of every row.
	 */
	public List<String> queryService(String sql) throws DBException {
		List<String> result = new ArrayList<String>();
		for (Map<String, Object> row : query(sql)) {
			// The map keeps the query's column order, so this is the first column; a null value
			// stays null, not "null".
			Object value = row.values().iterator().next();
			result.add(value == null ? null : value.toString());
		}
		return result;
	}

	public boolean hasServiceID(String sql) throws DBException {
		// True when the query returns any row at all.
		return !query(sql).isEmpty();
	}

	/**
	 * The element rows by metadata_name.
	 */
	public Map queryElement(String sql) throws DBException {
		return byColumn(sql, "metadata_name");
	}

	/**
	 * The node rows by node_path, in the order the query gives them.
	 */
	public Map queryElementNode(String sql) throws DBException {
		return byColumn(sql, "node_path");
	}

	/**
	 * For each node_path, its attributes (node_attr_name to node_attr_value).
	 */
	public Map queryNodeAttribute(String sql) throws DBException {
		Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> row : query(sql)) {
			// A null node_path groups under the text "null".
			String path = String.valueOf(row.get("node_path"));
			Map<String, Object> attrs = result.get(path);
			if (attrs == null) {
				attrs = new LinkedHashMap<String, Object>();
				result.put(path, attrs);
			}
			// A repeated attribute name for the same path keeps the last row's value.
			attrs.put(String.valueOf(row.get("node_attr_name")), row.get("node_attr_value"));
		}
		return result;
	}

	private Map byColumn(String sql, String column) throws DBException {
		Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> row : query(sql)) {
			// A later row with the same key replaces the earlier one but keeps its first position;
			// a null key becomes "null".
			result.put(String.valueOf(row.get(column)), row);
		}
		return result;
	}

	public void insertImportHistory(String serviceID, String elementType, byte[] data) throws DBException {
		new MetadataElementManager().insertImportHistory(serviceID, elementType, data);
	}
}
