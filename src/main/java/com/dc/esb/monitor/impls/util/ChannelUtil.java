/*
 * Looks up logical channels and services in the database and builds ChannelBean objects. Each bean
 * holds address ids, delivery mode, session count, description, location and the DataAdapterBean
 * from DataAdapterBeanUtil. isSD picks the query that getChannelBeanByID uses, getChannelList
 * builds one bean per inbound adapter at a location, and getServiceByID chooses between the
 * partition and location queries. Without a location, the current inbound or outbound location
 * comes from GlobalParam. The hashExists and hashPhysicalCHExists checks report whether the first
 * matching row has a non-null key column.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelUtil {
	public static final MyLog log = MyLogHelper.getFactory().getLog(ChannelUtil.class);
	/**
	 * 判断逻辑通道是否为逻辑带路由的通道
	 * @param svcName
	 * @param location
	 * @return
	 * 
	 */
	public static boolean isSD(String svcName,String location){
		String sql = "getChannelAsc";
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("servicename", svcName);
		param.put("location", location);
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql,param));
			// Any row means the channel has an association entry; any exception, not only
			// DBException, is reported as false.
			if((rest==null)||(rest.size()==0)){
				return false;
			}else{
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 根据服务部署位置，获取对应适配器
	 * @param location
	 * @return
	 */
	public static Map<String,ChannelBean> getChannelList(String location){
		Map<String,ChannelBean> list = new HashMap<String,ChannelBean>();
		// Both null and "" fall back to the current inbound location, which is then stored on
		// every bean.
		if(location==null||"".equals(location)){
			location = GlobalParam.getInstance().getCurInLoc();
		}
		String sql = "getInAdapter";
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("location", location);
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql,param));
			// A null result from the query throws here and ids without a bean are skipped; only
			// DBException is caught, which leaves the map partly filled.
			for(Map<String,String> item:rest){
				ChannelBean bean = getChannelBeanByID(item.get("serviceid"),location);
				if(bean==null){continue;}
				bean.setLocation(location);
				list.put(item.get("serviceid"),bean);
			}
		} catch (DBException e) {
		}
		return list;
	}
	
	public static ChannelBean getChannelBeanByID(String channelid){
			// This form uses the inbound location, while the one-argument getServiceByID uses the
			// outbound one.
			String location = GlobalParam.getInstance().getCurInLoc();
			return getChannelBeanByID(channelid,location);
		
	}
	/**
	 * 取数据中配置的某一 逻辑通道配置
	 * @param channelid
	 * @param location
	 * @return
	 */
	public static ChannelBean getChannelBeanByID(String channelid,String location){
		
		// isSD runs getChannelAsc once to choose the branch, and this branch runs the same query
		// again to read the row.
		if(isSD(channelid, location)){
			// The adapter is looked up before the query and may be null; the bean is still built
			// with it.
			DataAdapterBean adapter = DataAdapterBeanUtil.getBeanByID(channelid,location);
			String sql = "getChannelAsc";
			Map<String,Object> param = new HashMap<String,Object>();
			param.put("servicename", channelid);
			param.put("location", location);
			try {
				List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql,param));
				for(Map<String,String> item:rest){
					// Only the first row is used. sessioncount falls back to "1" when it is null,
					// "" or "null" in any case, so "4" gives 4 and "NULL" gives 1; other
					// non-numeric text throws NumberFormatException, which the DBException handler
					// does not catch.
					ChannelBean bean = new ChannelBean(channelid,
														adapter,
														item.get("inaddressid"),
														item.get("outaddressid"),
														item.get("deliverymode"),
														Integer.parseInt(item.get("sessioncount")!=null&&!"".equalsIgnoreCase(item.get("sessioncount"))&&!"null".equalsIgnoreCase(item.get("sessioncount"))?item.get("sessioncount"):"1")
														);
					bean.setDesc(item.get("description")!=null?item.get("description"):"");
					bean.setDataAdapterBean(adapter);
					bean.setLocation(location);
					// As in the other branch, a missing adapter leaves the template null.
					bean.setAdapterTemplate(adapter!=null?adapter.getAdapterTemplate():null);
					// Route type "N" is set only on this branch; the getServiceCH branch leaves it
					// unset.
					bean.setRouteType("N");
					return bean;
					
				}
			} catch (DBException e) {
			}

			// No rows or a DBException give null.
			return null;
		}else{
			
			DataAdapterBean adapter = DataAdapterBeanUtil.getBeanByID(channelid,location);
			// The non-routed query is keyed by name rather than servicename.
			String sql = "getServiceCH";
			Map<String,Object> param = new HashMap<String,Object>();
			param.put("name", channelid);
			param.put("location", location);
			try {
				List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql,param));
				for(Map<String,String> item:rest){
					ChannelBean bean = new ChannelBean(channelid,
														adapter,
														item.get("inaddressid"),
														item.get("outaddressid"),
														item.get("deliverymode"),
														Integer.parseInt(item.get("sessioncount")!=null&&!"".equalsIgnoreCase(item.get("sessioncount"))&&!"null".equalsIgnoreCase(item.get("sessioncount"))?item.get("sessioncount"):"1")
														);
					bean.setDesc(item.get("description")!=null?item.get("description"):"");
					bean.setDataAdapterBean(adapter);
					bean.setLocation(location);
					bean.setAdapterTemplate(adapter!=null?adapter.getAdapterTemplate():null);
					return bean;
					
				}
			} catch (DBException e) {
			}

			return null;
		}
	}
	
	public static ChannelBean getServiceByID(String serviceid,String location){
		// Ids absent from the services table return null before any adapter lookup.
		if(!DBProcessHelper.hasExist("name", serviceid, "services")){
			return null;
		}
		// hasExist gets only the type value here, so this branch is taken whenever either
		// partition type exists in the services table.
		if(DBProcessHelper.hasExist("type", "SERVICE_PARTITION", "services")||DBProcessHelper.hasExist("type", "CHANNEL_PARTITION", "services")){
			DataAdapterBean adapter = DataAdapterBeanUtil.getBeanByID(serviceid,location);
			String sql = "getSvcByID";
			Map<String,Object> param = new HashMap<String,Object>();
			param.put("id", serviceid);
			param.put("location", location);
			try {
				List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql,param));
				for(Map<String,String> item:rest){
					ChannelBean bean = new ChannelBean(serviceid,
														adapter,
														item.get("inaddressid"),
														item.get("outaddressid"),
														item.get("deliverymode"),
														Integer.parseInt(item.get("sessioncount")!=null&&!"".equalsIgnoreCase(item.get("sessioncount"))&&!"null".equalsIgnoreCase(item.get("sessioncount"))?item.get("sessioncount"):"1")
														);
					bean.setDesc(item.get("description")!=null?item.get("description"):"");
					bean.setDataAdapterBean(adapter);
					bean.setLocation(location);
					// Neither branch of getServiceByID sets an adapter template, unlike
					// getChannelBeanByID.
					return bean;
					
				}
			} catch (DBException e) {
			}
			return null;
		}else{
			DataAdapterBean adapter = DataAdapterBeanUtil.getBeanByID(serviceid,location);
			try {
				// The location check comes after the adapter lookup, so a null location still
				// triggers that lookup before null is returned.
				if(location==null){
					return null;
				}
				String sql = "getLocInfo";
				Map<String,Object> param = new HashMap<String,Object>();
				// This query is keyed by location only, so the row read describes the location,
				// and serviceid serves only as the bean's name.
				param.put("location", location);
				
				List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql,param));
				for(Map<String,String> item:rest){
					ChannelBean bean = new ChannelBean(serviceid,
														adapter,
														item.get("inaddressid"),
														item.get("outaddressid"),
														item.get("deliverymode"),
														Integer.parseInt(item.get("sessioncount")!=null&&!"".equalsIgnoreCase(item.get("sessioncount"))&&!"null".equalsIgnoreCase(item.get("sessioncount"))?item.get("sessioncount"):"1")
														);
					bean.setDesc(item.get("description")!=null?item.get("description"):"");
					bean.setLocation(location);
					bean.setDataAdapterBean(adapter);
					return bean;
					
				}
			} catch (DBException e) {
			}
			
			return null;
		}
	}
	
	public static ChannelBean getServiceByID(String serviceid){
		return getServiceByID(serviceid, GlobalParam.getInstance().getCurOutLoc());
	}
	
	/**
	 * 判断是否已经有相同的记录存在
	 * @param name
	 * @return
	 */
	public static boolean hashExists(String name,String location) {
		String sql = "getSvcInfo";
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("serviceid", name);
		param.put("location", location);
		// The node id comes from FacesUtils.getCurrentNode(); the three-argument overload takes it
		// from the caller instead.
		param.put("nodeid", FacesUtils.getCurrentNode());
		try {
			// The first row decides the answer; no rows or a DBException give false.
			List<Map<String,String>> rest = DBProcessHelper.execute(sql,param);
			for(Map<String,String> item:rest){
				return item.get("serviceid")!=null;
			}
		} catch (DBException e) {
			return false;
		}
		return false;
	}
	
	
	/**
	 * 判断是否已经有相同的记录存在
	 * @param name
	 * @return
	 */
	public static boolean hashExists(String name,String location,String nodeid) {
		String sql = "getSvcInfo";
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("serviceid", name);
		param.put("location", location);
		param.put("nodeid", nodeid);
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(sql,param);
			for(Map<String,String> item:rest){
				return item.get("serviceid")!=null;
			}
		} catch (DBException e) {
			return false;
		}
		return false;
	}
	
	public static boolean hashPhysicalCHExists(String name,String location) {
		String sql = "getChannelInfo";
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("name", name);
		param.put("location", location);
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(sql,param);
			for(Map<String,String> item:rest){
				// True when the first getChannelInfo row has a non-null name; no rows or a
				// DBException give false.
				return item.get("name")!=null;
			}
		} catch (DBException e) {
			return false;
		}
		return false;
	}
}
