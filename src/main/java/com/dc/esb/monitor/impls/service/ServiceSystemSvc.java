/*
 * Manages service systems and channel systems for the monitor console: it writes them to the
 * database, reads them back as ServiceSys beans and pushes changes to the running containers. Each
 * write method queues its statements on one DBProcessHelper, commits them together, and rolls back
 * if any statement fails; it returns null on success or a Chinese error message on failure.
 * Protocol bindings are stored as one "|"-joined adapter string, and the list readers split that
 * string back into Protocol beans, resolving each type through getProtocolType. After an add or
 * delete, the ConsoleCache name list for the current node is updated. The notify methods pack the
 * systems with ServiceSystemPackUtil and send them as admin messages through ManagerFactory.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ServiceControl;
import com.dc.esb.monitor.impls.beans.ServiceSystem;
import com.dc.esb.monitor.impls.cdpackunpack.ServiceSystemPackUtil;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.monitor.flowControl.multiLocalFlowCtrl.MultiLocalFlowCtrlBean;
import com.dc.esb.monitor.view.monitor.flowControl.multiTokenAssign.MultiTokenAssignDataBean;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.servicesystem.ServiceSysParam;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class ServiceSystemSvc {
	/**
	 * Class-wide logger; every failure path below logs here instead of rethrowing.
	 */
	private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceSystemSvc.class);

	/**
	 * Inserts a new system with its service bindings and parameters in one transaction. The cache
	 * entry is added only after a successful commit, so a failed insert leaves the cache
	 * untouched.
	 */
	public String addServiceSystem(ServiceSys sys) {
		DBProcessHelper helper = new DBProcessHelper();
		try {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("name", sys.getName());
			param.put("description", sys.getDescription());
			param.put("realchannel", sys.isRealChannel());
			param.put("nodeid", FacesUtils.getCurrentNode());
			// A null project id is stored as an empty string here, while the update methods pass
			// it through unchanged.
			param.put("projectid", sys.getProjectid() == null ? "" : sys.getProjectid());
			
			StringBuffer adapter = new StringBuffer("");
			StringBuffer adp = new StringBuffer("");
			boolean isAsynProtocol = false;
			
			//保存已绑定的协议
			if (!sys.isRealChannel() && sys.getProtocolAdaptor() != null) {
				for (int i = 0; i < sys.getProtocolAdaptor().size(); i++) {
					adapter.append(sys.getProtocolAdaptor().get(i).getName());
					if (i != sys.getProtocolAdaptor().size() - 1) {
						adapter.append("|");
					}
				}
			}
			
			param.put("adapter", adapter.toString());
			helper.addBatch(new DBGhost("addServiceSystem", param));
			
			if (sys.getServices() != null) {
				//绑定单个服务或者多个服务
				adp = new StringBuffer("");
				for(Service s : sys.getServices()) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("name", sys.getName());

					//重新使用对象，先清空该对象
					adp = new StringBuffer("");
					params.put("serviceid", s.getName());
					// For service systems the per-service adapter is the send protocol, followed
					// by "|recv" only when a receive protocol is set; for example send S and
					// receive R give "S|R". A synchronous service stores just its receive
					// protocol. Channel systems store an empty adapter.
					if (!sys.isRealChannel()) {
						//如果是异步协议
						if (s.isAysnProtocol()) {
							adp.append(s.getSend_protocol());
							String recv_protocol = s.getRecv_protocol();
							if (recv_protocol != null && !"".equals(recv_protocol)) {
								adp.append("|");
								adp.append(recv_protocol);
							}
						} else {
							adp.append(s.getRecv_protocol());
						}
					}
					params.put("adapter", adp.toString());
					params.put("nodeid", FacesUtils.getCurrentNode());
					//分别保存服务系统和服务\渠道的绑定协议
					helper.addDynamicBatch(new DBGhost("addServiceSystemMap", params));
				}
			}
			
			// The parameter rows reuse the system's map, so each insert also carries name,
			// projectid and nodeid; only the three arrt keys change per parameter.
			if (sys.getServSysParams() != null) {
				for (ServiceSysParam p : sys.getServSysParams()) {
					param.put("arrtname", p.getName());
					param.put("arrtvalue", p.getValue());
					param.put("arrtdesc", p.getDescription());
					param.put("nodeid", FacesUtils.getCurrentNode());
					helper.addDynamicBatch(new DBGhost("addServiceSystemParameter", param));
				}
			}
			helper.commit();
		} catch (Exception e) {
			log.error(e, e);
			try {
				helper.rollback(null);
			} catch (DBException e1) {
				log.error(e1, e1);
			}
			return "新增服务系统失败";
		} finally {
			try {
				helper.close();
			} catch (Exception e) {
				log.error(e, e);
			}
		}
		
		// The cache keys are the current node plus "#system.channel" or "#system.service",
		// matching the keys that deleteServiceSystem removes from.
		if (sys.isRealChannel()) {
			String key = FacesUtils.getCurrentNode() + "#"
					+ "system.channel";
			ConsoleCache.getInstance().add(key, sys.getName());
		} else {
			String key = FacesUtils.getCurrentNode() + "#"
					+ "system.service";
			ConsoleCache.getInstance().add(key, sys.getName());
		}
		return null;
	}

	/**
	 * Replaces an existing system on the current node: it updates the main row, deletes all old
	 * service mappings and parameters, then inserts the new ones. All of this is one transaction,
	 * so a failure keeps the old mappings.
	 */
	public String updateServiceSystem(ServiceSys sys) {
		DBProcessHelper helper = new DBProcessHelper();
		try {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("name", sys.getName());
			param.put("description", sys.getDescription());
			param.put("realchannel", sys.isRealChannel());
			param.put("projectid", sys.getProjectid()); 

			StringBuffer adapter = new StringBuffer("");
			StringBuffer adp = new StringBuffer("");
			// Unlike addServiceSystem, this joins the protocol list without checking whether the
			// system is a channel or whether the list is null.
			for (int i = 0; i < sys.getProtocolAdaptor().size(); i++) {
				adapter.append(sys.getProtocolAdaptor().get(i).getName());
				if (i != sys.getProtocolAdaptor().size() - 1) {
					adapter.append("|");
				}
			}
			param.put("adapter", adapter.toString());
			param.put("nodeid", FacesUtils.getCurrentNode());
			// The update must be queued before the two deletes and the re-inserts, because all of
			// them share the one param map with name and nodeid.
			helper.addBatch(new DBGhost("updateServiceSystem", param));
			//将原有的映射关系和参数删除
			helper.addBatch(new DBGhost("deleteServiceSystemMap", param));
			helper.addBatch(new DBGhost("deleteServiceSystemParameter", param));
			
			if (sys.getServices() != null) {
				adp = new StringBuffer("");
				for(Service s : sys.getServices()) {
					//当存在多个服务时，清空adp对象
					adp = new StringBuffer("");
					param.put("serviceid", s.getName());
					//如果系统绑定的是服务则拼接服务的协议
					if (!sys.isRealChannel()) {
						String recv_protocol = s.getRecv_protocol();
						// An async service stores its send protocol only if it is non-empty, then
						// "|recv" if a receive protocol exists; send S and no receive gives "S".
						if (s.isAysnProtocol()) {
							if (s.getSend_protocol() != null && !"".equals(s.getSend_protocol())) {
								adp.append(s.getSend_protocol());
							}
							if (recv_protocol != null && !"".equals(recv_protocol)) {
								adp.append("|");
								adp.append(recv_protocol);
							}
						} else {
							adp.append(s.getRecv_protocol());
						}
					}
					param.put("adapter", adp.toString());
					//重新保存映射关系
					helper.addDynamicBatch(new DBGhost("addServiceSystemMap", param));
				}
			}
			
			if (sys.getServSysParams() != null) {
				for (ServiceSysParam p : sys.getServSysParams()) {
					param.put("arrtname", p.getName());
					param.put("arrtvalue", p.getValue());
					param.put("arrtdesc", p.getDescription());
					helper.addDynamicBatch(new DBGhost("addServiceSystemParameter", param));
				}
			}
			helper.commit();
		} catch (Exception e) {
			log.error(e, e);
			try {
				helper.rollback(null);
			} catch (DBException e1) {
				log.error(e1, e1);
			}
			return "更新服务系统失败";
		} finally {
			try {
				helper.close();
			} catch (Exception e) {
				log.error(e, e);
			}
		}
		return null;
	}

	/**
	 * Checks every name first and returns the first blocking reason, so nothing is deleted unless
	 * all names pass. Only then are the mappings, parameters and system rows removed in one
	 * transaction.
	 */
	public String deleteServiceSystem(List<String> sysList) {
		String preFwxt = "服务系统";
		String preQdxt = "渠道系统";
		String pre = "";
		boolean isChannelSysys = false;
		for (String name : sysList) {
			pre = "";
			// A name counts as a channel system when a row exists with realchannel true; otherwise
			// it is checked as a service system.
			boolean isQdxt = this.hasExsitsServiceSys(true, name);
			// The flag keeps the value from the last name checked, and the cache cleanup at the
			// end uses that single value for every name.
			isChannelSysys = isQdxt;
			pre = isQdxt ? preQdxt : preFwxt;
			if (!isQdxt) {
				//渠道不需要判断故障维护使用
				if (this.isSvcsysUsed(name)) {
					return pre + name + "已经被故障维护使用，不能删除";
				}
				//渠道不需要判断服务服务有效期使用
				ServicePeriodSvc periodSvc = new ServicePeriodSvc();
				// Service validity periods are looked up at the current inbound location.
				String locationId = GlobalParam.getInstance().getCurInLoc();
				List<ServicePeriod> oldPeriods = periodSvc.getAvailablePeriods(locationId, name);
				if (oldPeriods.size() > 0) {
					return pre + name + "已经被服务有效期使用，不能删除";
				}
			}
			// A channel system is blocked by any of these, checked in order: access control
			// entries, validity periods, channel fault management, token assignment, or local flow
			// control. The message names the first one that matches.
			if (isQdxt) {
				ServiceControlSvc controlSrv = new ServiceControlSvc();
				ServiceControl sc = new ServiceControl();
				sc.setChannelId(name);

				List<ServiceControl> listControls = controlSrv
						.getServiceControlByQdxt(sc);
				if (listControls != null && listControls.size() > 0) {
					return pre + name + "已经被服务访问控制使用，不能删除";
				}
				
				ServicePeriodSvc periodSvc = new ServicePeriodSvc();
				String locationId = GlobalParam.getInstance().getCurInLoc();
				List<ServicePeriod> oldPeriodsQdxt = periodSvc.getAvailablePeriods4Qdxt(locationId, name);
				if (oldPeriodsQdxt.size() > 0) {
					return pre + name + "已经被服务有效期或渠道系统有效期使用，不能删除";
				}
				
				boolean isqdxtGz = this.isSvcsysUsed4Qdxt(name);
				if (isqdxtGz) {
					return pre + name + "已经被渠道系统故障管理使用，不能删除";
				}
				
				boolean isqdxtLp = this.isFlowControlUsed4Qdxt(name);
				if (isqdxtLp) {
					return pre + name + "已经被令牌分配使用，不能删除";
				}
				
				boolean isQdxtLocal= this.isLocalFlowControlUsed4Qdxt(name);
				if (isQdxtLocal) {
					return pre + name + "已经被本地流控使用，不能删除";
				}
				
			}
		}
		DBProcessHelper helper = new DBProcessHelper();
		try {
			Map<String, Object> param = new HashMap<String, Object>();
			for (String name : sysList) {
				param.put("name", name);
				param.put("nodeid", FacesUtils.getCurrentNode());
				//级联删除，先删除映射关系、参数，再删除系统
				helper.addDynamicBatch(new DBGhost("deleteServiceSystemMap", param));
				helper.addDynamicBatch(new DBGhost("deleteServiceSystemParameter", param));
				helper.addDynamicBatch(new DBGhost("deleteServiceSystem", param));
			}
			helper.commit();
		} catch (Exception e) {
			log.error(e, e);
			try {
				helper.rollback(null);
			} catch (DBException e1) {
				log.error(e1, e1);
			}
			return "删除服务系统失败";
		} finally {
			try {
				helper.close();
			} catch (Exception e) {
				log.error(e, e);
			}
		}
		
		// Cache entries are removed only after the commit succeeds; a rollback returns early and
		// leaves the cache as it was.
		for (String name : sysList) {
			if (isChannelSysys) {
				String key = FacesUtils.getCurrentNode() + "#"
						+ "system.channel";
				ConsoleCache.getInstance().remove(key, name);
			} else {
				String key = FacesUtils.getCurrentNode() + "#"
						+ "system.service";
				ConsoleCache.getInstance().remove(key, name);
			}
		}
		return null;
	}

	/**
	 * True when the fault-maintenance query for this service system on the current node returns
	 * any row. A DBException is logged and reported as false, which lets a delete go ahead.
	 */
	public boolean isSvcsysUsed(String name) {
		try {
			String sql = "isServiceSysUsed";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("serviceid", name);
			params.put("nodeid", FacesUtils.getCurrentNode());
			List<Map<String, String>> it = DBProcessHelper
					.execute(new DBGhost(sql, params));
			return it == null || it.isEmpty() ? false : true;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return false;
	}
	/**
	 * Same check as isSvcsysUsed but for channels, and without a node filter, so it looks at rows
	 * across all nodes.
	 */
	public boolean isSvcsysUsed4Qdxt(String name) {
		try {
			String sql = "isServiceSysUsed4Qdxt";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("serviceid", name);
			List<Map<String, String>> it = DBProcessHelper
					.execute(new DBGhost(sql, params));
			return it == null || it.isEmpty() ? false : true;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return false;
	}
	
	/**
	 * Reads systems of one kind for the current node and rebuilds their protocol lists from the
	 * stored adapter string. On a DBException or a null result it returns an empty list, never
	 * null.
	 */
	public List<ServiceSys> getServiceSystemList(boolean isChannel) {
		List<ServiceSys> list = new ArrayList<ServiceSys>();
		try {
			String sql = "getAllServiceSystem";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("realchannel", isChannel);
			params.put("nodeid", FacesUtils.getCurrentNode());
			List<Map<String, String>> datas = DBProcessHelper
					.execute(new DBGhost(sql, params));
			if (datas == null) {
				return list;
			}
			for (Map<String, String> map : datas) {
				ServiceSys s = new ServiceSys(map.get("name"),
						map.get("description"));
				// A missing adapter is treated as empty. "A|B" gives two protocols, "A" gives one
				// and "" gives none; each type comes from getProtocolType.
				String adapters = map.get("adapter") == null ? "" : map
						.get("adapter");
				List<Protocol> ps = new ArrayList<Protocol>();
				if (adapters.contains("|")) {
					for (String name : adapters.split("\\|")) {
						Protocol p = new Protocol();
						p.setName(name);
						p.setID(name);
						p.setType(getProtocolType(name));
						ps.add(p);
					}
				} else if (!adapters.equals("")) {
					Protocol p = new Protocol();
					p.setName(adapters);
					p.setID(adapters);
					p.setType(getProtocolType(adapters));
					ps.add(p);
				}
				s.setProtocolAdaptor(ps);
				s.setProjectid(map.get("projectid"));
				// realchannel arrives as a string; only the exact value "true" marks a channel,
				// and anything else leaves the bean's default.
				if ("true".equals(map.get("realchannel"))) {
					s.setRealChannel(true);
				}
				list.add(s);

			}
			return list;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}
	
	/**
	 * Same as getServiceSystemList but without the nodeid filter, so systems from every node are
	 * returned; the project id is not filled in.
	 */
	public List<ServiceSys> getServiceSystemListIgnoreNode(boolean isChannel) {
		List<ServiceSys> list = new ArrayList<ServiceSys>();
		try {
			String sql = "getAllServiceSystem";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("realchannel", isChannel);
			List<Map<String, String>> datas = DBProcessHelper
					.execute(new DBGhost(sql, params));
			if (datas == null) {
				return list;
			}
			for (Map<String, String> map : datas) {
				ServiceSys s = new ServiceSys(map.get("name"),
						map.get("description"));
				String adapters = map.get("adapter") == null ? "" : map
						.get("adapter");
				List<Protocol> ps = new ArrayList<Protocol>();
				if (adapters.contains("|")) {
					for (String name : adapters.split("\\|")) {
						Protocol p = new Protocol();
						p.setName(name);
						p.setID(name);
						p.setType(getProtocolType(name));
						ps.add(p);
					}
				} else if (!adapters.equals("")) {
					Protocol p = new Protocol();
					p.setName(adapters);
					p.setID(adapters);
					p.setType(getProtocolType(adapters));
					ps.add(p);
				}
				s.setProtocolAdaptor(ps);
				if ("true".equals(map.get("realchannel"))) {
					s.setRealChannel(true);
				}
				list.add(s);

			}
			return list;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}
	
	//根据不同节点获取服务系统
	public List<ServiceSys> getServiceSystemList(boolean isChannel,String nodeid) {
		List<ServiceSys> list = new ArrayList<ServiceSys>();
		try {
			String sql = "getAllServiceSystem";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("realchannel", isChannel);
			params.put("nodeid", nodeid);
			List<Map<String, String>> datas = DBProcessHelper
					.execute(new DBGhost(sql, params));
			if (datas == null) {
				return list;
			}
			for (Map<String, String> map : datas) {
				ServiceSys s = new ServiceSys(map.get("name"),
						map.get("description"));
				String adapters = map.get("adapter") == null ? "" : map
						.get("adapter");
				List<Protocol> ps = new ArrayList<Protocol>();
				if (adapters.contains("|")) {
					for (String name : adapters.split("\\|")) {
						Protocol p = new Protocol();
						p.setName(name);
						p.setID(name);
						//在各节点中获取协议
						p.setType(getProtocolType(name,nodeid));
						ps.add(p);
					}
				} else if (!adapters.equals("")) {
					Protocol p = new Protocol();
					p.setName(adapters);
					p.setID(adapters);
					p.setType(getProtocolType(adapters,nodeid));
					ps.add(p);
				}
				s.setProtocolAdaptor(ps);
				if ("true".equals(map.get("realchannel"))) {
					s.setRealChannel(true);
				}
				list.add(s);

			}
			return list;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}

	/**
	 * Returns service ids of type CHANNEL or BUSS on the current node that the getUnsysnList query
	 * selects.
	 */
	public List<Service> getUnsysnList(boolean isChannel) {
		List<Service> list = new ArrayList<Service>();
		try {
			String sql = "getUnsysnList";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("nodeid", FacesUtils.getCurrentNode());
			if (isChannel) {
				params.put("servicetype", "CHANNEL");
			} else {
				params.put("servicetype", "BUSS");
			}

			List<Map<String, String>> datas = DBProcessHelper
					.execute(new DBGhost(sql, params));
			// The result is iterated without a null check; only a DBException is caught and turned
			// into an empty list.
			for (Map<String, String> map : datas) {
				list.add(new Service(map.get("serviceid")));
			}
			return list;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}
	
	/**
	 * Picks the query from the flags. A new service system that is not a channel uses
	 * getUnsysnList2; any existing entry (isNewguy false) uses getUnsysnList3 with the system
	 * name; every other case uses getUnsysnList. For example (false, true, false, "X") uses
	 * getUnsysnList3 with name "X".
	 */
	public List<Service> getUnsysnList(boolean isChannel,boolean isServiceSys,boolean isNewguy,String name) {
		List<Service> list = new ArrayList<Service>();
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("nodeid", FacesUtils.getCurrentNode());
			String sql = "getUnsysnList";
			if(isServiceSys&&isNewguy&&!isChannel){
				sql = "getUnsysnList2";	
			}else if(!isNewguy){
				sql = "getUnsysnList3";
				params.put("name", name);
			}

			if (isChannel) {
				params.put("servicetype", "CHANNEL");
			} else {
				params.put("servicetype", "BUSS");
			}

			List<Map<String, String>> datas = DBProcessHelper
					.execute(new DBGhost(sql, params));
			for (Map<String, String> map : datas) {
				list.add(new Service(map.get("serviceid")));
			}
			return list;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}


	/**
	 * True if getSvcByID finds the id at location "local_in"; a database error gives false.
	 */
	public boolean hasExsitsChannel(String id) {
		try {
			String sql = "getSvcByID";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", id);
			params.put("location", "local_in");
			List<Map<String, String>> it = DBProcessHelper
					.execute(new DBGhost(sql, params));

			return it == null || it.isEmpty() ? false : true;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return false;
	}

	/**
	 * True if a system with this name and realchannel flag exists. The query has no node filter,
	 * and a database error gives false.
	 */
	public boolean hasExsitsServiceSys(boolean isChannel, String name) {
		try {
			String sql = "exsitsServiceSys";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("name", name);
			params.put("realchannel", isChannel);
			List<Map<String, String>> it = DBProcessHelper
					.execute(new DBGhost(sql, params));

			return it == null || it.isEmpty() ? false : true;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return false;
	}

	/**
	 * Packs the systems and sends one admin update to the current outbound location, or to the
	 * inbound location for channels. For channels it also sends the update to each reachable
	 * flow-control location. Returns null only when the main reply is non-null and ESBNotifyHelper
	 * reports success.
	 */
	public String doNotify(List<ServiceSys> sysList, String action) {
		boolean isRealChannel = false;
		ArrayList<ServiceSystem> sl = new ArrayList<ServiceSystem>();
		if (sysList == null || sysList.size() == 0) {
			return null;
		} else {
			for (ServiceSys sys : sysList) {
				sl.add(sys.toServiceSystem());
				// The routing flag is taken from the last system in the list, so a mixed list is
				// routed as its last element.
				isRealChannel = sys.isRealChannel();
			}
		}
		// 下发outLocation
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE",
				"ADMIN_MESSAGE");
		if (!isRealChannel) {
			prop.setProperty("MXSD_DISTINCT_TO", GlobalParam
					.getInstance().getCurOutLoc());
		} else {// 下发inLocation
			prop.setProperty("MXSD_DISTINCT_TO", GlobalParam
					.getInstance().getCurInLoc());
		}
		prop.setProperty("MXSD_ADMIN_SUB_TYPE",
				"UPDATE_SERVICE_CHANNEL_SYSTEM");

		byte[] result = ManagerFactory.getManager().process(
				new ServiceSystemPackUtil().pack(sl, action), prop);

		if (result != null) {
			byte[] flowresult = null;
			List rs = new ArrayList();
			if (isRealChannel) {
				// Each flow-control location's address comes from getLocation as "x;y;". The part
				// containing a dot is taken as the host and the other part as the port.
				// "a.b;9000;" gives host a.b, port 9000, and "9000;a.b;" gives the same.
				List<String> flowLocation = LocationUtil
						.getLocationList(8);
				for (int i = 0; i < flowLocation.size(); i++) {
					String ip = null;
					String port = null;
					// 通过流控地址获取对应ip+port
					String flow = getLocation(flowLocation.get(i));
					String m[] = flow.split(";");
					if (m[0].contains(".")) {
						ip = m[0];
						port = m[1];
					} else {

						ip = m[1];
						port = m[0];
					}
					// Probes the address with a one-second connect timeout. When error logging is
					// on, a failed connect skips that location, so only reachable flow-control
					// apps are sent the update.
					Socket socket = new Socket();
					try {
						socket.connect(new InetSocketAddress(ip, Integer
								.parseInt(port)), 1 * 1000);
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("流控应用未启动！");
							continue;
						}
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
							if (log.isErrorEnabled()) {
								log.error(e, e);
							}
						}
					}
					Properties flowProp = new Properties();
					flowProp.setProperty("MXSD_MSG_TYPE",
							"ADMIN_MESSAGE");
					flowProp.setProperty("MXSD_DISTINCT_TO",
							flowLocation.get(i));
					flowProp.setProperty(
							"MXSD_ADMIN_SUB_TYPE",
							"UPDATE_SERVICE_CHANNEL_SYSTEM");
					flowresult = ManagerFactory
							.getManager()
							.process(
									new ServiceSystemPackUtil().pack(sl, action),
									flowProp);
					// The flow-control replies are collected here, but the method's result depends
					// only on the main reply.
					rs.add(flowresult);
				}
			}

			if (ESBNotifyHelper.isSuccess(result)) {
				return null;
			}
		}
		return "通知容器失败";
	}

	/**
	 * Builds the "value;" string used by the notify methods from the getFlowMsg rows of one flow
	 * location. Only the inner.node.ip and inner.node.port parameters are kept, in row order. No
	 * matching rows or a DB error give "", which the caller then splits.
	 */
	private String getLocation(String flowName) {
		String msg = "";
		String sql = "getFlowMsg";
		Map<String, Object> param = new HashMap<String, Object>();
		try {
			param.put("flowname", flowName);
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(sql, param));
			String s;
			if (result != null && result.size() > 0) {
				for (Map<String, String> map : result) {
					String port = "inner.node.port";
					String ip = "inner.node.ip";
					s = map.get("paramname");
					if (s.equals(ip)) {
						msg += map.get("paramvalue") + ";";
					} else if (s.equals(port)) {
						msg = msg + map.get("paramvalue") + ";";
					}
				}
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return msg;
	}

	/**
	 * True if the name is one of the comma-separated keywords of any token-assignment entry.
	 * Matching is exact, so keyword "C1,C2" matches "C2" but not "C". Any exception is logged and
	 * gives false, and the session is closed in finally, even on the early return.
	 */
	public boolean isFlowControlUsed4Qdxt(String name) {
		boolean isExist = false;
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance()
					.getSqlSession();
			List<MultiTokenAssignDataBean> dataBeans = session.selectList(
					"getAllMultiTokenAssign", null);
			for (MultiTokenAssignDataBean bean : dataBeans) {
				String[] channelids = bean.getKeyword().split(",");
				for (String str : channelids) {
					if (str.equals(name)) {
						isExist = true;
						return isExist;
					}
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return isExist;

	}
	
	/**
	 * Same exact keyword match as isFlowControlUsed4Qdxt, but over the local flow-control entries.
	 */
	public boolean isLocalFlowControlUsed4Qdxt(String name) {
		boolean isExist = false;
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance()
					.getSqlSession();
			List<MultiLocalFlowCtrlBean> dataBeans = session.selectList(
					"getAllMultiLocalFlowCtrl", null);
			for (MultiLocalFlowCtrlBean bean : dataBeans) {
				String[] channelids = bean.getKeyword().split(",");
				for (String str : channelids) {
					if (str.equals(name)) {
						isExist = true;
						return isExist;
					}
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return isExist;

	}
	
	/**
	 * Returns the type of the first protocol bound at the current outbound location on the given
	 * node whose id equals name, or null if none matches. Each call fetches the bound list again,
	 * so the list readers do one lookup per protocol name.
	 */
	public String getProtocolType(String name,String nodeid){
		List<IProtocolBind> allProtocolList = new ProtocolManager().getAllBindProtocols(GlobalParam.getInstance().getCurOutLoc(),nodeid);
        for(IProtocolBind p : allProtocolList){
        	if(name.equals(p.getProtocolId())){
        		return p.getType();
        	}
        }
        return null;
	}
	
	/**
	 * Same lookup as the two-argument version but without a node argument to the protocol manager.
	 */
	public String getProtocolType(String name){
		List<IProtocolBind> allProtocolList = new ProtocolManager().getAllBindProtocols(GlobalParam.getInstance().getCurOutLoc());
        for(IProtocolBind p : allProtocolList){
        	if(name.equals(p.getProtocolId())){
        		return p.getType();
        	}
        }
        return null;
	}
	
	/**
	 * Like getServiceSystemList but filtered by system name through getServiceSystemByName; the
	 * project id is not filled in.
	 */
	public List<ServiceSys> getServiceSystemListByName(String sysname,boolean isChannel) {
		List<ServiceSys> list = new ArrayList<ServiceSys>();
		try {
			String sql = "getServiceSystemByName";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("realchannel", isChannel);
			params.put("nodeid", FacesUtils.getCurrentNode());
			params.put("name", sysname);
			List<Map<String, String>> datas = DBProcessHelper
					.execute(new DBGhost(sql, params));
			if (datas == null) {
				return list;
			}
			for (Map<String, String> map : datas) {
				ServiceSys s = new ServiceSys(map.get("name"),
						map.get("description"));
				String adapters = map.get("adapter") == null ? "" : map
						.get("adapter");
				List<Protocol> ps = new ArrayList<Protocol>();
				if (adapters.contains("|")) {
					for (String name : adapters.split("\\|")) {
						Protocol p = new Protocol();
						p.setName(name);
						p.setID(name);
						p.setType(getProtocolType(name));
						ps.add(p);
					}
				} else if (!adapters.equals("")) {
					Protocol p = new Protocol();
					p.setName(adapters);
					p.setID(adapters);
					p.setType(getProtocolType(adapters));
					ps.add(p);
				}
				s.setProtocolAdaptor(ps);
				if ("true".equals(map.get("realchannel"))) {
					s.setRealChannel(true);
				}
				list.add(s);

			}
			return list;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}
	
	/**
	 * Reads the stored protocol row for one system using the node id carried on the bean, and
	 * resolves types against that same node.
	 */
	public List<ServiceSys> getProtocolsList(ServiceSys sys) {
		List<ServiceSys> list = new ArrayList<ServiceSys>();
		try {
			String sql = "getProtocolsList";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("name", sys.getName());
			params.put("realchannel", sys.isRealChannel());
			params.put("nodeid", sys.getNodeid());
			List<Map<String, String>> datas = DBProcessHelper
					.execute(new DBGhost(sql, params));
			if (datas == null) {
				return list;
			}
			for (Map<String, String> map : datas) {
				ServiceSys s = new ServiceSys(map.get("name"),
						map.get("description"));
				String adapters = map.get("adapter") == null ? "" : map
						.get("adapter");
				List<Protocol> ps = new ArrayList<Protocol>();
				if (adapters.contains("|")) {
					for (String name : adapters.split("\\|")) {
						Protocol p = new Protocol();
						p.setName(name);
						p.setID(name);
						p.setType(getProtocolType(name,sys.getNodeid()));
						ps.add(p);
					}
				} else if (!adapters.equals("")) {
					Protocol p = new Protocol();
					p.setName(adapters);
					p.setID(adapters);
					p.setType(getProtocolType(adapters,sys.getNodeid()));
					ps.add(p);
				}
				s.setProtocolAdaptor(ps);
				if ("true".equals(map.get("realchannel"))) {
					s.setRealChannel(true);
				}
				list.add(s);

			}
			return list;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}
	
	/**
	 * Builds one Service per mapping row with location "local_out". The stored adapter string,
	 * which may be "send|recv", is copied into recv_protocol unchanged. The node id set on each
	 * Service comes from sys, not from the nodeid argument used in the query.
	 */
	public List<Service> getServicesList(ServiceSys sys,String nodeid) {
		List<Service> list = new ArrayList<Service>();
		try {
			String sql = "getServicesBySystem";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("name", sys.getName());
			params.put("nodeid", nodeid);
			List<Map<String, String>> datas = DBProcessHelper
					.execute(new DBGhost(sql, params));
			if (datas == null) {
				return list;
			}
			for (Map<String, String> map : datas) {
				Service service = new Service();
				String serviceid = map.get("serviceid").toString();
				String protocol = map.get("adapter").toString();
				service.setName(serviceid);
				service.setNodeid(sys.getNodeid());
				service.setLocation("local_out");
				service.setProjectid(sys.getProjectid());
				service.setRecv_protocol(protocol);
				list.add(service);

			}
			return list;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}
	
	/**
	 * Same flow as doNotify, but it tags the message with the first loop id of the given node as
	 * MXSD_FROM, when that node has any loops.
	 */
	public String doNotifySg(List<ServiceSys> sysList, String action,String nodeid) {
		boolean isRealChannel = false;
		ArrayList<ServiceSystem> sl = new ArrayList<ServiceSystem>();
		if (sysList == null || sysList.size() == 0) {
			return null;
		} else {
			for (ServiceSys sys : sysList) {
				sl.add(sys.toServiceSystem());
				isRealChannel = sys.isRealChannel();
			}
		}
		// 下发outLocation
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE",
				"ADMIN_MESSAGE");
		if (!isRealChannel) {
			prop.setProperty("MXSD_DISTINCT_TO", GlobalParam
					.getInstance().getCurOutLoc());
		} else {// 下发inLocation
			prop.setProperty("MXSD_DISTINCT_TO", GlobalParam
					.getInstance().getCurInLoc());
		}
		prop.setProperty("MXSD_ADMIN_SUB_TYPE",
				"UPDATE_SERVICE_CHANNEL_SYSTEM");
		GlobalNodeSvc gnSv = new GlobalNodeSvc();
		List<LoopModel> looplist = gnSv.getCurrentLoopsInfo(nodeid);
		if(looplist.size()>0){
			String loopid = looplist.get(0).getLoopId();
			prop.setProperty("MXSD_FROM", loopid);
		}

		byte[] result = ManagerFactory.getManager().process(
				new ServiceSystemPackUtil().pack(sl, action), prop);

		if (result != null) {
			byte[] flowresult = null;
			List rs = new ArrayList();
			if (isRealChannel) {
				List<String> flowLocation = LocationUtil
						.getLocationList(8);
				for (int i = 0; i < flowLocation.size(); i++) {
					String ip = null;
					String port = null;
					// 通过流控地址获取对应ip+port
					String flow = getLocation(flowLocation.get(i));
					String m[] = flow.split(";");
					if (m[0].contains(".")) {
						ip = m[0];
						port = m[1];
					} else {

						ip = m[1];
						port = m[0];
					}
					Socket socket = new Socket();
					try {
						socket.connect(new InetSocketAddress(ip, Integer
								.parseInt(port)), 1 * 1000);
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("流控应用未启动！");
							continue;
						}
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
							if (log.isErrorEnabled()) {
								log.error(e, e);
							}
						}
					}
					Properties flowProp = new Properties();
					flowProp.setProperty("MXSD_MSG_TYPE",
							"ADMIN_MESSAGE");
					flowProp.setProperty("MXSD_DISTINCT_TO",
							flowLocation.get(i));
					flowProp.setProperty(
							"MXSD_ADMIN_SUB_TYPE",
							"UPDATE_SERVICE_CHANNEL_SYSTEM");
					flowresult = ManagerFactory
							.getManager()
							.process(
									new ServiceSystemPackUtil().pack(sl, action),
									flowProp);
					rs.add(flowresult);
				}
			}

			if (ESBNotifyHelper.isSuccess(result)) {
				return null;
			}
		}
		return "通知容器失败";
	}
	
	/**
	 * Updates a system on an explicit node. It deletes mappings through deleteServiceSystemMapping
	 * keyed by the first service's name, which is null when there are no services, then re-inserts
	 * the mappings and parameters. Everything is committed together.
	 */
	public String updateServiceSystemForSg(ServiceSys sys,String nodeid) {
		DBProcessHelper helper = new DBProcessHelper();
		try {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("name", sys.getName());
			param.put("description", sys.getDescription());
			param.put("realchannel", sys.isRealChannel());
			param.put("projectid", sys.getProjectid()); 

			StringBuffer adapter = new StringBuffer("");
			StringBuffer adp = new StringBuffer("");
			for (int i = 0; i < sys.getProtocolAdaptor().size(); i++) {
				adapter.append(sys.getProtocolAdaptor().get(i).getName());
				if (i != sys.getProtocolAdaptor().size() - 1) {
					adapter.append("|");
				}
			}
			
			param.put("adapter", adapter.toString());
			param.put("nodeid", nodeid);
			helper.addBatch(new DBGhost("updateServiceSystem", param));
			//将原有的映射关系和参数删除
			String serviceid = null;
			List<Service> service = sys.getServices();
			if((service != null )){
				if(service.size()>0){
					if(sys.getServices().get(0)!=null){
						serviceid = sys.getServices().get(0).getName();
					}
				}
			}
				
			
			param.put("serviceid", serviceid);
			helper.addBatch(new DBGhost("deleteServiceSystemMapping", param));
			helper.addBatch(new DBGhost("deleteServiceSystemParameter", param));
			
			if (sys.getServices() != null) {
				adp = new StringBuffer("");
				for(Service s : sys.getServices()) {
					//当存在多个服务时，清空adp对象
					adp = new StringBuffer("");
					param.put("serviceid", s.getName());
					
					// Here the receive protocol comes first and "|send" is appended for async
					// services, the reverse of the send-then-receive order used by
					// addServiceSystem and updateServiceSystem; receive R and send S give "R|S".
					adp.append(s.getRecv_protocol());
					String send_protocol = s.getSend_protocol();
					if (s.isAysnProtocol()) {
						if(send_protocol != null&& !"".equals(send_protocol)){
							adp.append("|");
							adp.append(s.getSend_protocol());
						}
					}
					
					
					param.put("adapter", adp.toString());
					//重新保存映射关系
					helper.addDynamicBatch(new DBGhost("addServiceSystemMap", param));
				}
			}
			
			if (sys.getServSysParams() != null) {
				for (ServiceSysParam p : sys.getServSysParams()) {
					param.put("arrtname", p.getName());
					param.put("arrtvalue", p.getValue());
					param.put("arrtdesc", p.getDescription());
					helper.addDynamicBatch(new DBGhost("addServiceSystemParameter", param));
				}
			}
			helper.commit();
		} catch (Exception e) {
			log.error(e, e);
			try {
				helper.rollback(null);
			} catch (DBException e1) {
				log.error(e1, e1);
			}
			return "更新服务系统失败";
		} finally {
			try {
				helper.close();
			} catch (Exception e) {
				log.error(e, e);
			}
		}
		return null;
	}
}
