/*
 * Sends user-defined configuration add and delete commands as admin messages to a container
 * location through ManagerFactory's manager. Both public methods go through send, which puts the
 * config id and the operation into the header and sends the content as a UTF-8 body. send turns a
 * null reply or an ERROR reply into a UserDefineConfigException.
 */
package com.dc.esb.monitor.impls.userdefine.config;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.util.Properties;

public class UserDefineConfigClient {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			UserDefineConfigClient.class);

	private static UserDefineConfigClient client;

	private UserDefineConfigClient() {
	}

	/**
	 * Synchronized, so concurrent first calls create only one client.
	 */
	public static synchronized UserDefineConfigClient getInstance() {
		if (client == null)
			client = new UserDefineConfigClient();
		return client;
	}

	private void send(String location, String operation, String id,
			String content) throws UserDefineConfigException {

		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_DISTINCT_TO", location);
		// Add and delete use the same sub-type; MXSD_USER_DEFINE_OPERATION carries "add" or
		// "delete".
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_USER_DEFINE_CONFIG");
		prop.setProperty("MXSD_USER_DEFINE_ID", id);
		prop.setProperty("MXSD_USER_DEFINE_OPERATION", operation);
		byte[] result = null;
		try {
			byte[] body = content.getBytes("utf-8");
			result = ManagerFactory.getManager().process(body, prop);
		} catch (Exception e) {
			log.error("发送用户自定义配置失败", e);
			new UserDefineConfigException("", e);
		}
		// A null reply, which is also what is left when the process call threw, raises an
		// exception because success cannot be judged.
		if (result == null) {
			throw new UserDefineConfigException("容器返回null，无法判定发送用户自定义配置是否成功");
		}
		CompositeData retData = null;
		try {
			retData = new NewConvertUtil().unpack(result);
		} catch (Exception th) {
			log.error("解析返回报文异常", th);
		}
		ResultData rd = new ResultData(retData);
		// The result type is compared ignoring case, so "error" and "ERROR" both raise an
		// exception carrying the container's message.
		if (rd.getResultType().equalsIgnoreCase("ERROR")) {
			throw new UserDefineConfigException(rd.getResultMsg());
		}
	}

	public void registerConfig(String location, String id, String content)
			throws UserDefineConfigException {
		send(location, "add", id, content);
	}

	public void deleteConfig(String location, String id)
			throws UserDefineConfigException {
		// Deletion sends an empty body; only the id and the operation are used.
		send(location, "delete", id, "");
	}
}
