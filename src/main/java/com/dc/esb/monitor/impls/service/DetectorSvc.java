/*
 * Probes ESB locations by sending an admin DETECT_LOC message through the management component and
 * checking whether the reply echoes the location name. detect probes one given location,
 * optionally with a command; detectDefault probes the current in, out and kernel locations from
 * GlobalParam, in that order. Each probe call resets msg, which collects round-trip times and
 * error text for getMessage.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

public class DetectorSvc {

	private static final MyLog log = MyLogHelper.getFactory().getLog(DetectorSvc.class);
	private StringBuffer msg;

	/**
	 * Returns true only when no command is given and the reply equals the location; when a command
	 * is given, the elapsed time is still recorded but the result is false.
	 */
	public boolean detect(String location, String cmd) {
		this.msg = new StringBuffer();

		if (location != null && !"".equals(location)) {
			IManageComponent manager = ManagerFactory.getManager();
			Properties prop = new Properties();
			prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			prop.setProperty("MXSD_ADMIN_SUB_TYPE", "DETECT_LOC");
			prop.setProperty("MXSD_DISTINCT_TO", location);
			if (cmd != null) {
				prop.setProperty("MXSD_DETECT_CMD", cmd);
			}

			try {
				Date start = new Date();
				long d1 = start.getTime();
				// The payload is the location string encoded as UTF-8, and the timing covers only
				// this call.
				byte[] ret = manager.process(location.getBytes("utf-8"), prop);
				Date end = new Date();
				long d2 = end.getTime();
				// A call that took 12 ms, for example, appends "耗时:12 (ms)".
				this.msg.append("耗时:" + (d2 - d1) + " (ms)");

				if (ret != null) {
					if (cmd == null && new String(ret, "utf-8").equals(location)) {
						if (log.isInfoEnabled()) {
							log.info("节点探测:" + location + " ->" + (d2 - d1) + "(ms");
						}
						return true;
					}
				} else {
					if (log.isInfoEnabled()) {
						log.info("节点探测:" + location + " ->无响应");
					}
				}
			} catch (UnsupportedEncodingException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				return false;
			}
			return false;
		} else {
			this.msg.append("location无效");
			return false;
		}
	}

	public boolean detectDefault() {
		// The locations are probed in this order; msg receives one timing entry per location
		// reached.
		String[] locs = { GlobalParam.getInstance().getCurInLoc(), GlobalParam.getInstance().getCurOutLoc(),
				GlobalParam.getInstance().getCurKernelLoc() };

		this.msg = new StringBuffer();

		for (String location : locs) {
			if (location != null && !"".equals(location)) {
				IManageComponent manager = ManagerFactory.getManager();
				Properties prop = new Properties();
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "DETECT_LOC");
				prop.setProperty("MXSD_DISTINCT_TO", location);

				try {
					Date start = new Date();
					long d1 = start.getTime();
					byte[] ret = manager.process(location.getBytes("utf-8"), prop);
					Date end = new Date();
					long d2 = end.getTime();
					this.msg.append("耗时:" + (d2 - d1) + " (ms)");

					// Each location is probed in turn; the first one that fails returns false at once.
					// An empty entry fails immediately, even if a later one is valid.
					if (ret == null || !new String(ret, "utf-8").equals(location)) {
						return false;
					}
				} catch (UnsupportedEncodingException e) {
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
					return false;
				}

			} else {
				this.msg.append("location无效");
				return false;
			}
		}

		return true;
	}

	/**
	 * msg exists only after detect or detectDefault has run, so call one of them first.
	 */
	public String getMessage() {
		return this.msg.toString();
	}
}
