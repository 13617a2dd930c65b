/*
 * Decides whether an address or mailbox record may be deleted. Each check runs a named query
 * through DBProcessHelper with an "addressid" parameter, and sometimes a "routername" one, and
 * reads an empty result as "no references left". The router-wide check first gets every router
 * that refers to the address from getRefRouters. It then runs the reference query once per router
 * and stops at the first non-empty result. A DBException is logged and never thrown; after one,
 * each single-query check answers true.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReferenceChecker {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ReferenceChecker.class);
	public static final int MAILBOX =1;
	public static final int PAddress =1;
	
	
	/**
	 * Returns true when the lookup finds no rows, and also when the query fails, so a database
	 * error reads as "deletable". The id argument is put into the query parameters as the address id.
	 */
	public static boolean canbeDelMailbox(String id){
		String sql = "canbeDel_Mailbox";
		Map<String, Object> param=new HashMap();	
		param.put("addressid", id);
		try {
			List<Map<String,String>> rest=DBProcessHelper.execute(sql, param);
			if(rest==null||rest.size()<=0){
				return true;
			}else{
				return false;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	            log.error(e, e);
	          } 
			return true;
		}	
	}
	/**
	 * True when no referring router still has a matching row for this address. With no referring
	 * routers the loop does not run, so the result is true. A failed query for one router is
	 * logged, and that router counts as clear.
	 */
	public static boolean canbeDelMPAddress(String addressid)
	{
		List<String> routers = getRefRouters(addressid);
		for(String router :routers)
		{
			String sql = "canbeDel_Mailbox";
			Map<String, Object> param=new HashMap();
			param.put("addressid", addressid);
			param.put("routername", router);
			
			try {
				List<Map<String,String>> rest=DBProcessHelper.execute(sql,param);
				// still referenced under this router
				if(rest!=null&&rest.size()>0){
					return false;
				}
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
		            log.error(e, e);
			    } 
			}
		}
		return true;
		
	}
	
	/**
	 * Checks one named router only, with a separate query that takes both the router name and the
	 * address id. An empty result or a failed query gives true.
	 */
	public static boolean canbeDelMPAddress(String addressid , String router){
		String sql = "canbeDel_Mailbox2";
		
		Map<String, Object> param=new HashMap();	
		param.put("routername", router);
		param.put("addressid", addressid);
		try {
			List<Map<String,String>> rest=DBProcessHelper.execute(sql, param);
			if(rest==null||rest.size()<=0){
				return true;
			}else{
				return false;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	            log.error(e, e);
	          } 
			return true;
		}	
	}
	/**
	 * Runs the same query as canbeDelMailbox, with one lookup by address id and no router filter.
	 * An empty or failed lookup means true.
	 */
	public static boolean canbeDelMPAddress2(String addressid){
		String sql = "canbeDel_Mailbox";
		
		Map<String, Object> param=new HashMap();	
		param.put("addressid", addressid);
		try {
			List<Map<String,String>> rest=DBProcessHelper.execute(sql, param);
			if(rest==null||rest.size()<=0){
				return true;
			}else{
				return false;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	            log.error(e, e);
	          } 
			return true;
		}	
	}
	/**
	 * <p>
	 * 方法说明:根据正向代理iD获得Router列表
	 *
	 * @param addressid
	 */
	public static List<String> getRefRouters(String addressid)
	{
		String sql = "getRefRouters";
		
		Map<String, Object> param=new HashMap();	
		param.put("addressid", addressid);
		List<String> list = new ArrayList<String>();
		
		// A failed query throws before the loop adds anything, so the caller gets an empty list.
		// For canbeDelMPAddress that means no routers to check.
		try {
			List<Map<String,String>> rest=DBProcessHelper.execute(sql, param);
			for(Map<String,String> item:rest){
				list.add(item.get("routername"));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	            log.error(e, e);
			} 
		}
		
		return list;
	}
	/**
	 * Returns null for every resource type and address id.
	 */
	public static String getRefResource(int resourceType , String addressid){
		return null;
		
	}

}
