/*
 * Reads client security settings from the ESB2_CLIENT_SECR table and turns each row into a
 * ClientSecrBean. queryByProperty and queryBlurry build a SELECT whose WHERE clause gains one
 * condition for each filled-in field of the probe bean. Each value travels in a map under the key
 * named inside the matching #...# placeholder instead of being written into the SQL text.
 * isExistByIndex and QueryById are thin wrappers over queryByProperty. A failed query is logged
 * and gives an empty list, so an error looks the same as no match.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.clientSecrMng.ClientSecrBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientSecrUtil{

	private static final MyLog log = MyLogHelper.getFactory().getLog(ClientSecrUtil.class);
	
	
	/**
	 * True when queryByProperty finds at least one row matching whichever of client name, auth
	 * type and auth mode are set on the bean; a database error also yields false because the list
	 * comes back empty.
	 */
	public boolean isExistByIndex(ClientSecrBean bean){
		boolean flag = false;
		List<ClientSecrBean> arrList = queryByProperty(bean);
		if(arrList.size()>0){
			flag = true;
		}
		return flag;
	}
	/**
	 * Only the client name is copied into a fresh probe, so auth type and mode on the argument are
	 * ignored. The first row in CLIENTNAME order is returned, or null on no match or error; with
	 * an empty name there is no filter, and the first row of the whole table comes back.
	 */
	public ClientSecrBean QueryById(ClientSecrBean bean){
		ClientSecrBean param = new ClientSecrBean();
		param.setClientName(bean.getClientName());
		List<ClientSecrBean> arrList = queryByProperty(param);
		if(arrList.size()>0){
			return  arrList.get(0);
		}
		return null;
	}
	
	public List<ClientSecrBean> queryByProperty(ClientSecrBean bean){
		List<ClientSecrBean> list = new ArrayList<ClientSecrBean>();
		StringBuffer sql = new StringBuffer();
		Map<String,String> paramMap = new HashMap<String,String>();
		sql.append(" SELECT");
		sql.append("   *");
		sql.append(" FROM");
		sql.append("   ESB2_CLIENT_SECR");
		// "1=1" lets every optional condition start with AND, whatever subset of fields is
		// present.
		sql.append(" WHERE 1=1");
		if(!Util.isNull(bean.getClientName())){
			// The name between the # marks must equal the paramMap key put below, or
			// DBProcessHelper.doQuery has no value to bind.
			sql.append("  AND CLIENTNAME="+"#"+ClientSecrBean.CLIENT_NAME+"#" );
			paramMap.put(ClientSecrBean.CLIENT_NAME, bean.getClientName());
		}
		if(!Util.isNull(bean.getAuthType())){
			sql.append("  AND AUTHTYPE="+"#"+ClientSecrBean.AUTH_TYPE+"#" );
			paramMap.put(ClientSecrBean.AUTH_TYPE, bean.getAuthType());
		}
		if(!Util.isNull(bean.getAuthMode())){
			sql.append("  AND AUTHMODE="+"#"+ClientSecrBean.AUTH_MODE+"#" );
			paramMap.put(ClientSecrBean.AUTH_MODE, bean.getAuthMode());
		}
		// A fixed order makes "first element" in QueryById repeatable.
		sql.append(" order by CLIENTNAME asc");
		try {
			List<Map<String,String>> result = DBProcessHelper.doQuery(sql.toString(),paramMap);
			for(Map<String,String> item: result){
				ClientSecrBean flowCtrlParam = new ClientSecrBean();
				flowCtrlParam.setClientName(item.get(ClientSecrBean.CLIENT_NAME));
				flowCtrlParam.setAuthType(item.get(ClientSecrBean.AUTH_TYPE));
				flowCtrlParam.setAuthMode(item.get(ClientSecrBean.AUTH_MODE));
				flowCtrlParam.setAuthImpl(item.get(ClientSecrBean.AUTH_IMPL));
				flowCtrlParam.setPassword(item.get(ClientSecrBean.PASSWORD));
				flowCtrlParam.setSessionOutTime(item.get(ClientSecrBean.SESSION_OUT_TIME));
				// Boolean.parseBoolean gives true only for "true" in any case; a null or any other
				// column value becomes false.
				flowCtrlParam.setSslEnable(Boolean.parseBoolean(item.get(ClientSecrBean.SSL_ENABLE)));
				list.add(flowCtrlParam);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return list;
	}
	
	/**
	 * Same as queryByProperty except that the client name is a case-insensitive prefix match
	 * instead of an exact one.
	 */
	public List<ClientSecrBean> queryBlurry(ClientSecrBean bean){
		List<ClientSecrBean> list = new ArrayList<ClientSecrBean>();
		StringBuffer sql = new StringBuffer();
		Map<String,String> paramMap = new HashMap<String,String>();
		sql.append(" SELECT");
		sql.append("   *");
		sql.append(" FROM");
		sql.append("   ESB2_CLIENT_SECR");
		sql.append(" WHERE 1=1");
		if(!Util.isNull(bean.getClientName())){
			// Both sides go through upper, and "%" is appended to the value: "abc" becomes "abc%"
			// and matches "ABCD" and "abc_1". Any % or _ typed by the user also acts as a LIKE
			// wildcard.
			sql.append("  and  upper(CLIENTNAME) like upper("+"#"+ClientSecrBean.CLIENT_NAME+"#"+")");
			paramMap.put(ClientSecrBean.CLIENT_NAME, bean.getClientName() + "%");
		}
		if(!Util.isNull(bean.getAuthType())){
			sql.append("  AND AUTHTYPE="+"#"+ClientSecrBean.AUTH_TYPE+"#" );
			paramMap.put(ClientSecrBean.AUTH_TYPE, bean.getAuthType());
		}
		if(!Util.isNull(bean.getAuthMode())){
			sql.append("  AND AUTHMODE="+"#"+ClientSecrBean.AUTH_MODE+"#" );
			paramMap.put(ClientSecrBean.AUTH_MODE, bean.getAuthMode());
		}
		sql.append(" order by CLIENTNAME asc");
		try {
			List<Map<String,String>> result = DBProcessHelper.doQuery(sql.toString(),paramMap);
			for(Map<String,String> item: result){
				ClientSecrBean flowCtrlParam = new ClientSecrBean();
				flowCtrlParam.setClientName(item.get(ClientSecrBean.CLIENT_NAME));
				flowCtrlParam.setAuthType(item.get(ClientSecrBean.AUTH_TYPE));
				flowCtrlParam.setAuthMode(item.get(ClientSecrBean.AUTH_MODE));
				flowCtrlParam.setAuthImpl(item.get(ClientSecrBean.AUTH_IMPL));
				flowCtrlParam.setPassword(item.get(ClientSecrBean.PASSWORD));
				flowCtrlParam.setSessionOutTime(item.get(ClientSecrBean.SESSION_OUT_TIME));
				flowCtrlParam.setSslEnable(Boolean.parseBoolean(item.get(ClientSecrBean.SSL_ENABLE)));
				list.add(flowCtrlParam);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return list;
	}
}
