/*
 * Maintains topic records and keeps the containers in step with them. add, update and delete each
 * send one named statement through a DBProcessHelper batch and submit it. Only after the submit
 * succeeds do they wrap the TopicBean in a DataSerializable tagged insert, update or delete and
 * push it through sendToContainer, first to the inbound location and then to the outbound one.
 * Their return value is null on full success, a warning string when a push fails, or an error
 * message after a rollback when the database step fails. query and check read through a MyBatis
 * SqlSession and DBProcessHelper.execute.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.TopicBean;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.ibatis.session.SqlSession;

public class TopicSvc {
	private static final MyLog log = MyLogHelper.getFactory().getLog(TopicSvc.class);
	
	/*
	 * 添加订阅主题信息
	 */
	public static String add(TopicBean topicBean) {
		String result = null;
		String sql = "insertTopic";
		
		DBProcessHelper helper = new DBProcessHelper();
		// submitted marks the point after which the row is committed: a later exception must not
		// roll back, so the catch returns a warning instead.
		boolean submitted = false;
		try {
			Map<String, Object> param = new HashMap<String, Object>();
			// A fresh UUID replaces any id the bean carried, and the bean itself is updated, so
			// the caller and the pushed message both see the new id.
			topicBean.setId(UUID.randomUUID().toString());
			param.put("id", topicBean.getId());
			param.put("name", topicBean.getName());
			param.put("service", topicBean.getService());
			param.put("callback", topicBean.getCallback());
			param.put("subscriber", topicBean.getSubscriber());
			param.put("redelivery", topicBean.getRedelivery());
			param.put("retry", topicBean.getRetry());
			param.put("publisher", topicBean.getPublisher());
			param.put("interval", topicBean.getInterval());
			param.put("status", topicBean.getStatus());
			param.put("maxlen", topicBean.getMaxlen());
			param.put("dynamic", topicBean.getDynamic());
			param.put("identifer", topicBean.getIdentifier());
			
			helper.addBatch(new DBGhost(sql, param));
			helper.submit();
			
			submitted = true;
			//数据插入成功，并且提交成功，发送同步消息给各个容器
			DataSerializable ds = new DataSerializable();
			ds.setProperty("guidtype", "insert");
			ds.addToList(topicBean);
			String msg = sendToContainer(GlobalParam.getInstance().getCurInLoc(), ds);
			// sendToContainer answers only success or failed, so a failed push to the inbound side
			// gives warning:failed.
			if (!msg.endsWith("success")) {
				result = "warning:" + msg;
			}
			msg = sendToContainer(GlobalParam.getInstance().getCurOutLoc(), ds);
			if (!msg.endsWith("success")) {
				// Warnings join with <br>; if both pushes fail the result is
				// warning:failed<br>warning:failed.
				result = (result == null ? "" : result + "<br>") + "warning:" + msg;
			}
			
		} catch (Exception e) {
			// Any exception after the commit keeps the warnings gathered so far and adds one more,
			// e.g. warning:failed<br>warning:failed when the inbound push already failed and the
			// outbound step throws.
			if (submitted) {
				log.error(e);
				return (result == null ? "" : result + "<br>") + "warning:failed";
			}
			log.error("插入主题表时发生异常!");
			result = "插入主题表时发生异常!";
			log.error(e);
			// Rollback runs only when the batch was not submitted; its own failure is just logged
			// so the error message is still returned.
			try {
				helper.rollback();
			} catch (Exception e1) {
				log.error(e1);
			}
		}
		
		return result;
	}	
	
	/*
	 * 删除订阅主题信息
	 */
	public static String delete(TopicBean topicBean) {
		String result = null;
		String sql = "deleteTopic";
		
		DBProcessHelper helper = new DBProcessHelper();
		boolean submitted = false;
		try {
			Map<String, Object> param = new HashMap<String, Object>();
			// Only the id goes to the statement, but the containers receive the whole bean as the
			// caller passed it.
			param.put("id", topicBean.getId());

			helper.addBatch(new DBGhost(sql, param));
			helper.submit();
			
			submitted = true;
			//数据删除成功，并且提交成功，发送同步消息给各个容器
			DataSerializable ds = new DataSerializable();
			ds.setProperty("guidtype", "delete");
			ds.addToList(topicBean);
			String msg = sendToContainer(GlobalParam.getInstance().getCurInLoc(), ds);
			if (!msg.endsWith("success")) {
				result = "warning:" + msg;
			}
			msg = sendToContainer(GlobalParam.getInstance().getCurOutLoc(), ds);
			if (!msg.endsWith("success")) {
				result = (result == null ? "" : result + "<br>") + "warning:" + msg;
			}
			
		} catch (Exception e) {
			if (submitted) {
				log.error(e);
				return (result == null ? "" : result + "<br>") + "warning:failed";
			}
			log.error("删除主题表数据时发生异常!");
			result = "删除主题表数据时发生异常!";
			log.error(e);
			try {
				helper.rollback();
			} catch (Exception e1) {
				log.error(e1);
			}
		}
		
		return result;
	}	
	
	/*
	 * 更新订阅主题信息
	 */
	public static String update(TopicBean topicBean) {
		String result = null;
		String sql = "updateTopic";
		
		DBProcessHelper helper = new DBProcessHelper();
		boolean submitted = false;
		try {
			Map<String, Object> param = new HashMap<String, Object>();
			// Same fields as add, but the bean's existing id is sent instead of a new one.
			param.put("id", topicBean.getId());
			param.put("name", topicBean.getName());
			param.put("service", topicBean.getService());
			param.put("callback", topicBean.getCallback());
			param.put("subscriber", topicBean.getSubscriber());
			param.put("redelivery", topicBean.getRedelivery());
			param.put("retry", topicBean.getRetry());
			param.put("publisher", topicBean.getPublisher());
			param.put("interval", topicBean.getInterval());
			param.put("status", topicBean.getStatus());
			param.put("maxlen", topicBean.getMaxlen());
			param.put("dynamic", topicBean.getDynamic());
			param.put("identifer", topicBean.getIdentifier());

			helper.addBatch(new DBGhost(sql, param));
			helper.submit();
			
			submitted = true;
			//数据更新成功，并且提交成功，发送同步消息给各个容器
			DataSerializable ds = new DataSerializable();
			ds.setProperty("guidtype", "update");
			ds.addToList(topicBean);
			String msg = sendToContainer(GlobalParam.getInstance().getCurInLoc(), ds);
			if (!msg.endsWith("success")) {
				result = "warning:" + msg;
			}
			msg = sendToContainer(GlobalParam.getInstance().getCurOutLoc(), ds);
			if (!msg.endsWith("success")) {
				result = (result == null ? "" : result + "<br>") + "warning:" + msg;
			}
		} catch (Exception e) {
			if (submitted) {
				log.error(e);
				return (result == null ? "" : result + "<br>") + "warning:failed";
			}
			log.error("更新主题表时发生异常!");
			result = "更新主题表时发生异常!";
			log.error(e);
			try {
				helper.rollback();
			} catch (Exception e1) {
				log.error(e1);
			}
		}
		
		return result;
	}
	
	/*
	 * 根据条件查询订阅主题信息
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List query(TopicBean topicBean){
		SqlSession session = null;
		
		HashMap<String, String> param = new HashMap<String, String>();
		// Each filter falls back to an empty string when the bean is null or the value is blank,
		// so query(null) passes five empty filters to queryTopicList.
		param.put("name", 
				(topicBean != null && isNotEmpty(topicBean.getName())) ? topicBean.getName():"");
		param.put("service", 
				(topicBean != null && isNotEmpty(topicBean.getService())) ? topicBean.getService():"");				
		param.put("subscriber", 
				(topicBean != null && isNotEmpty(topicBean.getSubscriber())) ? topicBean.getSubscriber():"");			
		param.put("publisher", 
				(topicBean != null && isNotEmpty(topicBean.getPublisher())) ? topicBean.getPublisher():"");
		param.put("status", 
				(topicBean != null && isNotEmpty(topicBean.getStatus())) ? topicBean.getStatus():"");
		
		try {
			session = DAOFactory.getInstance().newSqlSession();
			
			String sqlTemplate = "queryTopicList";
			return session.selectList(sqlTemplate, param);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
			// A failure returns null, not an empty list, while the finally block still closes the
			// session.
			return null;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	
	/*
	 * 检查主题是否已经存在
	 */
	public static boolean check(String service) {
		String sql = "checkTopic";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("service", service);

		try {
			List<Map<String, String>> ret = DBProcessHelper.execute(new DBGhost(sql, param));
			// Starts at 0 so an empty result counts as no topic; with several rows the last cnt
			// wins.
			String strCount = "0";
			for (Map<String, String> map : ret) {
				strCount = map.get("cnt");
			}
			
			// True means the service has no topic yet; a null cnt or a DB error gives false.
			return "0".equals(strCount);
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}

			return false;
		}
	}
	
	/*
	 * 根据服务获取主题guid
	 */
	private static String getTopicId(String service) {
		String sql = "getTopicId";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("service", service);

		try {
			List<Map<String, String>> ret = DBProcessHelper.execute(new DBGhost(sql, param));
			if (ret == null) {
				return null;
			}
			
			// Only the first row's id is used.
			for (Map<String, String> map : ret) {
				return map.get("id");
			}
			
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}

			return null;
		}

		return null;
	}
	
	private static boolean isNotEmpty(String key) {
		// Whitespace-only strings count as empty, e.g. "  " gives false.
		return key !=null && !"".equals(key.trim()) ? true : false;
	}
	
	/*
	 * 通过集群消息发送主题的更新给各容器
	 */
	private static String sendToContainer(String locationId, DataSerializable ds) {
		String result = "success";
		
		Properties header = new Properties();
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_TOPIC");
		// MXSD_DISTINCT_TO names the target location, while the message itself goes to every
		// center loop id from GlobalNodeSvc.
		header.setProperty("MXSD_DISTINCT_TO", locationId);
		header.setProperty("MXSD_ACTION", ds.getProperty("guidtype"));
		// Only the first bean in the list is formatted and sent, so ds must hold at least one
		// element.
		TopicBean topicBean = (TopicBean)ds.getList().get(0);
		byte[] respBytes = topicBean.format2String().getBytes();
		ClusterNotifyClient client = ClusterNotifyClient.instance();
		GlobalNodeSvc svc = new GlobalNodeSvc();
		List<String> loops = svc.getAllCenterLoopId();
		// The reply is judged by ESBNotifyHelper.isSuccess, and the wait comes from the configured
		// sleep time in ESBConfig.
		byte[] res = client.send(loops, respBytes, header, ESBConfig.getConfig().getSleepTime());
		if (ESBNotifyHelper.isSuccess(res)) {
			return result;
		} else {
			return "failed";
		}
	}
}
