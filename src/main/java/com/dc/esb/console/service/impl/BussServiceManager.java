/*
 * Creates and updates business services: a shared manager writes the service's rows through one
 * SQL session, then pushes the change to the running system and commits only if that push
 * succeeds. Callers pass a request list whose slot 0 is the Service, slot 2 a pass-through flag
 * and slot 3 the contribution. The three notify methods send the deployment jar, the routing entry
 * for every cluster node, and the protocol bindings. A per-node console cache records created
 * service names, and existence checks read from it.
 */
package com.dc.esb.console.service.impl;

import com.dc.eai.data.CompositeData;
import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.console.service.dao.DAOIbatisImpl;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ServiceProtocolMapping;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.ChannelSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.interfaces.IServiceProtocolMapping;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.cluster.MoreNodeNotify;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class BussServiceManager {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			BussServiceManager.class);

	private BussServiceManager() {

	};

	private static BussServiceManager instance = null;

	/**
	 * Lazily builds the single instance under the class lock, so concurrent first calls still
	 * share one manager.
	 */
	public static BussServiceManager getInstance() {
		synchronized (BussServiceManager.class) {
			if (instance == null) {
				instance = new BussServiceManager();
			}
		}
		return instance;
	}
	
	/**
	 * Returns true only when every insert succeeded, all three notifications reported success and
	 * the session was committed; any other path returns false.
	 */
	public boolean addNew(List reqList) {
		
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			DAOIbatisImpl<Map> dao = new DAOIbatisImpl<Map>();
			ServiceToMap sm = new ServiceToMap(reqList);
			Map deployMap = sm.toDeploymentMap();
			
			List<Map> bindmaps = sm.toBindmap();
			// For every bind map the old bindings are deleted before the new one is inserted, all
			// inside the same uncommitted session.
			for (Map map : bindmaps) {
				dao.delete("deleteBindmap", session, sm.toDelBindmap());
				dao.insert("addBindmap", session, map);
			}

			// Each insert is checked in turn; the first one that reports failure rolls back
			// everything written so far, including the bind maps.
			if (!dao.insert("addServiceInfo", session, sm.toServiceInfoMap())) {
				session.rollback();
				return false;
			}
			if (!dao.insert("addDeployment_console", session, deployMap)) {
				session.rollback();
				return false;
			}
			if (!dao.insert("addDataAdapter", session, sm.toDataAdapter())) {
				session.rollback();
				return false;
			}
			if (!dao.insert("addServices", session, sm.toServiceMap())) {
				session.rollback();
				return false;
			}
			if (!dao.insert("addBussservices", session, sm.toBussservices())) {
				session.rollback();
				return false;
			}

			// All three notifications run before the check, so a failed jar push does not stop the
			// container and protocol pushes from being sent.
			boolean notifyJar = notifyJars(reqList, deployMap);
			boolean notifyContainers = notifyContainer(reqList);
			boolean notifyProtocolBinds = notifyProtocolBind(reqList);
			// 如果都成功了, 提交session
			if (notifyJar && notifyContainers && notifyProtocolBinds) {
				session.commit();
				// The name is cached only after commit, under the key "<current
				// node>#service.buss" that isExist reads.
				Service service = (Service)reqList.get(0);
				ConsoleCache.getInstance().add(FacesUtils.getCurrentNode()+"#"+"service.buss", service.getName());
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			if (session != null) {
				session.rollback();
			}
			e.printStackTrace();
			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}

	}

	
	/**
	 * Follows the same sequence as addNew but updates instead of inserting, skips the service-info
	 * row and leaves the name cache untouched.
	 */
	public boolean update(List reqList) {
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			DAOIbatisImpl<Map> dao = new DAOIbatisImpl<Map>();
			ServiceToMap sm = new ServiceToMap(reqList);
			List<Map> bindmaps = sm.toBindmap();
			for (Map map : bindmaps) {
				dao.delete("deleteBindmap", session, sm.toDelBindmap());
				dao.insert("addBindmap", session, map);
			}
			Map deployMap=sm.toDeploymentMap();
			if (!dao.update("updateDeployment", session, deployMap)) {
				session.rollback();
				return false;
			}
			if (!dao.update("updateDataadapter", session, sm.toDataAdapter())) {
				session.rollback();
				return false;
			}
			if (!dao.update("updateServices", session, sm.toServiceMap())) {
				session.rollback();
				return false;
			}
			if(!dao.update("updateBussservices", session, sm.toBussservices())){
				session.rollback();
				return false;
			}
			
			boolean notifyJar = notifyJars(reqList, deployMap);
			boolean notifyContainers = notifyContainer(reqList);
			boolean notifyProtocolBinds = notifyProtocolBind(reqList);
			// 如果都成功了, 提交session
			if (notifyJar && notifyContainers && notifyProtocolBinds) {
				session.commit();				
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			if (session != null) {
				session.rollback();
			}
			e.printStackTrace();
			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	public String remove(Service bean) {

		return null;
	}
	
	/**
	 * Checks only the current node's cached name list, so the answer is false when that cache
	 * holds nothing for the node.
	 */
	public boolean isExist(Service bean) {
		List<?> svcList=ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode()+"#"+"service.buss");
		if(svcList!=null&&svcList.contains(bean.getName()))
			return true;
		else
			return false;
	}

	/**
	 * Sends the deployment jar bytes to the service's location through the admin manager and
	 * returns true only when a reply arrives that ESBNotifyHelper accepts.
	 */
	public boolean notifyJars(List reqList, Map map) {

		Service service = (Service) reqList.get(0);
		// Boolean.valueOf is true only for the text "true", ignoring case; any other value of slot
		// 2 counts as not pass-through.
		boolean isPassThrough = Boolean.valueOf(reqList.get(2).toString());
		Properties prop = new Properties();
		// Only a non-pass-through deployment names a jar file, taken from the contribution's name
		// plus ".jar".
		if(!isPassThrough) {
			prop.setProperty("MXSD_FILE_NAME",
					((IContribution)reqList.get(3)).getName() + ".jar");
		}
		prop.setProperty("MXSD_CON_NAME", service.getName());
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_DISTINCT_TO", service.getLocation());
		prop.setProperty("MXSD_CB_VERSION", "0");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "DEPLOY_SVC");
		prop.setProperty("MXSD_DEPLOY_ISCREATED", String.valueOf(isPassThrough));
		prop.setProperty("MXSD_PROJECT", service.getProjectid());
		IManageComponent manager = ManagerFactory.getManager();
		// The bytes come from the "filecontent" entry of the deployment map built by the caller.
		byte[] ret = manager.process((byte[]) map.get("filecontent"), prop);

		if (ret != null) {
			if (!ESBNotifyHelper.isSuccess(ret)) {
				return false;
			}
		} else {
			if (log.isErrorEnabled()) {
				log.error("受控端[" + service.getLocation() + "]未响应");
			}
		}

		if (log.isDebugEnabled()) {
			log.debug(service.getLocation() + " 响应结束: " + ret);
		}
		// A missing reply is logged above as an unresponsive node and counts as failure here.
		if (ret == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Wraps the service's channel bean in a request, sends it to the current kernel location
	 * through the multi-node notifier and returns false if any node's reply fails the success
	 * check.
	 */
	public boolean notifyContainer(List reqList) {

		Service s = (Service) reqList.get(0);
		ChannelSvc scv = new ChannelSvc();
		List channelList = new ArrayList();
		channelList.add(s.toChannelBean());

		CompositeData body = scv.getRequest(channelList);
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_SVMP");
		prop.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance()
				.getCurKernelLoc());
		String currentNode = FacesUtils.getCurrentNode();

		MoreNodeNotify notify = new MoreNodeNotify();
		Map<String, byte[]> result = notify.serviceNotify(body, prop,
				currentNode);

		// Every node is checked and logged rather than stopping at the first failure; an empty
		// result map leaves success true.
		Iterator<String> iterator = result.keySet().iterator();
		boolean success = true;
		while (iterator.hasNext()) {
			String next = iterator.next();
			byte[] msg = result.get(next);
			if (!ESBNotifyHelper.isSuccess(msg)) {
				success = false;
				log.error("通知 [" + next + "] 路添加路由信息失败");
			}

		}
		return success;
	}

	/**
	 * Builds one SERVICE binding for the service's adaptor protocols, queues it with the protocol
	 * manager as an update, and reports whether the container notification succeeded.
	 */
	public boolean notifyProtocolBind(List reqList) {
		Service s = (Service) reqList.get(0);
		Map<String, List<Protocol>> bindList = new HashMap<String, List<Protocol>>();

		List<Protocol> pts = s.getProtocolAdaptor();
		if(pts == null) {
			pts = new ArrayList<Protocol>();
		}
		bindList.put(s.getName(), pts);
		
		// The list was defaulted to an empty list above, so this lookup never returns null.
		List<Protocol> protocols = bindList.get(s.getName());
		
		IServiceProtocolMapping map = new ServiceProtocolMapping();
		map.setBindType("SERVICE");
		map.setServiceId(s.getName());
		map.setFlowId(s.getAdapterTemplate());
		
		// With no protocols the mapping is still pushed, just with no entries.
		if (protocols != null && protocols.size() > 0) {
			for (int i=0; i<protocols.size(); i++) {
				IProtocolMapping request = new ProtocolMapping();
				request.setProtocolId(protocols.get(i).getId());
				request.setLocation(s.getLocation());
				request.setSType("SERVICE");
				request.setVersion("0");
				request.setServiceId(s.getName());
				// Only the first protocol maps the request; for three protocols the types come out
				// as request, response, response.
				if(i == 0) {
					request.setMapType("request");
				} else {
					request.setMapType("response");
				}
				map.addMapping(request);
			}
			
		}
		boolean success = true;
		ProtocolManager manager = ProtocolManager.getInstance();
		// The item must be queued before doNotifyContainer is called so that it is part of this
		// notification.
		manager.pushItem(map,s.getLocation(),"update");
		if(!manager.doNotifyContainer()){
			success = false;
			if(log.isErrorEnabled()) {
				log.error("更新协议失败:启动协议失败");
			}
		}
		
		return success;
	}
}
