/*
 * Holds the monitor's process-wide settings in one shared instance: the kernel, in and out
 * container locations, the current user, an ignore-status flag, a maximum packet length and a page
 * size. When nothing is set, the in and out getters take the first entry of LocationUtil's list
 * for type 1 or 2. All three location getters then ask the session bean to load its cookie.
 * setRelationship reads the current locations and records in table paddressext that the in and out
 * locations belong to the kernel location, inserting only pairs not already stored.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GlobalParam {
	private static final MyLog log = MyLogHelper.getFactory().getLog(GlobalParam.class);

	/**
	 * Created when the class loads, so getInstance normally returns this object and never builds a
	 * second one.
	 */
	private static GlobalParam instance = new GlobalParam();
	private String curLocation;
	private String outLocation;
	private String inLocation;
	private boolean isIgnoreStatus = true;
	private String curUser;
	/**
	 * Defaults: 10,000,000 for the packet length, 15 for the page size and true for the
	 * ignore-status flag, each changed only through its setter.
	 */
	private long maxPacketLength = 10000000L;
	private int pageSize = 15;

	/**
	 * Reused by getAllOutLoc, which clears and refills it on each call.
	 */
	private List<String> outLocations = new ArrayList<String>();

	private GlobalParam() {}

	public void setCurKernelLoc(String location) {
		if (log.isDebugEnabled()) log.debug("设置核心路由Location :" + location);
		this.curLocation = location;
	}

	/**
	 * Calling the getters here can fill the in and out fields from their defaults as a side
	 * effect. A link is skipped only when its location or the kernel location is null; an empty
	 * string still goes through.
	 */
	public void setRelationship() {
		String kernalLoc = getCurKernelLoc();
		String inLocation = getCurInLoc();
		String outLoc = getCurOutLoc();

		if ((inLocation != null) && (kernalLoc != null)) {
			saveInMap(inLocation, kernalLoc);
		}
		if ((outLoc != null) && (kernalLoc != null)) {
			saveOutMap(outLoc, kernalLoc);
		}
	}

	private void saveOutMap(String outLoc, String kernalLoc) {
		String out = outLoc;
		String kernal = kernalLoc;

		// Checking first keeps repeated calls from inserting duplicate rows for the same pair.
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
	 * The values are put into the SQL text after escapeSql doubles their quotes. NodeSvc hears
	 * about the pair only when the insert did not throw, and a DBException is logged rather than
	 * passed on.
	 */
	private void addRelationShip(String location, String routerName) {
		try {
			DBProcessHelper.doExecute("insert into paddressext (location,routername) values('" + escapeSql(location) + "','" + escapeSql(routerName) + "')");
			NodeSvc svc = new NodeSvc();
			svc.setRelationShip(location, routerName);
		}
		catch (DBException e) {
			if (log.isErrorEnabled()) log.error(e, e);
		}
	}

	// Doubles single quotes so the value stays inside its SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Values travel in the parameter map for the #...# placeholders. Only the first row is
	 * inspected, and a query error counts as no relationship, so the caller goes on to insert.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean hasExistRelationShip(String location, String routerName) {
		Map param = new HashMap();
		param.put("location", location);
		param.put("routerName", routerName);
		List<Map<String, String>> rest;
		try {
			rest = DBProcessHelper.doQuery("select * from paddressext where routername=#routerName# and location=#location#", param);
			Iterator i$ = rest.iterator();
			if (i$.hasNext()) {
				Map item = (Map) i$.next();
				return item.get("location") != null;
			}
		}
		catch (DBException e) {
			if (log.isErrorEnabled()) log.error(e, e);
		}
		return false;
	}

	/**
	 * Collects the routername column of every paddressext row for the location; a query error is
	 * logged and the list comes back empty.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<String> getRelationRouters(String location) {
		Map param = new HashMap();
		param.put("location", location);
		List<Map<String, String>> rest;

		ArrayList list = new ArrayList();
		try {
			rest = DBProcessHelper.doQuery("select routername from paddressext where location=#location#", param);
			for (Map item : rest) {
				list.add(item.get("routername"));
			}
		}
		catch (DBException e) {
			if (log.isErrorEnabled()) log.error(e, e);
		}
		return list;
	}

	/**
	 * Unlike the in and out getters there is no list default here; the cookie load is the only
	 * fallback, and a still-missing value is logged and returned as is, possibly null or empty.
	 */
	public String getCurKernelLoc() {
		if ((this.curLocation == null) || ("".equals(this.curLocation))) {
			SessionDataBean.getSessionDataBean().loadCookie();
			log.warn("未指定核心路由,从cookie中加载" + this.curLocation);
		}
		if ((this.curLocation == null) || (this.curLocation.equals(""))) {
			log.error("未指定核心路由,curLocation=" + this.curLocation);
		}
		return this.curLocation;
	}

	public void setCurOutLoc(String location) {
		if (log.isDebugEnabled()) {
			log.debug("设置接出容器Location :" + location);
		}
		this.outLocation = location;
	}

	public String getCurOutLoc() {
		// The default from getLocationList(2) is picked before the cookie load, and the second
		// warning prints whatever the field holds after that load.
		if ((this.outLocation == null) || ("".equals(this.outLocation))) {
			List<String> l = LocationUtil.getLocationList(2);
			if ((l != null) && (l.size() > 0)) {
				this.outLocation = l.get(0);
			}
			if (log.isWarnEnabled()) {
				log.warn("未指定接出容器,使用默认的Location :" + this.outLocation);
			}
			SessionDataBean.getSessionDataBean().loadCookie();
			log.warn("未指定接出容器,从cookie中加载" + this.outLocation);
		}
		if ((this.outLocation == null) || (this.outLocation.equals(""))) {
			log.error("未指定接出容器,outLocation=" + this.outLocation);
		}
		return this.outLocation;
	}

	/**
	 * Returns the shared field itself, so a list a caller kept is emptied and refilled by the next
	 * call.
	 */
	public List<String> getAllOutLoc() {
		this.outLocations.clear();
		List<String> l = LocationUtil.getLocationList(2);
		for (int i = 0; i < l.size(); i++) {
			this.outLocations.add(l.get(i));
		}
		return this.outLocations;
	}

	public void setCurInLoc(String location) {
		if (log.isDebugEnabled()) {
			log.debug("设置接入容器Location :" + location);
		}
		this.inLocation = location;
	}

	public String getCurInLoc() {
		if ((this.inLocation == null) || ("".equals(this.inLocation))) {
			List<String> l = LocationUtil.getLocationList(1);
			if ((l != null) && (l.size() > 0)) {
				this.inLocation = l.get(0);
			}

			SessionDataBean.getSessionDataBean().loadCookie();
			log.warn("未指定接入容器,从cookie中加载" + this.inLocation);
		}
		if ((this.inLocation == null) || (this.inLocation.equals(""))) {
			log.error("未指定接入容器,inLocation=" + this.inLocation);
		}
		return this.inLocation;
	}

	public void setCurrentUser(String user) {
		if (log.isInfoEnabled()) {
			log.info("当前操作用户:" + user);
		}
		this.curUser = user;
	}

	public String getCurrentUser() {
		return this.curUser;
	}

	public static GlobalParam getInstance() {
		if (instance == null) {
			instance = new GlobalParam();
		}
		return instance;
	}

	public void setIgnoreStatus(boolean isIgnoreStatus) {
		this.isIgnoreStatus = isIgnoreStatus;
	}

	public boolean isIgnoreStatus() {
		return this.isIgnoreStatus;
	}

	public void setMaxPacketLength(long maxPacketLength) {
		this.maxPacketLength = maxPacketLength;
	}

	public long getMaxPacketLength() {
		return this.maxPacketLength;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return this.pageSize;
	}
}
