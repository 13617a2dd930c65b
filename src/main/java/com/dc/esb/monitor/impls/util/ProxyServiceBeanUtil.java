package com.dc.esb.monitor.impls.util;

import com.dc.esb.monitor.impls.beans.ProxyServiceBean;
import com.dc.esb.monitor.impls.service.ProxyServiceSvc;
import com.dc.esb.monitor.view.serviceMng.proxySvcMng.ProxyConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a proxy service from the console database (its proxy configuration, as ProxyServiceSvc
 * reads it): the engine configuration is its content, the node configuration its flow (xpdl) and
 * the sub-services, comma separated, its services. Null when no proxy configuration is stored.
 */
public class ProxyServiceBeanUtil {

	public ProxyServiceBean getBeanByID(String svcID) {
		ProxyConfig conf = new ProxyServiceSvc().getProxyConfig(svcID);
		if (conf == null || conf.getServiceId() == null) {
			return null;
		}
		List<String> services = new ArrayList<String>();
		// An empty or blank list gives no services rather than one empty id.
		if (conf.getInstallerType() != null && conf.getInstallerType().trim().length() > 0) {
			// Items are not trimmed: "a, b" gives "a" and " b". Empty items between commas stay;
			// split drops trailing ones.
			services.addAll(Arrays.asList(conf.getInstallerType().split(",")));
		}
		return new ProxyServiceBean(svcID, conf.getEngineConfig(), services, conf.getNodeConfig());
	}
}
