/*
 * Deletes service mapping records through DBProcessHelper, in two doService overloads. The bean
 * overload passes a table name, chosen from the service type, to "deleteSvcsTool". The id overload
 * looks up the type with "getsvctype" and picks one of three dedicated statements. Both overloads
 * queue the statement, submit it only if doNotifyServer returns true, and roll back otherwise.
 * DBException messages are appended to msg, which getMessage returns; msg is never reset, so it
 * accumulates across calls.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.interfaces.IPageService;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DelSvcMpSvc implements IPageService {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DelSvcMpSvc.class);
	private StringBuffer msg = new StringBuffer();
	public boolean doService(ServiceMappingBean input){
		if(input != null) {
			ServiceMappingBean smb = input;
			String sql = "deleteSvcsTool";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("serviceid",smb.getService().getName());
			// BUSS maps to BUSSSERVICES and BASE maps to BASESERVICES. Any other type, including
			// an unknown one, maps to PROXYSERVICES. The service type must not be null, because
			// equalsIgnoreCase is called on it.
			if(input.getServiceType().equalsIgnoreCase("BUSS")){
				params.put("tablename","BUSSSERVICES");
			}
			else if(input.getServiceType().equalsIgnoreCase("BASE")){
				params.put("tablename","BASESERVICES");
			}
			else{
				params.put("tablename","PROXYSERVICES");
			}
			DBGhost ghost = new DBGhost(sql,params);
			DBProcessHelper helper = new DBProcessHelper();
			try {
				helper.addBatch(ghost);
				if(log.isDebugEnabled()) {
					log.debug("卸载服务映射关系结束:"+smb.getService().getName());
				}
				
				// 卸载服务时如果同步否决了，就回滚数据，就不卸载服务映射关系了
				if(doNotifyServer(input.getName())) {
					helper.submit();
					return true;
				}else {
					helper.rollback(null);
					return false;
				}
			} catch (DBException e) {
				msg.append("\r\n操作失败"+e.getMessage());
				try {
					helper.rollback(null);
				} catch (DBException e1) {
				}
				if(log.isErrorEnabled()) {
					log.error(e,e);
				}
			} finally {
				try {
					helper.close();
				} catch (DBException e) {
					if(log.isErrorEnabled()) {
						log.error(e,e);
					}
				}
			}
		}
		return false;
	}
	public boolean doService(String id){
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("serviceid", id);
		// The type is null when the lookup finds no row or fails. The constant-first
		// equalsIgnoreCase calls below handle null, so it falls to the final branch and the method
		// returns false.
		String type =getServiceType(id);
		String sql;
		if("BUSS".equalsIgnoreCase(type)){
			sql = "deleteBussSvc";
		}
		else if("BASE".equalsIgnoreCase(type)){
			sql = "deleteBaseSvc";
		}
		else if("PROXY".equalsIgnoreCase(type)){
			sql = "deleteProxySvc";
		}
		else{
			if(log.isInfoEnabled()) {
				log.info(id+"的服务类型无法识别:" + type);
			}
			return false;
		}
		DBGhost ghost = new DBGhost(sql,params);
		DBProcessHelper helper = new DBProcessHelper();
		try {
			helper.addBatch(ghost);
			if(log.isDebugEnabled()) {
				log.debug("卸载服务映射关系结束:"+id);
			}
			// 卸载服务时如果同步否决了，就回滚数据，就不卸载服务映射关系了
			if(doNotifyServer(id)) {
				helper.submit();
				return true;
			}else {
				helper.rollback(null);
				return false;
			}
		} catch (DBException e) {
			msg.append("\r\n操作失败:"+e.getMessage());
			try {
				helper.rollback(null);
			} catch (DBException e1) {
			}
			if(log.isErrorEnabled()) {
				log.error(e,e);
			}
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled()) {
					log.error(e,e);
				}
			}
		}
		return false;
	}

	private String getServiceType(String id) { //获取服务类型
		String sql = "getsvctype";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("serviceid", id);
		try {
			// Uses the static execute, which runs at once and is separate from the batch helper
			// created later.
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, param));
			if (result != null && result.size() > 0) {
				// Returns the servicetype column of the first row only.
				return result.get(0).get("servicetype");
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return null;
	}

	/**
	 * Always returns true, so both doService overloads take the submit path whenever no
	 * DBException occurs.
	 */
	private boolean doNotifyServer(String ret) {
		return true;
	}
	@Override
	public String getMessage(){
		return msg.toString();
	}

	
}
