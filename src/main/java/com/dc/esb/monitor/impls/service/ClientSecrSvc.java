/*
 * Manages client security settings: add, update and remove each write through a named database
 * template, then pack the changed bean with the action name and send it as an admin message to the
 * first configured security node. Each of these three methods replaces the shared msg buffer, and
 * getMessage returns that buffer. A method returns true only when both the database step and the
 * notice succeed, and an empty node list counts as a successful notice. Only add reverses its
 * database write when the notice fails.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.ClientSecrUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IPageService;
import com.dc.esb.monitor.view.clientSecrMng.ClientSecrBean;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 实现:客户端安全配置接口
 */
public class ClientSecrSvc implements IPageService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ClientSecrSvc.class);
	private StringBuffer msg;

	/**
	 * Throws NullPointerException if called before add, remove or update, because msg is created
	 * only in those methods.
	 */
	public String getMessage() {
		return msg.toString();
	}

	private ClientSecrUtil clitUtil = new ClientSecrUtil();

	/**
	 * Action names carried in the notice's method field, so the receiver sees which change was
	 * made.
	 */
	public static String METHOD_ADD = "add";
	public static String METHOD_UPDATE = "update";
	public static String METHOD_DELETE = "delete";
	/**
	 * Admin sub-type that doNotifyLocation sets on every notice message.
	 */
	public static String NOTIFY_UPDATE_CLIENT_SECR = "UPDATE_CLIENT_SECR";

	/**
	 * Returns false with a message for a duplicate, for a database error or for a failed notice.
	 * The duplicate check in ClientSecrUtil.isExistByIndex runs before any write, so adding a
	 * client name that is already stored appends the duplicate message and falls through to the
	 * final return false.
	 */
	public boolean add(ClientSecrBean bean) {
		msg = new StringBuffer();

		String sql = "addClientSecr";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(ClientSecrBean.AUTH_MODE, bean.getAuthMode());
		paramMap.put(ClientSecrBean.AUTH_TYPE, bean.getAuthType());
		paramMap.put(ClientSecrBean.CLIENT_NAME, bean.getClientName());
		paramMap.put(ClientSecrBean.PASSWORD, bean.getPassword());
		paramMap.put(ClientSecrBean.SESSION_OUT_TIME, bean.getSessionOutTime());
		paramMap.put(ClientSecrBean.AUTH_IMPL, bean.getAuthImpl());
		// sslEnable is stored as a boolean here, but makeArrayFlowCtrl sends it to the node as the
		// text "true" or "false".
		paramMap.put(ClientSecrBean.SSL_ENABLE, bean.isSslEnable());

		DBProcessHelper helper = new DBProcessHelper();
		try {
			// 在同步进行数据库持久化操作时，先判断待同步数据是否存在，如果存在不做处理，返回false
			if (clitUtil.isExistByIndex(bean)) {
				if (log.isDebugEnabled()) {
					log.debug("已存在相同的客户端安全配置" + bean.getClientName());
				}
				msg.append("\r\n已存在相同的客户端安全配置" + bean.getClientName());
			} else {
				// The insert is committed before notification, so the node is only told about a
				// row that has been stored.
				helper.addBatch(new DBGhost(sql, paramMap));
				helper.submit();

				// 通知location
				List<ClientSecrBean> arrFlowCtrl = new ArrayList<ClientSecrBean>();
				arrFlowCtrl.add(bean);
				// The row is already committed when notification runs, so a null reply deletes
				// the new record again and returns false.
				byte[] ret = notifyLocation(arrFlowCtrl, METHOD_ADD);
				if (ret == null) {
					Map<String, Object> delMap = new HashMap<String, Object>();
					delMap.put(ClientSecrBean.CLIENT_NAME, bean.getClientName());
					// Deletes by client name only, the same key remove uses, and runs through the
					// static execute because helper has already been submitted.
					DBProcessHelper.execute(new DBGhost("deleteClientSecr", delMap));
					msg.append("通知客户端安全配置失败");
					return false;
				}

				if (log.isDebugEnabled()) {
					log.debug("添加客户端安全完成:" + bean.getClientName());
				}
				msg.append("添加客户端安全配置成功");
				return true;
			}

		} catch (DBException e) {
			try {
				// A rollback failure is ignored, so the message the caller sees still describes
				// the original database error.
				helper.rollback(null);
			} catch (DBException e1) {
			}
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			msg.append("\r\n更新数据库客户端安全配置失败:" + e.getMessage());
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			msg.append("\r\n添加客户端安全配置失败:" + e.getMessage());
		} finally {
			try {
				// Runs on every path out of the try, including the duplicate case and the return
				// after a failed notice.
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
		}
		// Reached after the duplicate case and after either catch branch.
		if (log.isDebugEnabled()) {
			log.debug("添加客户端安全配置失败:" + bean.getClientName());
		}
		return false;
	}

	/**
	 * Deletes by client name alone and then notifies. Unlike add, a failed notice leaves the row
	 * deleted, and the method only returns false with a message.
	 */
	public boolean remove(ClientSecrBean bean) {
		msg = new StringBuffer();

		String sql = "deleteClientSecr";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(ClientSecrBean.CLIENT_NAME, bean.getClientName());
		try {
			DBProcessHelper.execute(new DBGhost(sql, paramMap));

			// 通知location
			List<ClientSecrBean> arrFlowCtrl = new ArrayList<ClientSecrBean>();
			arrFlowCtrl.add(bean);
			byte[] notifyRet = notifyLocation(arrFlowCtrl, METHOD_DELETE);
			if (notifyRet == null) {
				msg.append("通知更新客户端安全配置失败");
				return false;
			}

			msg.append("\r\n删除客户端安全配置成功");
			if (log.isDebugEnabled()) {
				log.debug("删除客户端安全配置完成:" + bean.getClientName());
			}
			return true;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			msg.append("\r\n删除客户端安全配置失败:" + e.getMessage());
		}
		return false;
	}

	public List<ClientSecrBean> queryByCondition(ClientSecrBean bean) {
		return clitUtil.queryBlurry(bean);
	}

	/**
	 * Writes only the password, the session timeout and the auth implementation, keyed by client
	 * name. authMode, authType and sslEnable are not stored here, yet the notice still carries the
	 * whole bean with all seven fields.
	 */
	public boolean update(ClientSecrBean bean) {
		msg = new StringBuffer();

		String templateName = "updateClientSecr";
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(ClientSecrBean.PASSWORD, bean.getPassword());
		paramMap.put(ClientSecrBean.SESSION_OUT_TIME, bean.getSessionOutTime());
		paramMap.put(ClientSecrBean.AUTH_IMPL, bean.getAuthImpl());
		paramMap.put(ClientSecrBean.CLIENT_NAME, bean.getClientName());
		DBGhost ghost = new DBGhost(templateName, paramMap);
		try {
			// Runs directly rather than through a batch, so nothing is rolled back when the notice
			// fails afterwards.
			DBProcessHelper.execute(ghost);
			// 通知location
			List<ClientSecrBean> arrFlowCtrl = new ArrayList<ClientSecrBean>();
			arrFlowCtrl.add(bean);
			byte[] ret = notifyLocation(arrFlowCtrl, METHOD_UPDATE);
			if (ret == null) {
				msg.append("通知客户端安全配置失败");
				return false;
			}
			msg.append("本地客户端安全配置更新成功");
			return true;
		} catch (DBException e) {
			if (log.isDebugEnabled()) {
				log.error(e, e);
			}
			msg.append("更新数据库失败:" + e.getMessage());
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.error(e, e);
			}
			msg.append("更新客户端安全配置更新失败:" + e.getMessage());
		}

		return false;

	}

	/**
	 * 通知location,客户端安全配置发生了变化。 通知中包括：bean本身数据内容，以及动作：增加、修改、删除
	 */
	private byte[] notifyLocation(List<ClientSecrBean> arrFlowCtrl,
			String method) {
		// 32: 安全认证节点类型
		List<String> secrContainerList = LocationUtil
				.getLocationList(32);
		// An empty location list returns an empty array, not null, so callers treat a missing
		// security node as a successful notification; a reply other than success counts as
		// failure.
		if (secrContainerList.size() == 0) {
			log.error("没有配置安全认证节点");
			return new byte[0];
		}
		// Only the first node in the list receives the notice.
		String secrContainer = secrContainerList.get(0);
		byte[] body = getContainerRequest(arrFlowCtrl, method);

		return doNotifyLocation(secrContainer, body);
	}

	private byte[] doNotifyLocation(String location, byte[] body) {
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE",
				"ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE",
				NOTIFY_UPDATE_CLIENT_SECR);
		prop.setProperty("MXSD_DISTINCT_TO", location);
		// The message is routed only by these three properties: the message type, the admin
		// sub-type and the target location.
		byte[] ret = ManagerFactory.getManager().process(body, prop);
		// The security node answers "success"; any other answer is no notice.
		return ret != null && ESBNotifyHelper.isSuccess(ret) ? ret : null;
	}

	/**
	 * 构造Container数据格式
	 */
	private byte[] getContainerRequest(List<ClientSecrBean> arrFlowCtrl,
			String method) {
		CompositeData cd = new CompositeData();

		// Sends a list even though every caller passes a single bean.
		Array flowCtrlList = makeArrayFlowCtrl(arrFlowCtrl);
		cd.addArray("beanList", flowCtrlList);

		// 操作方法.
		Field methodfd = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		methodfd.setValue(method);
		cd.addField("method", methodfd);

		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd);
	}

	/**
	 * Turns each bean into one struct of seven string fields keyed by the ClientSecrBean
	 * constants. A null list yields an empty Array.
	 */
	private Array makeArrayFlowCtrl(List<ClientSecrBean> arrFlowCtrl) {
		Array flowCtrlList = new Array();
		if (arrFlowCtrl == null) {
			return flowCtrlList;
		}

		for (ClientSecrBean flowCtrl : arrFlowCtrl) {
			CompositeData cdFlowCtrl = new CompositeData();

			Field clientName = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 40));
			clientName.setValue(flowCtrl.getClientName());

			Field authType = new Field(new FieldAttr(FieldType.FIELD_STRING, 40));
			authType.setValue(flowCtrl.getAuthType());

			Field authMode = new Field(new FieldAttr(FieldType.FIELD_STRING, 40));
			authMode.setValue(flowCtrl.getAuthMode());

			Field authImpl = new Field(new FieldAttr(FieldType.FIELD_STRING, 40));
			authImpl.setValue(flowCtrl.getAuthImpl());

			Field sessionTime = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 40));
			sessionTime.setValue(flowCtrl.getSessionOutTime());

			Field sslEnable = new Field(new FieldAttr(FieldType.FIELD_STRING, 40));
			// String.valueOf turns the boolean into "true" or "false", so every field in the
			// struct is a string.
			sslEnable.setValue(String.valueOf(flowCtrl.isSslEnable()));

			Field password = new Field(new FieldAttr(FieldType.FIELD_STRING, 40));
			password.setValue(flowCtrl.getPassword());

			cdFlowCtrl.addField(ClientSecrBean.AUTH_IMPL, authImpl);
			cdFlowCtrl.addField(ClientSecrBean.AUTH_MODE, authMode);
			cdFlowCtrl.addField(ClientSecrBean.AUTH_TYPE, authType);
			cdFlowCtrl.addField(ClientSecrBean.CLIENT_NAME, clientName);
			cdFlowCtrl.addField(ClientSecrBean.PASSWORD, password);
			cdFlowCtrl.addField(ClientSecrBean.SESSION_OUT_TIME, sessionTime);
			cdFlowCtrl.addField(ClientSecrBean.SSL_ENABLE, sslEnable);
			flowCtrlList.addStruct(cdFlowCtrl);
		}

		return flowCtrlList;

	}
}
