/*
 * Routes service-priority admin requests by the suffix of the MXSD_ACTION_TYPE_FIELD header.
 * Queries are answered locally from the priority beans for the location given in the body. Add and
 * delete requests are forwarded unchanged to the current loop's nodes through the cluster
 * notifier, with a 20-second limit. Missing or unrecognised action types are logged and get null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ServicePriorityBean;
import com.dc.esb.monitor.impls.util.PriorityBeanUtil;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PriorityManageInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			PriorityManageInvoker.class);

	public static final String ACTION_TYPE_FIELD = "MXSD_ACTION_TYPE_FIELD";

	public static final String ACTION_ADD = "ADD";

	public static final String ACTION_DELETE = "DELETE";

	public static final String ACTION_QUERY = "QUERY";

	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {


		if (headers.getProperty(ACTION_TYPE_FIELD) != null) {
			String type = headers.getProperty(ACTION_TYPE_FIELD);
			// This is a suffix match, so a prefixed type such as "SERVICE_ADD" counts as ADD; the
			// DELETESERVICE and ADDSERVICE variants reach the same delete and add handlers.
			if (type.endsWith(ACTION_ADD)) {
				return _add(body, headers);
			} else if (type.endsWith(ACTION_DELETE)) {
				return _delete(body, headers);
			} else if (type.endsWith(ACTION_QUERY)) {
				return _query(body, headers);
			}
			else if(type.endsWith("DELETESERVICE")){
				return _delete(body, headers);
			}
			else if(type.endsWith("ADDSERVICE")){
				return _add(body, headers);
			}
		}

		if (log.isWarnEnabled()) {
			log.warn("无法处理的请求[服务优先级]:" + headers);
		}
		return null;

	}

	/**
	 * 查询指定地址的服务优先级信息
	 */
	private byte[] _query(byte[] body, Properties headers) {
		List<ServicePriorityBean> beans = new ArrayList<ServicePriorityBean>();
		try {
			// The body is the location as UTF-8 text; if decoding fails, an empty list is packed
			// instead.
			beans = PriorityBeanUtil.getAllByLoc(new String(body, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return PriorityBeanUtil.pack(beans);

	}

	private byte[] _delete(byte[] body, Properties headers) {
		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		return cn.send(ESBNodeHelper.getCurrentLoopNameList(), body, headers, 1000 * 20);

	}

	private byte[] _add(byte[] body, Properties headers) {
		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		return cn.send(ESBNodeHelper.getCurrentLoopNameList(), body, headers, 1000 * 20);
	}
}
