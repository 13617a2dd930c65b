/*
 * Builds the JMS listening connector: it parses urn-conf.xml, found through the thread's context
 * class loader, takes the AdapterConfig product stored under "urn:obj:connector" and hands it to a
 * new FrameworkESBConnector.
 */
package com.renribex.framework.adapter;

import com.dc.eai.component.Loader;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.load.support.LoadHelper;
import com.dc.xml.loading.LoadResult;

import java.util.HashMap;

public class ESBJmsConnectorLoader implements Loader {

	@Override
	public Object load() {
		// 从classpath中的urn-conf.xml加载连接器配置
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		LoadResult result = LoadHelper.load(cl.getResource("urn-conf.xml"),cl);
		HashMap h = result.products;
		AdapterConfig _to = (AdapterConfig)h.get("urn:obj:connector");
		FrameworkESBConnector connector = new FrameworkESBConnector();
		// setConfig reads sleepTime, recServiceName and securitySwitch from this config, so it has
		// to run before the connector does.
		connector.setConfig(_to);
		return connector;
	}
	

}
