/*
 * Returns the real-time alarms held by RtaAlarmMng as a UTF-8 JSON array produced by Gson. When
 * there are no alarms or encoding fails it returns an empty byte array, so callers must treat zero
 * length as no alarms.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.rta.AlarmBean;
import com.dc.esb.monitor.rta.RtaAlarmMng;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

public class LoadRtaAlarmsInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadRtaAlarmsInvoker.class);
	/**
	 * One manager and one Gson instance are created per invoker object and reused across calls.
	 */
	RtaAlarmMng rtaAlarmMng = new RtaAlarmMng();
	Gson gson = new Gson();

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		List<AlarmBean> queryAlarms = rtaAlarmMng.queryAlarms();
		if (queryAlarms == null || queryAlarms.isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug("Alarms is not found in db!");
			}
			return new byte[0];
		}
		try {
			return gson.toJson(queryAlarms).toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error("AlarmsBean to json error!");
			}
			return new byte[0];
		}

	}
}
