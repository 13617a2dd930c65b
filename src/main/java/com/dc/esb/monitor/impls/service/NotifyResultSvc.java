/*
 * Stores and reads multi-route notification results through MyBatis. addNotifyResult inserts one
 * record; on failure it returns false and leaves a message for getMessage. query runs
 * queryResultList directly, and logs any failure before returning an empty list. queryForPage
 * configures a paginated list over the same statement without opening a session itself.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.components.IRecordProcessor;
import com.dc.esb.monitor.components.IbatisPaginatorList;
import com.dc.esb.monitor.components.PaginatorList;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.beans.NotifyResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class NotifyResultSvc {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			NotifyResultSvc.class);
	/**
	 * Starts empty, so getMessage returns an empty string until an insert fails; each failure
	 * replaces the text.
	 */
	private StringBuffer buffer = new StringBuffer();
	
	public boolean addNotifyResult(NotifyResult result) {
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession();
			session.insert("addResult", result);
			session.commit();
			return true;
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e.getMessage(), e);
			buffer = new StringBuffer();
			buffer.append("添加多路通知执行结果信息失败");
			return false;
		} finally {
			if (session != null)
				session.close();
		}
	}
	
	public List<NotifyResult> query(NotifyResult params) {
		SqlSession session = null;
		if(params == null){
			params = new NotifyResult();
		}
		// A null filter becomes an empty NotifyResult, and empty client names become null so the
		// statement sees them as unset. The caller's object is changed in place.
		if("".equals(params.getTargetClient()))
			params.setTargetClient(null);
		if("".equals(params.getSourceClient()))
			params.setSourceClient(null);
		
		try {
			session = DAOFactory.getInstance().newSqlSession();
			String sqlTemplate = "queryResultList";
			return session.selectList(sqlTemplate,params);
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e.getMessage(), e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return new ArrayList<NotifyResult>();
	}
	
	public PaginatorList queryForPage(NotifyResult params) {
		// params must be non-null here. Only non-empty client names go into the parameter map, so
		// an absent key rather than an empty string reaches the statement.
		IbatisPaginatorList list = new IbatisPaginatorList<NotifyResult>();
		list.setStatement("queryResultList");
		HashMap<String,String> param = new HashMap<String,String>();
		if(params.getSourceClient()  != null && !"".equals(params.getSourceClient())){
			param.put("sourceClient", params.getSourceClient());
		}
		
		if(params.getTargetClient()  != null && !"".equals(params.getTargetClient())){
			param.put("targetClient", params.getTargetClient());
		}
		list.setParameter(param);		
		// The raw NotifyResult rows of each page are converted to beans with toNotifyResultBean; a
		// null page yields an empty list.
		list.setRecordProcessor(new IRecordProcessor() {

			public List process(List record) {
				List result = new ArrayList();
				if (record != null)
					for (int i = 0; i < record.size(); i++) {
						result.add(((NotifyResult) record.get(i))
								.toNotifyResultBean());
					}

				return result;
			}
		});
		return list;
	}
	
	public String getMessage(){
		return buffer.toString();
	}
}
