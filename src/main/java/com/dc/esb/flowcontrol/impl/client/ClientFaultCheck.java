/*
 * Singleton IClientDispatch that allows or denies by fault state instead of issuing tokens. Its
 * constructor sends a FaultServiceInitRequest once and only logs a failure. getTokenID denies with
 * null when the request's "name" is listed in ESBFaultProvInfos, and otherwise returns "allow".
 */
package com.dc.esb.flowcontrol.impl.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.ESBFaultProvInfos;
import com.dc.esb.flowcontrol.impl.invoker.FaultServiceInitRequest;
import com.dc.esb.flowcontrol.interfaces.IClientDispatch;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.Properties;

public class ClientFaultCheck implements IClientDispatch {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			ClientFaultCheck.class);
	private static Object object = new Object();
	private static IClientDispatch dispatch = null;

	private ClientFaultCheck() {
		FaultServiceInitRequest request = new FaultServiceInitRequest();
		try {
			request.invoke(null, null);
		} catch (AdminServiceException e) {
			log.error(e);
			e.printStackTrace();
		}
	}

	public static IClientDispatch getInstance() {
		// Double-checked creation under the static lock, so the init request is sent once.
		if (dispatch == null) {
			synchronized (object) {
				if (dispatch == null) {
					dispatch = new ClientFaultCheck();
				}
			}
		}
		return dispatch;
	}

	@Override
	public String getTokenID(Properties properties) {
		String name = properties.getProperty("name");
		if (ESBFaultProvInfos.containsKey(name)) {
			return null;
		}
		return "allow";
	}

	@Override
	public Properties getTokenProps(Properties reqProp) {
		return null;
	}

	@Override
	public boolean restoreTokenID(Properties reqProp) {
		return false;
	}

}
