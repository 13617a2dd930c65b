package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.Map;

/**
 * Static access to the router's service route map for callers that do not handle the
 * configuration errors of RouterManager; null when the router tables cannot be read.
 */
public class RouterProxy {

	private static final MyLog log = MyLogHelper.getFactory().getLog(RouterProxy.class);

	public static Map getServices() {
		try {
			// If the first load failed, each call tries again, because getInstance keeps no
			// instance after an error.
			return RouterManager.getInstance().getServices();
		} catch (Exception e) {
			log.error("Get services in router error ", e);
			return null;
		}
	}
}
