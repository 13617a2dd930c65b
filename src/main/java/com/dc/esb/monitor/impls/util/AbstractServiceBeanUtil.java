/*
 * Builds an AbstractService from the first row of the getSvcInfo query for a service id and
 * location. getBeanByID runs the query through DBProcessHelper and resolves a CHANNEL type into
 * BUSS, PROXY, BASE or UNKNOWN via getInternalType. It calls mergeExt only when the row carries a
 * username. Null comes back when there are no rows or the query throws DBException.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.ExtendInfo;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractServiceBeanUtil {
	private static final MyLog log = MyLogHelper.getFactory().getLog(AbstractServiceBeanUtil.class);
	
	/**
	 * 根据ID,为抽象服务赋初值。
	 * @param svcID
	 * @param location
	 * @return
	 */
	
	public AbstractService getBeanByID(String svcID,String location){
		
		String sql = "getSvcInfo";
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("serviceid", svcID);
		param.put("location", location);
		try {
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,param));
			if((result!=null)&&(result.size()>0)){
				AbstractService bean = new AbstractService();
				
				bean.setName(svcID);
				// Only the first row is read; parseBoolean gives true only for "true" in any case,
				// so null or other text gives false.
				bean.setPrepared(Boolean.parseBoolean(result.get(0).get("prepared")));
				if("CHANNEL".equalsIgnoreCase(result.get(0).get("servicetype"))){
					bean.setServiceType(getInternalType(svcID));
				}else{
					bean.setServiceType(result.get(0).get("servicetype"));
				}
				// The query above already ran with the caller's location, and only the stored
				// value is mapped: null or "" becomes "[INNER]", "esb_public_svc" becomes
				// "[PUBLIC]", and anything else is kept.
				if(location ==null||"".equalsIgnoreCase(location)){
					location = "[INNER]";
				}else{
					if("ESB_PUBLIC_SVC".equalsIgnoreCase(location)){
						location = "[PUBLIC]";
					}
				}
				if(result.get(0).get("username")!=null){
					ExtendInfo ei = mergeExt(result);
					bean.setExtInfo(ei);
				}
				bean.setLocation(location);
				
				return bean;
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
			return null;
		}
		
			
		return null;
	}
	private ExtendInfo mergeExt(List<Map<String, String>> result) {
		ExtendInfo ei = new ExtendInfo();
		// Date(String) parses the text itself and throws IllegalArgumentException on text it
		// cannot read, which the DBException handler in getBeanByID does not catch.
		ei.setCreateTime(new Date(result.get(0).get("createtime")));
		ei.setLastModify(new Date(result.get(0).get("lastemodify")));
		ei.setUser(result.get(0).get("username"));
		ei.setVersion(result.get(0).get("version"));
		return ei;
	}

	private String getInternalType(String svcID) {
		// Tables are checked in order, so an id present in both bussservices and Proxyservices
		// reports BUSS.
		if(DBProcessHelper.hasExist("serviceid",svcID,"bussservices")){
			return "BUSS";
		}else if(DBProcessHelper.hasExist("serviceid",svcID,"Proxyservices")){
			return "PROXY";
		}else if(DBProcessHelper.hasExist("serviceid",svcID,"MAPPING")){
			return "BASE";
		}else{
			return "UNKNOWN";
		}
	}

}
