/*
 * Static helpers that store log nodes across two tables: one manager row per node and store rows
 * for its log paths. addData inserts manager and store rows through statement keys wrapped in
 * DBGhost, then calls submit. getAll and getNodByid read joined rows and fold them into one
 * NodInfo per node id. In that folding, store type "1" becomes the node path and every other type
 * becomes a Param in the logs table. removeNode deletes a node's store rows before its manager
 * row, and updateNode chains lookup, remove and add, re-adding the earlier copy when the add
 * reports failure.
 */
package com.dc.esb.monitor.view.monitor.log.logSysNodeMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * description : 日志节点管理数据库操作工具类
 */
public class LogSysNodDBUtil {

	protected static final MyLog log = MyLogHelper.getFactory().getLog(
			LogSysNodDBUtil.class);

	/* 转义单引号，防止拼接SQL时被注入 */
	private static String escapeSql(String value) {
		// Doubling each quote keeps a value inside its quoted SQL literal, e.g. O'Brien becomes
		// O''Brien. Null passes through, and string concatenation then writes the text null into
		// the query.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns null on success or a failure message when any DBException is raised. Each bean needs
	 * a non-null logs table, and submit is reached only after every insert for every node has
	 * succeeded.
	 */
	public static String addData(List<NodInfo> beans) {
		DBProcessHelper db = new DBProcessHelper();
		String mes = null;
		String asql1 = "addLognode_manager";
		String asql2 = "addLognode_store";
		try {
			// Per node: one manager row, one type "1" store row for the business log path, then
			// one type "0" store row per Param.
			for (NodInfo bean : beans) {
				Map<String, Object> parm1 = new HashMap<String, Object>();
				parm1.put("LOGNODEID", bean.getLognodeid());
				parm1.put("LOGNODEDESC", bean.getLognodename());
				parm1.put("LOGNODEIP", bean.getLognodeaddr());
				//添加节点
				DBProcessHelper.execute(new DBGhost(asql1, parm1));

				//添加业务日志地址
				Map<String, Object> parm3 = new HashMap<String, Object>();
				parm3.put("LOGNODEID", bean.getLognodeid());
				parm3.put("STORETYPE", "1");
				parm3.put("STOREPATH", bean.getLognodepath());
				parm3.put("DESCRIPTION", "");
				DBProcessHelper.execute(new DBGhost(asql2, parm3));

				//添加中间件日志地址
				for (int i = 0; i < bean.getLogs().getData().size(); i++) {
					Param p = (Param) bean.getLogs().getData().get(i);
					Map<String, Object> parm2 = new HashMap<String, Object>();
					parm2.put("LOGNODEID", bean.getLognodeid());
					parm2.put("STORETYPE", "0");
					parm2.put("STOREPATH", p.getType());
					parm2.put("DESCRIPTION", p.getValue());
					DBProcessHelper.execute(new DBGhost(asql2, parm2));
				}
			}
			db.submit();

		} catch (DBException e) {
			mes = "新增失败";
			if (log.isErrorEnabled())
				log.error(e, e);
		}
		return mes;
	}

	/**
	 * Runs getLognodeInfo with no parameters and groups rows by lognodeid. Example: rows (A, type
	 * 1, /biz), (A, type 0, /mw, d1), (B, type 0, /x, d2) give node A with path /biz and one
	 * Param, and node B with no path and one Param. A DBException can only come from the query, so
	 * the list is then empty.
	 */
	public static List<NodInfo> getAll() {
		String mes = null;
		String sql = "getLognodeInfo";
		List<NodInfo> list = new ArrayList<NodInfo>();
		try {
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(sql, new HashMap<String, Object>()));
			for (Map<String, String> item : result) {
				String lognodeid = item.get("lognodeid");
				String lognodedes = item.get("lognodedesc");
				String lognodeip = item.get("lognodeip");
				String storetype = item.get("storetype");
				String storepath = item.get("storepath");
				String description = item.get("description");
				// The first row always starts a node; later rows join the node with a matching id
				// or start a new one. Name and address end up taken from the last row seen for
				// that id.
				if (list.size() == 0) {
					NodInfo bean = new NodInfo();
					bean.setLognodeid(lognodeid);
					bean.setLognodename(lognodedes);
					bean.setLognodeaddr(lognodeip);
					DataTable tb = new DataTable();
					tb.setData(new ArrayList<Object>());
					bean.setLogs(tb);
					// Row keys are lower-case column names, and storetype must be non-null. A type
					// "1" row overwrites the single path, so of several such rows the last wins.
					if (storetype.equals("1")) {
						bean.setLognodepath(storepath);
					} else {
						Param p = new Param();
						p.setType(storepath);
						p.setValue(description);
						bean.getLogs().getData().add(p);
					}
					list.add(bean);
				} else {
					boolean flag = false;
					for (NodInfo b : list) {
						if (b.getLognodeid().equals(lognodeid)) {
							b.setLognodeid(lognodeid);
							b.setLognodename(lognodedes);
							b.setLognodeaddr(lognodeip);
							if (storetype.equals("1")) {
								b.setLognodepath(storepath);
							} else {
								Param p = new Param();
								p.setType(storepath);
								p.setValue(description);
								b.getLogs().getData().add(p);
							}
							flag = true;
							break;
						}
					}
					if (!flag) {
						NodInfo bean = new NodInfo();
						bean.setLognodeid(lognodeid);
						bean.setLognodename(lognodedes);
						bean.setLognodeaddr(lognodeip);
						DataTable tb = new DataTable();
						tb.setData(new ArrayList<Object>());
						bean.setLogs(tb);
						if (storetype.equals("1")) {
							bean.setLognodepath(storepath);
						} else {
							Param p = new Param();
							p.setType(storepath);
							p.setValue(description);
							bean.getLogs().getData().add(p);
						}
						list.add(bean);
					}
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Deletes store rows before the manager row, as two separate statements. A DBException from
	 * the first skips the second and is only printed, so callers receive no failure signal.
	 */
	public static void removeNode(NodInfo p) {
		try {
			DBProcessHelper
					.doExecute("delete from lognode_store where lognodeid='"
							+ escapeSql(p.getLognodeid()) + "'");
			DBProcessHelper
					.doExecute("delete from lognode_manager where lognodeid='"
							+ escapeSql(p.getLognodeid()) + "'");
		} catch (DBException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns addData's message: null on success. The restore runs only when the add failed and
	 * the earlier lookup found rows, and its own result is ignored.
	 */
	public static String updateNode(NodInfo p) {
		// Read before removal, because afterwards the rows are gone. The lookup is an inner join,
		// so a node without store rows reads as empty and is never restored.
		List<NodInfo> old = getNodByid(p.getLognodeid(), null, 1);
		removeNode(p);
		List<NodInfo> l = new ArrayList<NodInfo>();
		l.add(p);
		String mes = addData(l);
		if (mes != null && !old.isEmpty()) {
			//新增失败时恢复原节点
			removeNode(p);
			addData(old);
		}
		return mes;
	}

	/**
	 * Mode 1 matches by id, mode 2 by description (the node name), and any other value matches
	 * both. Rows are grouped into NodInfo objects exactly as in getAll. Nodes with no store rows
	 * are omitted, and a query error yields an empty list.
	 */
	public static List<NodInfo> getNodByid(String id, String name, int i) {
		String mes = null;
		String sql = "";
		if (i == 1) {
			sql = "select t.lognodeid,t.lognodedesc,t.lognodeip,r.storetype,r.storepath,r.description from lognode_store r,lognode_manager t "
					+ "where t.lognodeid=r.lognodeid and t.lognodeid='" + escapeSql(id)
					+ "'";
		} else if (i == 2) {
			sql = "select t.lognodeid,t.lognodedesc,t.lognodeip,r.storetype,r.storepath,r.description from lognode_store r,lognode_manager t "
					+ "where t.lognodeid=r.lognodeid and t.lognodedesc='"
					+ escapeSql(name) + "'";
		} else {
			sql = "select t.lognodeid,t.lognodedesc,t.lognodeip,r.storetype,r.storepath,r.description from lognode_store r,lognode_manager t "
					+ "where t.lognodeid=r.lognodeid and t.lognodedesc='"
					+ escapeSql(name) + "' and t.lognodeid='" + escapeSql(id) + "'";
		}
		List<NodInfo> list = new ArrayList<NodInfo>();
		try {
			List<Map<String, String>> result = DBProcessHelper.query(sql);
			for (Map<String, String> item : result) {
				String lognodeid = item.get("lognodeid");
				String lognodedes = item.get("lognodedesc");
				String lognodeip = item.get("lognodeip");
				String storetype = item.get("storetype");
				String storepath = item.get("storepath");
				String description = item.get("description");
				if (list.size() == 0) {
					NodInfo bean = new NodInfo();
					bean.setLognodeid(lognodeid);
					bean.setLognodename(lognodedes);
					bean.setLognodeaddr(lognodeip);
					DataTable tb = new DataTable();
					tb.setData(new ArrayList<Object>());
					bean.setLogs(tb);
					if (storetype.equals("1")) {
						bean.setLognodepath(storepath);
					} else {
						Param p = new Param();
						p.setType(storepath);
						p.setValue(description);
						bean.getLogs().getData().add(p);
					}
					list.add(bean);
				} else {
					boolean flag = false;
					for (NodInfo b : list) {
						if (b.getLognodeid().equals(lognodeid)) {
							b.setLognodeid(lognodeid);
							b.setLognodename(lognodedes);
							b.setLognodeaddr(lognodeip);
							if (storetype.equals("1")) {
								b.setLognodepath(storepath);
							} else {
								Param p = new Param();
								p.setType(storepath);
								p.setValue(description);
								b.getLogs().getData().add(p);
							}
							flag = true;
							break;
						}
					}
					if (!flag) {
						NodInfo bean = new NodInfo();
						bean.setLognodeid(lognodeid);
						bean.setLognodename(lognodedes);
						bean.setLognodeaddr(lognodeip);
						DataTable tb = new DataTable();
						tb.setData(new ArrayList<Object>());
						bean.setLogs(tb);
						if (storetype.equals("1")) {
							bean.setLognodepath(storepath);
						} else {
							Param p = new Param();
							p.setType(storepath);
							p.setValue(description);
							bean.getLogs().getData().add(p);
						}
						list.add(bean);
					}
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		return list;
	}
}
