package com.dc.esb.monitor.view.appMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.importZipResource.ProjectAppBean;
import com.dc.esb.rest.model.LoopModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * The console's applications (AppBean) of the deployed projects in the console database, through
 * the mapped statements of the console's MyBatis session: queries give an empty list and updates
 * false on a database error, which is logged.
 */
public class AppSvc {

	private static final MyLog log = MyLogHelper.getFactory().getLog(AppSvc.class);

	/** The applications of a project (params: projectid). */
	public List<AppBean> getAppInfo(Map<String, String> params) {
		return query("queryAppInfo", params);
	}

	/** The deployed projects (params: name, nodeid). */
	public List<ProjectAppBean> getProject(Map<String, String> params) {
		return query("queryProjectApp", params);
	}

	/** The protocols a project's applications use (params: projectId). */
	public <E> List<E> getProtocolInfo(Map<String, String> params) {
		return query("queryProtocolApp", params);
	}

	/** The application names of a node (params: nodeid). */
	public List<String> getTypicalApp(Map<String, String> params) {
		return query("queryTypicalApp", params);
	}

	/** The applications of a type (params: appType). */
	public List<AppBean> getResultAppInfo(Map<String, String> params) {
		return query("queryResultAppInfo", params);
	}

	public boolean addAplicationInfo(AppBean app) {
		return update(app, null, "insertAppInfo");
	}

	/**
	 * The application and each of its loops, in one transaction.
	 */
	public boolean addLoopInfo(AppBean app) {
		// A null loop list inserts only the application, the same as addAplicationInfo.
		return update(app, app.getLoops(), "insertAppInfo");
	}

	/** Deletes a node's application (params: nodeId, type). */
	public boolean deleteApplicationInfo(Map<String, String> params) {
		return update(params, null, "deleteAppInfo");
	}

	/** Deletes the loop application (flow control, monitor, custom) of a node (params: nodeId, type). */
	public boolean delEsbNode(Map<String, String> params) {
		// deleteAppLoops runs before deleteAppInfo, and both are committed or rolled back
		// together.
		return update(params, null, "deleteAppLoops", "deleteAppInfo");
	}

	/**
	 * Each call opens and closes its own session. A failure is logged and becomes an empty list,
	 * so callers cannot tell it apart from no rows.
	 */
	private <E> List<E> query(String statement, Map<String, String> params) {
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession();
			return session.selectList(statement, params);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new ArrayList<E>();
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * Every statement runs in order with the same parameter, then each loop is inserted, all under
	 * one commit. Any failure rolls back the lot and returns false.
	 */
	private boolean update(Object param, List<LoopModel> loops, String... statements) {
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession();
			for (String statement : statements)
				session.update(statement, param);
			if (loops != null)
				for (LoopModel loop : loops)
					session.insert("insertAppLoop", loop);
			session.commit();
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (session != null)
				session.rollback();
			return false;
		} finally {
			if (session != null)
				session.close();
		}
	}
}
