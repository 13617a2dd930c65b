/*
 * Maintains the exception-handling configuration in ExceptionConfig. With a body,
 * ExceptionRecordHolder unpacks it into exception beans, which are added or removed according to
 * MXSD_PROC_TYPE. With no body, the invoker asks the system admin service for the configuration
 * using this client's location and adds every bean returned.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.exception.management.ExceptionConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.IExceptionBean;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;

import java.util.List;
import java.util.Properties;

public class ExceptionMaintainInvoker extends AbstractAutoRunInvoker {
	private final static MyLog log = MyLogHelper.getFactory().getLog(
		ExceptionMaintainInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers) {
		// A null body marks a pull request; a non-null body carries pushed changes.
		if (body != null) {
			byte[] retData = body;
			try {
				ExceptionRecordHolder holder = ExceptionRecordHolder
					.getInstance();
				List<IExceptionBean> list = holder.unpack(retData);
				String type = headers.getProperty("MXSD_PROC_TYPE");
				// ADD and DEL are matched ignoring case; any other type still unpacks the body and
				// returns "success" without changing anything.
				if ("ADD".equalsIgnoreCase(type)) {
					if (log.isInfoEnabled()) log.info("共添加异常处理配置:"
						+ list.size());
					ExceptionConfig.getInstance().addAllProcesses(list);
				} else if ("DEL".equalsIgnoreCase(type)) {
					for (IExceptionBean ebean : list) {
						ExceptionConfig.getInstance().removeProcess(ebean);
						if (log.isInfoEnabled())
							log.info("删除异常处理配置:" + ebean);
					}
				}

				return "success".getBytes("utf8");
			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error(e, e);
				// Failures while unpacking or applying return null rather than an error text.
				return null;
			}
		} else {
			// The headers mark an admin message of sub-type EXCEPTION_CONFIG for adminSrv; the
			// body sent is the UTF-8 location, and the wait uses ESBConfig's sleep time.
			if (headers == null) {
				headers = new Properties();
			}
			headers
				.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			headers.setProperty("MXSD_ADMIN_SUB_TYPE",
				"EXCEPTION_CONFIG");
			headers.setProperty("MXSD_DISTINCT_TO", "adminSrv");
			headers.setProperty("MXSD_ADMIN_REQ", "true");
			ConsumerClient client = ConsumerClient.getInstance();
			try {
				String location = ClientConfig.getInstance().getLocation();
				byte[] retData = client.send(ESBConfig.getConfig().getProperty(
					"cluster.identify"), "SystemAdminService", location
					.getBytes("utf-8"), ESBConfig.getConfig().getSleepTime(),
					headers);

				ExceptionRecordHolder holder = ExceptionRecordHolder
					.getInstance();
				List<IExceptionBean> list = holder.unpack(retData);
				if (log.isInfoEnabled()) log.info("共添加异常处理配置:" + list.size());
				ExceptionConfig.getInstance().addAllProcesses(list);
			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
		}
		// The pull path returns null whether or not loading succeeded.
		return null;
	}

	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		if (isDispart(headers))
			;
		return null;
	}

	/**
	 * True only when MXSD_DISPART equals "true" in any case and MXSD_MAX_LEN is present.
	 */
	private boolean isDispart(Properties headers) {
		if (headers.getProperty("MXSD_DISPART") != null
			&& "true".equalsIgnoreCase(headers.getProperty("MXSD_DISPART"))
			&& headers.getProperty("MXSD_MAX_LEN") != null)
			return true;
		return false;
	}
}
