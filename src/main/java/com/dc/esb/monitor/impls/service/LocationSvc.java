/*
 * Maintains location rows, each linked to an in address and an out address. addLocation first
 * creates either address through PAddressSvc if it is missing, and then inserts the row with both
 * address ids. delLocation removes the location and its config rows in one batch. The lookups list
 * the locations that use a given address id. addLocation and delLocation each reset msg to
 * describe their outcome.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 节点(Location)维护
 */
public class LocationSvc {

	private static final MyLog log = MyLogHelper.getFactory().getLog(LocationSvc.class);

	/**
	 * Result text of the latest addLocation or delLocation; replaced at the start of each.
	 */
	private StringBuffer msg;

	public boolean addLocation(ClientLocation location) {
		msg = new StringBuffer();
		IPAddress in = location.getInAddress();
		IPAddress out = location.getOutAddress();
		if (!DBProcessHelper.hasExist(in)) {
			PAddressSvc svc = new PAddressSvc();
			svc.add(in);
		}
		if (!DBProcessHelper.hasExist(out)) {
			PAddressSvc svc = new PAddressSvc();
			svc.add(out);
		}
		// Nothing is inserted unless both addresses have ids after the existence checks.
		if (in.getID() != null && out.getID() != null) {
			return _addLocation(location);
		} else {
			msg.append("\r\n无法获取节点的接入或接出地址索引");
			return false;
		}

	}

	private boolean _addLocation(ClientLocation location) {
		String sql = "addLocation";
		Map<String, Object> params = new HashMap<String, Object>();
		// The session count falls back to 1 when it is zero or negative; e.g. 0 becomes 1 and 5
		// stays 5.
		int sc = 1;
		if (location.getSessionCount() > 0) {
			sc = location.getSessionCount();
		}
		params.put("sessioncount", sc);
		params.put("deliverymode", location.getDeliveryMode());
		params.put("location", location.getLocation());

		params.put("in", location.getInAddress().getID());
		params.put("out", location.getOutAddress().getID());

		DBProcessHelper helper = new DBProcessHelper();
		try {
			helper.addBatch(new DBGhost(sql, params));
			// Returns the result of submit; a DBException rolls back and returns false.
			return helper.submit();
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			try {
				helper.rollback(null);
			} catch (DBException e1) {
			}
			msg.append("\r\n操作失败:" + e.getMessage());
			return false;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
		}
	}

	public boolean delLocation(String location) {
		msg = new StringBuffer();
		String sql = "delLocByLocID";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", location);
		DBProcessHelper helper = new DBProcessHelper();
		try {
			helper.addBatch(new DBGhost(sql, param));
			// Both deletes share the same parameter map and are submitted together, so they
			// succeed or roll back as one.
			sql = "delCfgByLocID";
			helper.addBatch(new DBGhost(sql, param));
			if (log.isInfoEnabled()) {
				log.info("删除节点完成:" + location);
			}
			// A false submit is rolled back and returns false without adding to msg.
			if (helper.submit()) {
				msg.append("删除节点完成:" + location);
				return true;
			} else {
				helper.rollback(null);
			}
		} catch (DBException e) {
			if (log.isWarnEnabled()) {
				log.warn("删除节点失败:" + location + " \t" + e.getMessage());
			}
			msg.append("删除节点失败:" + location + " \t" + e.getMessage());
			try {
				helper.rollback(null);
			} catch (DBException e1) {
				if (log.isErrorEnabled())
					log.error(e1, e1);
			}
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
		}
		return false;
	}

	public List<String> getLocationList(int type) {
		return LocationUtil.getLocationList(type);
	}

	public List<String[]> getLocationsByOutAddress(String addrId) {
		return getLocationsByAddress(addrId, "out");
	}

	public List<String[]> getLocationsByInAddress(String addrId) {
		return getLocationsByAddress(addrId, "in");
	}

	public List<String[]> getLocationsByAddress(String addrId, String type) {

		List<String[]> ret = new ArrayList<String[]>();
		String sql = "";
		// Only "in" and "out" select a template; a null type throws NullPointerException.
		if (type.equals("in")) {
			sql = "getLocationsByInAddress";
		} else if (type.equals("out")) {
			sql = "getLocationsByOutAddress";
		}

		try {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("addressid", addrId);
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, param));
			if (result != null && result.size() > 0) {
				for (Map<String, String> map : result) {
					// Elements 0 and 1 both hold the location, 2 holds the type and 3 holds
					// paramvalue.
					String[] serviceInfo = new String[4];
					serviceInfo[0] = map.get("location");
					serviceInfo[1] = map.get("location");
					serviceInfo[2] = map.get("type");
					serviceInfo[3] = map.get("paramvalue");
					ret.add(serviceInfo);
				}
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()){
				log.error(e, e);
			}
		}
		// Empty when there are no rows or the query throws DBException.
		return ret;
	}
}
