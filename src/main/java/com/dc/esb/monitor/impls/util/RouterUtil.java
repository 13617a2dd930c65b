/*
 * Looks up router data through named queries that DBProcessHelper runs on DBGhost objects. The
 * lookups are a router by name, router names by service, all router names, and the mailbox id for
 * an address on a router. Each one logs a DBException instead of throwing it; single-value lookups
 * then give null and list lookups give an empty list. Single-value lookups use only the first
 * returned row. The PAddress overloads of getMailboxID lead into the string-id overload; the
 * one-argument form uses the current kernel location from GlobalParam as the router name.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.config.beans.Proxy;
import com.renribex.impls.esb.admin.config.beans.ProxyAddress;
import com.renribex.impls.esb.admin.config.beans.Router;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouterUtil {
	 private static final MyLog log=MyLogHelper.getFactory().getLog(RouterUtil.class);  
	 public Router getRouterByName(String routerName)
	 {
		 // A null or empty name returns null without running a query.
		 if(routerName == null || "".equals(routerName))
		 {
			 return null;
		 }
			String sql = "getRouter";
			Map<String, Object> param=new HashMap();	
			param.put("routername", routerName);
			try {
				List<Map<String,String>> rest=DBProcessHelper.execute(new DBGhost(sql,param));
				for(Map<String,String> item:rest){
					String clientlocation = item.get("location");
					String proxy = item.get("proxy");
					String defalutProxy =item.get("defaultproxyaddressid");
					// Builds the Router from the first row only. The proxy and default proxy
					// address come from getProxyByID and getProxyAddressByID, which both return
					// null, so those parts of the Router are null.
					Router router = new Router(routerName, LocationUtil.getLocationByID(clientlocation), getProxyByID(proxy), getProxyAddressByID(defalutProxy));
					return router;
					
				}
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error("获取Routerr对象失败:"+e);
			} 
			
			return null;
	 }
	 
	 /**
	  * <p>方法说明:根据service name获取可以调用到该服务的Router列表</p>
	  *
	  * @param svcName service name
	  * @return  Router列表
	  */
	 public static List<String> getRoutersByService(String svcName)
	 {
			String sql = "getRoutersByService";
			// Holds each row's router name in the order the query returns them, duplicates
			// included.
			List arrRouter = new ArrayList();
			Map<String, Object> param=new HashMap();	
			param.put("servicename", svcName);
			try {
				List<Map<String,String>> rest=DBProcessHelper.execute(new DBGhost(sql,param));
				for(Map<String,String> item:rest){	
					String routername = item.get("routername");
					arrRouter.add(routername);
				}
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error("根据service name获取Router列表失败:"+e);
			} 
		return arrRouter ;
	 }
	 
	 /**
	  * Returns null for any id.
	  */
	 private Proxy getProxyByID(String proxy)
	 {
		 return null;
	}
	private ProxyAddress getProxyAddressByID(String defalutProxy)
	{
		 return null;
	}
	
	/**
	 * Converts the address to its id with PAddressUtil, then delegates to the string-id overload.
	 */
	public static String getMailboxID(PAddress address,String routerName){
		String id = PAddressUtil.getAddressID(address);
		return getMailboxID(id,routerName);
		
	}
	
	public static String getMailboxID(String id,String routerName){
		Map<String, Object> param=new HashMap();	
		param.put("addressid", id);
		param.put("routername", routerName);
		String query = "getMailboxID03";
		try {
			List<Map<String,String>> rest=DBProcessHelper.execute(new DBGhost(query,param));
			for(Map<String,String> item:rest){
				String mailboxid =item.get("mailboxid");
				// Only the first row's mailbox id is returned. No rows gives null, and so does a
				// failed query.
				return mailboxid;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
		           log.error(e, e);
		    }
			return null;
		} 
		return null;
	}
	public static String getMailboxID(PAddress address){
		// Uses the current kernel location as the router name.
		return getMailboxID(address,GlobalParam.getInstance().getCurKernelLoc());
	}
	
	public static List<String> getAllRouters(){
		String sql = "getRouterName02";
		List<String> list =new ArrayList<String>();
		try {
			// Runs the query with no parameter map.
			List<Map<String,String>> rest=DBProcessHelper.execute(new DBGhost(sql,null));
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
}
