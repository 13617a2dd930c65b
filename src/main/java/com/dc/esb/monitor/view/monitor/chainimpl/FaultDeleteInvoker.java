/*
 * Chain step that runs no SQL itself. When executestate is success, it writes delete parameters
 * into the shared map: operation delete, table ESB2_FAULT_PROV, and conditions FaultType 2,
 * FaultFlag 1 and ServiceId taken from the ServiceSystem entry. These are the keys DBInterceptor
 * reads, and the map then goes to the next invoker.
 */
package com.dc.esb.monitor.view.monitor.chainimpl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.chain.Interceptor;
import com.dc.esb.monitor.view.monitor.chain.Invoker;

import java.util.HashMap;
import java.util.Map;

public class FaultDeleteInvoker implements Interceptor {

	static MyLog log = MyLogHelper.getFactory().getLog(
			FaultDeleteInvoker.class);

	private Invoker next;

	public Invoker getNext() {
		return next;
	}

	public void setNext(Invoker next) {
		this.next = next;
	}

	public Object invoke(Object data) {
		Map map = (Map) data;
		String result;
		// The map must hold executestate, since equals is called on it directly.
		if (map.get("executestate").equals("success")) {
			result = invokeRequest(map);
			if (result.equals("success")) {
			} else {
				map.put("executestate", "failure");
				String errorMessage = (String) map.get("errormessage");
				if (errorMessage == null) {
					map.put("errormessage", result);
				} else {
					map.put("errormessage", errorMessage + "\n" + result);
				}
			}
			if (next != null) {
				map = (Map) next.invoke(data);
			}
			result = invokeResponse(map);
		} else {
			if (next != null) {
				map = (Map) next.invoke(data);
			}
		}
		return map;
	}

	/**
	 * Always returns success, so this step never marks the map as failed. Placed ahead of
	 * DBInterceptor, these conditions produce delete from ESB2_FAULT_PROV where each of the three
	 * columns equals its value, joined by and.
	 */
	private String invokeRequest(Map map) {
		String result = "success";
		map.put("db_operationtype", "delete");
		map.put("db_tablename", "ESB2_FAULT_PROV");
		String serviceSystem = (String) map.get("ServiceSystem");
		Map<String, String> sqlConditions = new HashMap<String, String>();
		sqlConditions.put("FaultType", "2");
		sqlConditions.put("ServiceId", serviceSystem);
		sqlConditions.put("FaultFlag", "1");
		map.put("db_sqlconditions", sqlConditions);
		return result;
	}

	private String invokeResponse(Map map) {
		return "success";
	}

}
