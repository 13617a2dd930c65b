/*
 * Checks a dispatched message's header for a business flow name and copies its MSID into a
 * Properties object.
 */
package com.dc.esb.dualasyn.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.interfaces.Dispatch;
import com.dc.esb.dualasyn.interfaces.exception.DispatchException;

import java.util.Map;
import java.util.Properties;

public class DefaultDispatchImpl implements Dispatch {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			DefaultDispatchImpl.class);

	@Override
	public byte[] dispatch(byte[] body, Map header, String serviceName) throws DispatchException {
		byte[] response = null;
		Object bussiness_value = header.get("flowname");
		Object ms_id = header.get("MSID");
		Properties properties = new Properties();
		// MSID is optional and copied only when present; a non-String value fails the cast.
		if(ms_id != null){
			properties.setProperty("MSID", (String)ms_id);
		}
		// A missing or empty flowname throws DispatchException before any lookup is logged.
		if(bussiness_value == null || bussiness_value.equals("")) {
			throw new DispatchException("no bussiness service name in message properties...");
		}
		String bussiness_name = (String) bussiness_value;
		if (log.isInfoEnabled()) {
			log.info("begin to find bussiness service with name ["
					+ bussiness_name + "]");
		}
		
		return response;
	}

}
