/*
 * Checks proxy services, whose ids are stored in the proxyservices table, for reference cycles and
 * for sub-services that cannot be found. Sub-service entries come from TemplateImpl.getRegService
 * as strings of the form id or id,flag. The flag PROXY_SUBSVC_UNCHECKED exempts an entry from the
 * existence check. One validator walks depth-first and keeps the services on the current path. The
 * other starts from a source id and its sub-service list, searches the reachable proxies for that
 * id, and throws when it finds it.
 */
package com.dc.esb.monitor.impls.floweditor;

import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProxyValidate {
	/**
	 * 校验代理服务的循环引用
	 * 此为递归效果，无需限定循环层数
	 * @param serviceId
	 * @return 有不递归的情况时，非法时返回false，合法情况下返回true
	 */
	public boolean loopReferenceValidate(String serviceId) {
		return loopReferenceValidate(serviceId, new HashSet<String>());
	}

	/**
	 * path holds the services from the start down to the current one, and a proxy sub-service
	 * already in it closes a cycle. Example: A references B and B references A, so visiting B
	 * finds A in path and false propagates back to the caller.
	 */
	private boolean loopReferenceValidate(String serviceId, Set<String> path) {
		path.add(serviceId);
		List<String> subServices = getSubServices(serviceId);
		for (int i = 0; i < subServices.size(); i++) {
			// 取到的所有的子服务，
			// 判断是否为代理服务，直到所有子服务都为非代理服务时，完成一个循环过程。
			if (isProxyService(subServices.get(i))) {
				// 是代理服务时
				if (path.contains(subServices.get(i))) {
					// A service already on the current reference path is a cycle.
					return false;
				} else {
					// 确认非循环引用后，继续判断服务的子服务的循环引用情况,
					// 如果没有循环引用，最终返回初始服务的代理子服务列表，都为非代理服务
					// 从而跳出循环。
					if (!loopReferenceValidate(subServices.get(i), path)) {
						return false;
					}
				}
			}
		}
		// Removing the service on the way back lets it be reached again from another branch
		// without counting as a cycle. Example: A references B and C, and C references B.
		path.remove(serviceId);
		return true;
	}

	public boolean loopReferenceValidate(String sourceServiceId,
			List<String> subServices) throws Exception {
		return loopReferenceValidate(sourceServiceId, subServices,
				new HashSet<String>());
	}

	/**
	 * visited ensures each proxy's sub-services are fetched once. It also ends the walk when
	 * proxies other than the source reference each other. Reaching the source throws rather than
	 * returning false, so bz is true whenever the method returns.
	 */
	private boolean loopReferenceValidate(String sourceServiceId,
			List<String> subServices, Set<String> visited) throws Exception {
		boolean bz = true;
		for (int i = 0; i < subServices.size(); i++) {
			String[] serviceInfo = subServices.get(i).split(",");
			// 取到的所有的子服务，
			// 判断是否为代理服务，直到所有子服务都为非代理服务时，完成一个循环过程。
			if (isProxyService(serviceInfo[0])) {
				// 是代理服务时
				if (subServices.get(i).split(",")[0].equals(sourceServiceId)) {
					// A bare id equal to the source closes a cycle. Example: source A lists B, and
					// B lists A.
					if (subServices.get(i).split(",").length == 1) {
						throw new Exception("服务ID:[" + sourceServiceId
								+ "]存在循环引用");
					}
					// An entry that names the source with the PROXY_SUBSVC_UNCHECKED flag also
					// counts as a cycle. With any other flag, that entry is passed over and not
					// descended into.
					if (subServices.get(i).split(",").length == 2
							&& null != subServices.get(i).split(",")[1]
							&& "PROXY_SUBSVC_UNCHECKED"
									.equals(subServices.get(i).split(",")[1])) {
						throw new Exception("服务ID:[" + sourceServiceId
								+ "]存在循环引用");
					}
				} else {
					// 确认非循环引用后，继续判断服务的子服务的循环引用情况,
					// 如果没有循环引用，最终返回初始服务的代理子服务列表，都为非代理服务
					// 从而跳出循环。
					if (visited.add(serviceInfo[0])) {
						bz = bz
								&& loopReferenceValidate(sourceServiceId,
										this.getSubServices(serviceInfo[0]), visited);
					}
				}
			}
		}
		return bz;
	}

	/**
	 * 取得服务的子服务ID
	 * 
	 * @param serviceId
	 * @return
	 */
	public List<String> getSubServices(String serviceId) {
		// Returns null for a service that is not a proxy, and an empty list for a proxy with no
		// registered sub-services.
		List<String> list = null;
		if (this.isProxyService(serviceId)) {
			TemplateImpl ti = new TemplateImpl();
			list = ti.getRegService(serviceId);
			if (null == list) {
				list = new ArrayList<String>();
			}
		}
		return list;
	}

	/**
	 * 判断是否为代理服务
	 * 
	 * @param serviceId
	 * @return
	 */
	public boolean isProxyService(String serviceId) {
		return DBProcessHelper.hasExist("serviceid", serviceId, "proxyservices");
	}

	/**
	 * 判断子服务对象是否存在。
	 * 
	 * @param serviceId
	 *            0代理服务id value:PROXY_SUBSVC_UNCHECKED
	 * @return
	 */
	public boolean isSubServiceExists(String serviceId, List<String> subServices)
			throws Exception {
		// With a null list the stored configuration is checked; a list passed in is checked as
		// given.
		if (subServices == null) {
			subServices = this.getSubServices(serviceId);
		}
		if (subServices != null && subServices.size() > 0) {
			for (int i = 0; i < subServices.size(); i++) {
				String[] serviceInfo = subServices.get(i).split(",");
				// Entries flagged PROXY_SUBSVC_UNCHECKED are skipped. Every other entry must pass
				// isServiceExists, using the id before the comma.
				if (null != serviceInfo && serviceInfo.length == 2
						&& serviceInfo[1].equals("PROXY_SUBSVC_UNCHECKED")) {
					// 不进行处理
				} else {
					if (!this.isServiceExists(serviceInfo[0])) {
						throw new Exception("引用的服务不存在:" + subServices.get(i));
					}
				}
			}
		} else {
			// Also reached when serviceId is not a proxy and no list is passed, because
			// getSubServices then gives null.
			throw new Exception("此代理服务没有配置信息:" + serviceId);
		}
		return true;
	}

	public boolean isServiceExists(String serviceId) {
		// Tries, in order, the current output location, the empty location, ESB_PUBLIC_SVC, the
		// metadata table, and then locations sharing a router with the current one. It stops at
		// the first hit.
		return ServiceUtil.hasExists(serviceId, GlobalParam.getInstance()
				.getCurOutLoc())
				|| ServiceUtil.hasExists(serviceId, "")
				|| ServiceUtil.hasExists(serviceId, "ESB_PUBLIC_SVC")
				|| DBProcessHelper.hasExist("serviceid", serviceId, "metadata")
				|| this.canBeUsed(serviceId, GlobalParam.getInstance()
						.getCurOutLoc());
	}

	/**
	 * Finds the service in any location whose paddressext routername matches a router of the given
	 * location. A database error counts as not found.
	 */
	private boolean canBeUsed(String serviceId, String location) {
		try {
			List<Map<String, String>> rest = DBProcessHelper
					.query("select Serviceinfo.serviceid from serviceinfo where ( (serviceinfo.location) in(select paddressExt.location  from paddressext where (paddressext.routername) in (select paddressext.routername from paddressext where location='"
							+ escapeSql(location)
							+ "')) and serviceinfo.serviceid='"
							+ escapeSql(serviceId) + "')");
			return rest.size() > 0;
		} catch (DBException e) {
			return false;
		}
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside its SQL literal; for example a'b
		// becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}
}
