/*
 * Reads and writes journal classification rules through MyBatis named statements. Each method
 * opens its own SqlSession from DAOFactory and closes it in finally, and the write methods commit
 * only after all their statements have run. add and update store the main rule row plus one row
 * per extends entry keyed by the rule name, while delete removes both. They return null on
 * success; a non-null string marks a failure, which ClassiedMngBean shows.
 */
package com.dc.esb.monitor.view.monitor.journalClassify;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class ClassiedSvc {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(ClassiedSvc.class);

	public static List<ClassifyBean> query(ClassifyBean bean) {
		SqlSession session = null;
		Param p = new Param();
		// A null bean queries with empty name and location, while a bean with a null location uses
		// "ALL" and a null name uses ""; any exception is logged and an empty list returned.
		if(bean==null){
			p.setName("");
			p.setLocation("");
		}else{
			p.setName(bean.getName()==null?"":bean.getName());
			p.setLocation(bean.getLocation()==null?"ALL":bean.getLocation());
		}
		
		try {
			session = DAOFactory.getInstance().newSqlSession();
			
			String sqlTemplate = "queryAllClassify";
			return session.selectList(sqlTemplate, p);
		    
			
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return new ArrayList<ClassifyBean>();
	}

	public static String add(ClassifyBean dataBean) {
		String sqlOpt = "insertClassifyOpt";
		String sqlExtends = "insertClassifyExtends";
		SqlSession session = null;
		DataTable optdata = dataBean.getOptionalList();
		DataTable entends = dataBean.getExtendsList();
		try {
			session = DAOFactory.getInstance().newSqlSession();
			
			List<Param> data = optdata.getData();
			if(data!=null){
				// Copies the check state of the rows named preFlowNo, postFlowNo and serviceFlow
				// into the bean as "true" or "false" before the insert; other rows are ignored.
				for(Param p : data){
					if(p.getName().equals("preFlowNo")){
						dataBean.setPreflowno(String.valueOf(p.isCheck()));
					}
					if(p.getName().equals("postFlowNo")){
						dataBean.setPostflowno(String.valueOf(p.isCheck()));
					}
					if(p.getName().equals("serviceFlow")){
						dataBean.setServiceflow(String.valueOf(p.isCheck()));
					}
				}
			}
			session.insert(sqlOpt, dataBean);
			List<DataObject> dataExtends = entends.getData();
			// Each extends row is tied to its rule by setting its ID to the rule name.
			for(DataObject obj : dataExtends){
				obj.setID(dataBean.getName());
				session.insert(sqlExtends, obj);
			}

			session.commit();
		} catch (Exception e) {			
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
				return "false";
			}
			return "false";
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return null;
	}
	
	public static String update(ClassifyBean dataBean) {		
		String result = null;
		String sqlOpt = "updateClassifyOpt";
		String delExtends = "deleteClassifyExtends";
		String addExtends = "insertClassifyExtends";
		SqlSession session = null;		
		// ID is set to the name so the update and extends delete statements can key on it.
		dataBean.setID(dataBean.getName());
		List<Param> params = dataBean.getOptionalList().getData();
		// Every row other than preFlowNo and postFlowNo sets serviceflow, so when several such
		// rows exist the last one decides it.
		for (Param p : params) {
			if (p.getName().equals("preFlowNo")) {
				dataBean.setPreflowno(String.valueOf(p.isCheck()));
				continue;
			} else if (p.getName().equals("postFlowNo")) {
				dataBean.setPostflowno(String.valueOf(p.isCheck()));
				continue;
			} else {
				dataBean.setServiceflow(String.valueOf(p.isCheck()));
			}
		}
		try {			
			session = DAOFactory.getInstance().newSqlSession();
			session.update(sqlOpt, dataBean);
			// Extends rows are replaced wholesale: all stored ones are deleted and the current
			// list is reinserted in the same session.
			session.delete(delExtends, dataBean);
			List<DataObject> dataExtends = dataBean.getExtendsList().getData();
			for (DataObject obj : dataExtends) {
				obj.setID(dataBean.getName());
				session.insert(addExtends, obj);
			}
			
			session.commit();
		} catch (Exception e) {			
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
				result = "false";
			}		
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return result;
	}

	public static String delete(ClassifyBean bean)
	{
		String result = null;
		String sqlopt = "deleteClassifyOpt";
		String sqlextend = "deleteClassifyExtends";
		SqlSession session = null;
		try{
			session = DAOFactory.getInstance().newSqlSession();
			// Extends rows are removed before the rule row, both by name; an exception rolls the
			// session back and returns an error message.
			session.delete(sqlextend, bean.getName());
			session.delete(sqlopt, bean.getName());
			session.commit();
		}catch (Exception e){
			log.error("删除流水规则错误!");			
			result = "删除流水规则发生异常!";		
			log.error(e);
			try{
				session.rollback();
			}catch (Exception e1){
				log.error(e1);
			}		
		}finally{
			if (session != null) {
				session.close();
			}
		}
		
		return result;
	}
}
