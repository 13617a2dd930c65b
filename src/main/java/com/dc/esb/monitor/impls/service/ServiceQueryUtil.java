/*
 * Builds service lookups for the monitor: queryPageList fills the caller's filter map with node
 * and location defaults and binds it to a paged list on a named statement, while the static
 * lookups run one named statement each through DBProcessHelper and turn empty results or database
 * errors into false or null.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.components.IbatisPaginatorList;
import com.dc.esb.monitor.components.PaginatorList;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServiceQueryUtil {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ServiceQueryUtil.class);

	public List<Service> query(Map<String, String> params) {
		return queryPageList(params);
	}

	/**
	 * Writes into the caller's map, not a copy, so params afterwards also holds defaultOutLoc,
	 * defaultInLoc, nodeid and any lower-case keys set below.
	 */
	public PaginatorList<Service> queryPageList(Map<String, String> params) {
		// 增添节点过滤
		params.put("defaultOutLoc", GlobalParam.getInstance().getCurOutLoc());
		params.put("defaultInLoc", GlobalParam.getInstance().getCurInLoc());
		params.put("nodeid", FacesUtils.getCurrentNode());
		// Upper-case form keys are mirrored to the lower-case names the statement uses; the
		// upper-case entries stay in the map.
		if (params.get("SERVICEID") != null) {
			params.put("serviceid", params.get("SERVICEID"));
		}
		if (params.get("GROUPNAME") != null) {
			params.put("GROUPNAME", params.get("GROUPNAME"));
		}

		if (params.get("projectid") != null) {
			params.put("projectid", params.get("projectid"));
		}
		if (params.get("SERVICETYPE") != null) {
			params.put("servicetype", params.get("SERVICETYPE"));
			// Only BASE keeps the caller's LOCATION, which is null if absent; any other type, e.g.
			// PROXY, gets the current out location whatever the caller sent.
			if (params.get("SERVICETYPE").equals("BASE")) {
				params.put("location", params.get("LOCATION"));
			} else {
				params.put("location", GlobalParam.getInstance().getCurOutLoc());
			}

		}

		// No query runs here; the list only records the statement name and the parameters.
		IbatisPaginatorList<Service> list = new IbatisPaginatorList<Service>();
		list.setStatement("selectCommonSevices");
		list.setParameter(params);
		return list;
	}

	/**
	 * 判断服务是否已经配置。
	 * @param svcID
	 */
	public static boolean hasConfigured(String svcID){
		String sql = "getPrepareSvc";
		Map<String,Object> param = new HashMap();
		param.put("id",svcID);
		try{
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,param));
			// True when the first row is non-null; a DBException also gives false, so a failing
			// database reads as not configured.
			if(result!=null && result.size()>0 && result.get(0)!=null){
				return true;
			}else{
				return false;
			}
		}catch(DBException e)
		{
			return false;
		}
	}
	
	public static String getContributionName(String svcID){
		String sql = "getSvcContribution";
		Map<String,Object> param = new HashMap();
		param.put("id",svcID);
		try{
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,param));
			if(result!=null && result.size()>0 && result.get(0)!=null){
				// Only the contribution column of the first row is used.
				String contribution = result.get(0).get("contribution"); 
				return contribution;
			}else
			{
				return null;
			}
		}catch(DBException e){
			return null;
		}
	}
	
	public List<com.renribex.impls.esb.admin.config.beans.Service> getContainerServices(Map<String,String> params){
		StringBuffer sql = new StringBuffer();
		sql.append("select * from BUSSSERVICES,BASESERVICES,PROXYSERVICES,SERVICEINFO,SERVICES where (SERVICES.NAMe=SERVICEINFO.SERVICEID OR PROXYSERVICES.SERVICEID=SERVICEINFO.SERVICEID or BASESERVICES.SERVICEID=SERVICEINFO.SERVICEID) AND ");
		
		Iterator<String> keyIterator = params.keySet().iterator();
		while(keyIterator.hasNext()){
			String key = keyIterator.next();
			sql.append(key + "=#"+key + "# and ");
		}
		sql.append("1=1");
		return null;
	}
	
	public static final void main(String[] arg){
		System.setProperty("com.dc.install_path", "d:\\test");
		System.out.println(ServiceQueryUtil.hasConfigured("tes2t1"));		
	}

}
