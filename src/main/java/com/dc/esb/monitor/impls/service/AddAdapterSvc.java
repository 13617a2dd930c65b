/*
 * Saves data adapter definitions through a batched DBProcessHelper. Each bean is queued as an
 * insert ("addAdapter01") if no row with its id exists for the node, otherwise as an update
 * ("updateAdapter"), and the whole batch is submitted once and closed. Progress and failures are
 * appended to one StringBuffer that getMessage returns. doService takes the node from
 * FacesUtils.getCurrentNode, while doServiceForSg takes it from the caller. doNotifyServer builds
 * an admin message addressed to the location given by setLocation and hands it to ManagerFactory's
 * manager.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.cdpackunpack.DataAdapterPackUtil;
import com.dc.esb.monitor.interfaces.IPageService;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AddAdapterSvc implements IPageService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AddAdapterSvc.class);

	public final static String ARRAY_NAME = "AdapterList";

	/**
	 * Never cleared, so messages from every call on the same instance keep accumulating.
	 */
	private StringBuffer msg = new StringBuffer();
	private String location;

	/**
	 * Returns false for null or empty input without creating a helper. A bean that throws while
	 * being queued is logged, noted in msg and skipped, and the rest are still queued. The result
	 * reflects only the final submit. For example, with three beans where the second throws, the
	 * call still returns true if the submit of the other two succeeds.
	 */
	public boolean doService(List<DataAdapterBean> input) {
		if (input == null || input.size() <= 0) {
			if (log.isWarnEnabled()) {
				log.warn("无效的输入:" + input);
			}
			msg.append("\r\n无效的输入");
			return false;
		}
		DBProcessHelper helper = new DBProcessHelper();
		int size = input.size();
		for (int i = 0; i < size; i++) {
			DataAdapterBean bean = input.get(i);
			try {
				addBean(bean, helper);
				msg.append("\r\n添加适配器:" + bean.getDataAdapterID());
			} catch (Throwable th) {
				if (log.isErrorEnabled()) {
					log.error("添加适配器失败:" + bean.getDataAdapterID(), th);
				}
				msg.append("\r\n添加适配器失败:" + bean.getDataAdapterID() + th);
			}
		}
		// All queued statements go in one submit. On DBException a rollback is attempted and false
		// is returned. The helper is closed in finally whether the submit succeeds or fails.
		try {
			helper.submit();
			return true;
		} catch (DBException e) {
			msg.append("\r\n添加适配器失败" + e.getMessage());
			try {
				helper.rollback(null);
			} catch (DBException e1) {
				if (log.isErrorEnabled()) {
					log.error("\r\n添加适配器失败后，回滚失败", e1);
				}
				msg.append("\r\n添加适配器失败后，回滚失败");
			}
			return false;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
		}
	}

	/**
	 * setLocation must be called first. The location is stored directly as the MXSD_DISTINCT_TO
	 * value, and Properties.setProperty throws NullPointerException for a null value.
	 */
	private void doNotifyServer(List<DataAdapterBean> input) {
		Properties prop = new Properties();
		prop.setProperty(
				"MXSD_MSG_TYPE",
				"ADMIN_MESSAGE");
		prop.setProperty("MXSD_DISTINCT_TO", location);
		prop.setProperty("MXSD_ADMIN_SUB_TYPE",
				"ADD_ADAPTERS");
		ManagerFactory.getManager()
				.process(new DataAdapterPackUtil().getRequestBody(input), prop);
	}

	/**
	 * A null bean is reported in msg and skipped without queuing anything. Otherwise it chooses
	 * insert or update by whether the id already exists for the current node.
	 */
	private void addBean(DataAdapterBean bean,
			DBProcessHelper helper) throws DBException {
		if (bean == null) {
			if (log.isWarnEnabled()) {
				log.warn("无效的适配器");
			}
			msg.append("\r\n无效的适配器");
			return;
		}
		if (!DBProcessHelper.hasExistWithNodeid(
				"dataadapterid", bean.getDataAdapterID(),
				"dataadapter")) { 
			String sql = "addAdapter01";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", bean.getDataAdapterID());
			params.put("location", bean.getLocation());
			params.put("type", bean.getAdapterType());
			params.put("data", bean.getAdapterTemplate());
			params.put("nodeid", FacesUtils.getCurrentNode());
			DBGhost ghost = new DBGhost(sql, params);
			helper.addBatch(ghost);
		} else { 
			String sql = "updateAdapter";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", bean.getDataAdapterID());
			params.put("location", bean.getLocation());
			params.put("data", bean.getAdapterTemplate());
			params.put("nodeid", FacesUtils.getCurrentNode());
			DBGhost ghost = new DBGhost(sql, params);
			helper.addBatch(ghost);
		}
	}

	@Override
	public String getMessage() {
		return msg.toString();
	}

	public void setLocation(String routerLocation) {
		this.location = routerLocation;
	}

	/**
	 * name is used only in the debug log. The bean is wrapped in a one-element list and goes
	 * through doService, so it is inserted or updated like any other bean, and the same return
	 * rules apply.
	 */
	public boolean update(String name, DataAdapterBean dataAdapterBean) {
		List<DataAdapterBean> list = new ArrayList<DataAdapterBean>();
		list.add(dataAdapterBean);
		if (log.isDebugEnabled()) {
			log.debug("更新服务适配器:" + name);
		}
		return doService(list);
	}
	
	/**
	 * Same flow and return rules as doService, but the node id comes from the caller instead of
	 * FacesUtils.getCurrentNode. It is passed to every addBean call for this batch.
	 */
	public boolean doServiceForSg(List<DataAdapterBean> input, String nodeid) {
		if (input == null || input.size() <= 0) {
			if (log.isWarnEnabled()) {
				log.warn("无效的输入:" + input);
			}
			msg.append("\r\n无效的输入");
			return false;
		}
		DBProcessHelper helper = new DBProcessHelper();
		int size = input.size();
		for (int i = 0; i < size; i++) {
			DataAdapterBean bean = input.get(i);
			try {
				addBean(bean, helper, nodeid);
				msg.append("\r\n添加适配器:" + bean.getDataAdapterID());
			} catch (Throwable th) {
				if (log.isErrorEnabled()) {
					log.error("添加适配器失败:" + bean.getDataAdapterID(), th);
				}
				msg.append("\r\n添加适配器失败:" + bean.getDataAdapterID() + th);
			}
		}
		try {
			helper.submit();
			return true;
		} catch (DBException e) {
			msg.append("\r\n添加适配器失败" + e.getMessage());
			try {
				helper.rollback(null);
			} catch (DBException e1) {
				if (log.isErrorEnabled()) {
					log.error("\r\n添加适配器失败后，回滚失败", e1);
				}
				msg.append("\r\n添加适配器失败后，回滚失败");
			}
			return false;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
		}
	}
	
	/**
	 * Unlike the other addBean, the given nodeid is passed as a fourth argument to the existence
	 * check and is stored in both the insert and update parameters.
	 */
	private void addBean(DataAdapterBean bean,
			DBProcessHelper helper, String nodeid) throws DBException {
		if (bean == null) {
			if (log.isWarnEnabled()) {
				log.warn("无效的适配器");
			}
			msg.append("\r\n无效的适配器");
			return;
		}
		if (!DBProcessHelper.hasExistWithNodeid(
				"dataadapterid", bean.getDataAdapterID(),
				"dataadapter", nodeid)) { 
			String sql = "addAdapter01";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", bean.getDataAdapterID());
			params.put("location", bean.getLocation());
			params.put("type", bean.getAdapterType());
			params.put("data", bean.getAdapterTemplate());
			params.put("nodeid", nodeid);
			DBGhost ghost = new DBGhost(sql, params);
			helper.addBatch(ghost);
		} else { 
			String sql = "updateAdapter";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", bean.getDataAdapterID());
			params.put("location", bean.getLocation());
			params.put("data", bean.getAdapterTemplate());
			params.put("nodeid", nodeid);
			DBGhost ghost = new DBGhost(sql, params);
			helper.addBatch(ghost);
		}
	}

}
