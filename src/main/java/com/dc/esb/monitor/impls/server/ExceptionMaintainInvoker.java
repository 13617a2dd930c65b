/*
 * Handles exception-handling configuration in one of two ways, chosen by headers. With
 * MXSD_ADMIN_REQ set to true, it answers locally with the configs packed by ExceptionMaintainSvc.
 * Otherwise, unless the split check matches and null is returned at once, it broadcasts the body
 * to the current loops and returns the reply only when isSuccess accepts it. Every exception,
 * including one from null headers, is logged and gives null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class ExceptionMaintainInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ExceptionMaintainInvoker.class);
	/**
	 * Read once at construction. A zero is replaced by 20000 on the first invoke and stays
	 * replaced.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		if (this.TIME == 0) {
			this.TIME = 20000;
		}

		try {
			// The request check runs first, so headers carrying both flags are answered locally.
			if (this.isRequest(headers)) {
				ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
				body = svc.pack(svc.getExceptionConfigs());
				return body;
			} else {
				if (this.isDispart(headers)) {
					return null;
				}

				byte[] resp = ClusterNotifyClient.instance().send(ESBNodeHelper.getCurrentLoopNameList(), body, headers,
						this.TIME);
				boolean success = ESBNotifyHelper.isSuccess(resp);
				if (!success) {
					log.error("下发异常处理配置失败：" + new String(resp, "utf-8"));
					return null;
				} else {
					return resp;
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			return null;
		}
	}

	private boolean isRequest(Properties headers) {
		// The comparison ignores case, so "TRUE" also counts as a request.
		return headers.getProperty("MXSD_ADMIN_REQ") != null
				&& "true".equalsIgnoreCase(headers.getProperty("MXSD_ADMIN_REQ"));
	}

	private boolean isDispart(Properties headers) {
		// MXSD_MAX_LEN only has to be present; its value is not read.
		return headers.getProperty("MXSD_DISPART") != null && "true".equalsIgnoreCase(headers.getProperty("MXSD_DISPART"))
				&& headers.getProperty("MXSD_MAX_LEN") != null;

	}
}
