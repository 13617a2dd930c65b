/*
 * Holds one shared set of monitor-console settings: the current kernel, inbound and outbound
 * location ids, the operator name, an ignore-status flag, a packet length limit and a page size.
 * The location getters call SessionDataBean.loadCookie when their field is null or empty, check
 * the field again and log an error if it is still empty, and return whatever the field then holds.
 * setRelationship reads those locations and records each inbound or outbound location against the
 * kernel location in the paddressext table, inserting a row only after a lookup finds none.
 * getRelationRouters reads back the router names stored for a location.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TokenMonitorParam {
	private static final MyLog log = MyLogHelper.getFactory().getLog(TokenMonitorParam.class);
	/**
	 * Created when the class loads; getInstance hands out this object, so every caller shares the
	 * same location and user values.
	 */
	private static TokenMonitorParam instance = new TokenMonitorParam();
	
	private String curLocation;
	private String outLocation;
	private String inLocation;
	private boolean isIgnoreStatus = true;
	private String curUser;
	
	private long maxPacketLength = 10000000; // 报文最大长度
	private int pageSize = 15; // 每页显示记录条数
	
	private TokenMonitorParam() {
	}
	
	public void setCurKernelLoc(String location) {
		if (log.isDebugEnabled()) {
			log.debug("设置核心路由Location :" + location);
		}
		curLocation = location;
	}
	
	
	
	/**
	 * Each pairing needs the kernel location: if it resolves to null nothing is saved, and an
	 * inbound or outbound side that resolves to null is skipped on its own. An empty string passes
	 * these checks.
	 */
	public void setRelationship() {
		String kernalLoc = getCurKernelLoc();
		
		String inLocation = getCurInLoc();
		String outLoc = getCurOutLoc();
		
		if (inLocation != null && kernalLoc != null) {
			saveInMap(inLocation, kernalLoc);
		}
		
		if (outLoc != null && kernalLoc != null) {
			saveOutMap(outLoc, kernalLoc);
		}
	}
	
	private void saveOutMap(String outLoc, String kernalLoc) {
		String out = outLoc;
		String kernal = kernalLoc;
		
		if (!hasExistRelationShip(out, kernal)) {
			addRelationShip(out, kernal);
		}
	}
	
	private void saveInMap(String inLocation, String kernelLoc) {
		String in = inLocation;
		String kernal = kernelLoc;
		if (!hasExistRelationShip(in, kernal)) {
			addRelationShip(in, kernal);
		}
	}
	
	/**
	 * Inserts the pair and then passes it to NodeSvc.setRelationShip; a DBException from the
	 * insert is logged and the NodeSvc call is skipped.
	 */
	private void addRelationShip(String location, String routerName) {
	
		try {
			
			DBProcessHelper.doExecute("insert into paddressext "
					+ "(location,routername) values('" + escapeSql(location) + "','" + escapeSql(routerName) + "')");
			
			
			NodeSvc svc =new NodeSvc();
			svc.setRelationShip(location,routerName);
			
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
	}
	
	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value can sit inside a quoted literal, e.g. a'b becomes
		// a''b; callers here only pass non-null values.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Decides on the first row alone: true when it has a non-null location column. An empty result
	 * or a DBException gives false, so a failed lookup lets the insert go ahead.
	 */
	private boolean hasExistRelationShip(String location, String routerName) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("location", location);
		param.put("routerName", routerName);
		try {
			List<Map<String, String>> rest = DBProcessHelper.doQuery("select * from paddressext where routername=#routerName# and location=#location#", param);
			for (Map<String, String> item:rest) {
				return item.get("location") != null;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		
		return false;
	}
	
	/**
	 * A DBException is logged and an empty list is returned instead of an error.
	 */
	public List<String> getRelationRouters(String location) {		
		Map<String, String> param = new HashMap<String, String>();
		param.put("location", location);
		List<String> list = new ArrayList<String>();
		try {
			List<Map<String, String>> rest = DBProcessHelper.doQuery("select routername from paddressext where location=#location#", param);
			for (Map<String, String> item:rest) {
				list.add(item.get("routername"));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		} 
		
		return list;
	}
	
	public String getCurKernelLoc() {
		if (curLocation == null || "".equals(curLocation)) {
			SessionDataBean.getSessionDataBean().loadCookie();
			log.warn("未指定核心路由,从cookie中加载" + curLocation);
		}
		
		if (curLocation == null || curLocation.equals("")) {
			log.error("未指定核心路由,curLocation=" + curLocation);
		}
		return curLocation;
	}
	
	public void setCurOutLoc(String location) {
		if (log.isDebugEnabled()) {
			log.debug("设置接出容器Location :" + location);
		}
		outLocation = location;
	}
	
	public String getCurOutLoc() {
		if (outLocation == null || "".equals(outLocation)) {
			SessionDataBean.getSessionDataBean().loadCookie();
			log.warn("未指定接出容器,从cookie中加载" + outLocation);
		}
		
		if (outLocation == null || outLocation.equals("")) {
			log.error("未指定接出容器,outLocation=" + outLocation);
		}
		return outLocation;
	}
	
	public void setCurInLoc(String location) {
		if (log.isDebugEnabled()) {
			log.debug("设置接入容器Location :" + location);
		}
		inLocation = location;
	}
	
	public String getCurInLoc() {
		if (inLocation == null || "".equals(inLocation)) {
			// Before the cookie load, the first entry of LocationUtil.getLocationList(1) is taken
			// as a default.
			List<String> l = LocationUtil.getLocationList(1);
			if (l != null && l.size() > 0) {
				inLocation = l.get(0);
			}
			SessionDataBean.getSessionDataBean().loadCookie();
			log.warn("未指定接入容器,从cookie中加载" + inLocation);
		}
		
		if (inLocation == null || inLocation.equals("")) {
			log.error("未指定接入容器,inLocation=" + inLocation);
		}
		return inLocation;
	}
	
	public void setCurrentUser(String user) {
		if (log.isInfoEnabled()) {
			log.info("当前操作用户:" + user);
		}
		this.curUser = user;
	}
	
	public String getCurrentUser() {
		return curUser;
	}
	
	public static TokenMonitorParam getInstance() {
		if (instance == null) {
			instance = new TokenMonitorParam();
		}
		return instance;
	}

	public void setIgnoreStatus(boolean isIgnoreStatus) {
		this.isIgnoreStatus = isIgnoreStatus;
	}

	public boolean isIgnoreStatus() {
		return isIgnoreStatus;
	}

	public void setMaxPacketLength(long maxPacketLength) {
		this.maxPacketLength = maxPacketLength;
	}

	public long getMaxPacketLength() {
		return maxPacketLength;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}

}
