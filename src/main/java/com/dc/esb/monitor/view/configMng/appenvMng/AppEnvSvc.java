/*
 * Reads and replaces a project's environment entries through named SQL statements in a session
 * from DAOFactory. getEnv returns the rows for one project id, and saveorupdate swaps the whole
 * set within one commit. Both report failure by return value instead of throwing.
 */
package com.dc.esb.monitor.view.configMng.appenvMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class AppEnvSvc {
	
	public static final MyLog logger = MyLogHelper.getFactory().getLog(AppEnvSvc.class);

	public List<EnvBean> getEnv(String projectid) { 
		String sql = "getEnvinfo";
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			HashMap<String, String> param = new HashMap<String, String>(); 
			param.put("projectid", projectid); 
			// Failures are printed only when error logging is enabled, and the caller then
			// receives null instead of a list.
			return session.selectList(sql, param);
		} catch (Exception e) {
			if(logger.isErrorEnabled()){ 
				e.printStackTrace();
			} 
			return null;
		} finally {
			session.close();
		}
	}

	/**
	 * Deletes every entry for the project and then inserts the given list, stamping the project id
	 * on each bean. The commit comes only after all inserts. An exception returns false before the
	 * commit, and an empty list leaves the project with no entries.
	 */
	public boolean saveorupdate(List<EnvBean> list,String projectid) { 
		String dsql = "deleteEnvinfo"; 
		String asql = "addEnvinfo"; 
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			EnvBean bean = new EnvBean();
			bean.setProjectid(projectid);
			session.delete(dsql,bean);
			for (EnvBean beana : list) {
			   beana.setProjectid(projectid);
			   session.insert(asql,beana);	
			}
			session.commit();
			return true;
		} catch (Exception e) {
			if(logger.isErrorEnabled()){ 
				e.printStackTrace();
			} 
			return false;
		} finally {
			session.close();
		}
		
		
	}
}
