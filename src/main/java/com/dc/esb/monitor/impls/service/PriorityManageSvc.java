/*
 * Stores per-service thread-pool and buffer settings through DBProcessHelper and then pushes them
 * to the ESB nodes at each setting's location. Each add, delete or update method resets the
 * message buffer and checks that a service group or a service exists for the id and location. It
 * then writes the database row and hands the written beans to the notifier, which sends one admin
 * message per distinct location. The single-bean methods return false on any failed step, while
 * the list methods return only the notification result. queryById reads settings for the current
 * outbound location from PriorityBeanUtil.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ServicePriorityBean;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.impls.util.PriorityBeanUtil;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PriorityManageSvc {

	
	private static final MyLog log = MyLogHelper.getFactory().getLog(PriorityManageSvc.class);

	/**
	 * Rebuilt at the start of each add, delete and update method. getMessage needs one of those to
	 * have run first, because the field starts out null.
	 */
	private StringBuffer message;
	
	/**
	 * Header name under which one of the ACTION_ values is sent to the node.
	 */
	public static final String ACTION_TYPE_FIELD="MXSD_ACTION_TYPE_FIELD";
	
	public static final String ACTION_ADD = "ADD";
	public static final String ACTION_DELETE = "DELETE";
	public static final String ACTION_QUERY = "QUERY";
	public static final String ACTION_ADD_SERVICE = "ADDSERVICE";
	public static final String ACTION_DELETE_SERVICE = "DELETESERVICE";
	
	/**
	 * Validation and database failures return false before any node is contacted. After a
	 * successful insert, the result comes from the notification alone.
	 */
	public boolean addPriorityCfg(ServicePriorityBean bean) {
		
		message=new StringBuffer();
		
		if (GroupBeanUtil.getGroup(bean.getServiceId(), bean.getLocation()) == null
				&& !ServiceUtil.hasExists(bean.getServiceId(), bean.getLocation())) {
			message.append("服务或服务分组不存在!"+bean.getServiceId());
			return false;
		}

		String sql = "addServicePriority";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", bean.getServiceId());
		param.put("location", bean.getLocation());
		param.put("poolsize", bean.getThreadPoolSize());
		param.put("buffersize", bean.getBufferSize());
		param.put("mode", bean.getMode());
		
		try {
			DBProcessHelper.execute(sql, param);
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			message.append("服务优先级设置失败!");
			return false;
		}

		return doNotifyContainer(bean, ACTION_ADD);

	}

	/**
	 * Wraps one bean in a list so the single-bean paths share the grouping and sending logic.
	 */
	private boolean doNotifyContainer(ServicePriorityBean bean, String cmd) {
		List<ServicePriorityBean> list = new ArrayList<ServicePriorityBean>();
		list.add(bean);
		return _doNotifyContainer(list, cmd);
	}

	/**
	 * Beans are grouped by location so each node gets one packed message holding all its beans;
	 * beans at L1, L1 and L2 give two sends. An empty list sends nothing and returns true.
	 */
	private boolean _doNotifyContainer(List<ServicePriorityBean> beans, String cmd) {
		// 相同发送地址的服务进行分组
		Map<String, List<ServicePriorityBean>> locationList = new HashMap<String, List<ServicePriorityBean>>();
		boolean flag = true;
		for(ServicePriorityBean bean : beans) {
			if (locationList.get(bean.getLocation()) == null)
				locationList.put(bean.getLocation(), new ArrayList<ServicePriorityBean>());
			locationList.get(bean.getLocation()).add(bean);
		}
		
		
		if (locationList.size() > 0) {
			Iterator<String> locations = locationList.keySet()
					.iterator();
			while (locations.hasNext()) {
				String location = locations.next();
				List<ServicePriorityBean> sBeans = locationList.get(location);
				byte[] req = PriorityBeanUtil.pack(sBeans);
				Properties appHeaders = new Properties();
				appHeaders.setProperty("MXSD_DISTINCT_TO", location);
				appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "SERVICE_PRIORITY");
				appHeaders.setProperty(ACTION_TYPE_FIELD, cmd);
				// A reply other than success marks the whole call failed, but other locations are
				// still sent to and database changes stay in place.
				byte[] ret = ManagerFactory.getManager().process(req, appHeaders);
				// A null reply is treated the same as a reply that is not a success.
				if (ret != null && ESBNotifyHelper.isSuccess(ret)) {
					message.append(" 服务优先级更新成功:"+cmd);
				} else {
					message.append(" 更新服务优先级失败,节点无响应:"+location);
					flag=false;
				}
			}
			
		}
		
		
		
		return flag;
	}
	
	
	/**
	 * Beans with neither a group nor a service, and beans whose insert throws, are noted in the
	 * message and left out of the send. They do not change the return value, which comes only from
	 * notifying the beans that were written.
	 */
	public boolean addPriorityCfgs(List<ServicePriorityBean> beans) {
		
		message=new StringBuffer();
		
		List<ServicePriorityBean> submitList=new ArrayList<ServicePriorityBean>();
		for(ServicePriorityBean bean : beans) {
		
			if (GroupBeanUtil.getGroup(bean.getServiceId(), bean.getLocation()) == null
					&& !ServiceUtil.hasExists(bean.getServiceId(), bean.getLocation())) {
				message.append(" 无法设置服务优先级,服务不存在:"+bean);
				continue;
			}
	
			String sql = "addServicePriority";
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("serviceid", bean.getServiceId());
			param.put("location", bean.getLocation());
			param.put("poolsize", bean.getThreadPoolSize());
			param.put("buffersize", bean.getBufferSize());
			
			try {
				DBProcessHelper.execute(sql, param);
				submitList.add(bean);
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				message.append(" 服务优先级设置失败:"+e);
			}
		}
		
		return _doNotifyContainer(submitList, ACTION_ADD);

	}
	
	
	
	
	/**
	 * Follows the same skip-and-continue pattern as addPriorityCfgs, but removes the rows and
	 * sends the DELETE action to each location.
	 */
	public boolean deletePriorityCfgs(List<ServicePriorityBean> beans){
		message=new StringBuffer();
		
		List<ServicePriorityBean> submitList=new ArrayList<ServicePriorityBean>();
		for(ServicePriorityBean bean : beans) {
		
			if (GroupBeanUtil.getGroup(bean.getServiceId(), bean.getLocation()) == null
					&& !ServiceUtil.hasExists(bean.getServiceId(), bean.getLocation())) {
				message.append("服务不存在:"+bean);
				continue;
			}

			String sql = "deleteServicePriority";
			Map<String, Object> param = new HashMap<String, Object>();
			
			
			if (bean.getServiceId().startsWith("MXSD_SP_")) {
				String e=bean.getServiceId();
				bean.setServiceId(e.substring(e.indexOf("MXSD_SP_")));
			}
			
			param.put("serviceid", bean.getServiceId());
			param.put("location", bean.getLocation());
			
			
			try {
				DBProcessHelper.execute(sql, param);
				submitList.add(bean);
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				message.append("服务优先级设置失败:"+e);
			}
		}
		
		return _doNotifyContainer(submitList, ACTION_DELETE);
	}
	
	
	/**
	 * Only the pool and buffer sizes may change, so a different service id or location is rejected
	 * before any lookup. After the row is updated, the new values reach the node under the ADD
	 * action.
	 */
	public boolean update(ServicePriorityBean oldbean,ServicePriorityBean newBean){
		message=new StringBuffer();
		
		//服务id和分组只能允许修改线程池大小和缓冲池大小
		if (!oldbean.getServiceId().equals(newBean.getServiceId())||!oldbean.getLocation().equals(newBean.getLocation()) ) {
			message.append("无法更新两个不匹配的服务优先级配置:"+oldbean+"\t"+newBean);
			return false;
		}
		
		if (GroupBeanUtil.getGroup(oldbean.getServiceId(), oldbean.getLocation()) == null
				&& !ServiceUtil.hasExists(oldbean.getServiceId(), oldbean.getLocation())) {
			message.append("服务不存在:"+newBean);
			return false;
		}
		
		String sql = "updateServicePriority";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", newBean.getServiceId());
		param.put("location", newBean.getLocation());
		param.put("poolsize", newBean.getThreadPoolSize());
		param.put("buffersize", newBean.getBufferSize());
		
		try {
			DBProcessHelper.execute(sql, param);
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			message.append("服务优先级设置失败:"+e);
			return false;
		}
		
		return doNotifyContainer(newBean, ACTION_ADD);
		
	}
	
	
	/**
	 * A null id returns every setting at the current outbound location. Otherwise the list holds
	 * zero or one bean for that id at that location.
	 */
	public List<ServicePriorityBean> queryById(String serviceid){
		List<ServicePriorityBean> list=new ArrayList<ServicePriorityBean>();
		
		if (serviceid==null) {
			return PriorityBeanUtil.getAllByLoc(GlobalParam.getInstance().getCurOutLoc());
		}
		
		ServicePriorityBean priorityBean = PriorityBeanUtil.getPriorityBean(serviceid, GlobalParam.getInstance().getCurOutLoc());
		if (priorityBean!=null) {
			list.add(priorityBean);
		}
		
		return list;
	}
	
	
	
	/**
	 * Returns the notes collected during the most recent add, delete or update call.
	 */
	public String getMessage() {
		return message.toString();
	}

	
}
