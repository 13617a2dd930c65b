/*
 * Turns one incoming message into a context and starts asynchronous processing of it; the reply is
 * never returned from here. The header map becomes a context, and its "immuneServiceid" value
 * selects a client connector through the protocol mapping. A connector mapped on "flowname" then
 * replaces that one when such a mapping exists. For protocol modes 0 to 2, the raw body, the mode
 * and the connector are stored in the context before it goes to the adaptor frame.
 */
package com.dc.esb.dualasyn.impls;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.ContextPropertiesConverter;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.dualasyn.interfaces.Dispatch;
import com.dc.esb.dualasyn.interfaces.exception.DispatchException;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DualProviderListener implements Dispatch {

	private static MyLog log = MyLogHelper.getFactory().getLog(DualProviderListener.class);

	@Override
	public byte[] dispatch(byte[] body, Map header, String serviceName) throws DispatchException {
		IBaseContext context = null;

		/* 1. 封装一个上下文*/
		context = ContextPropertiesConverter.properties2Context(header);

		if (log.isInfoEnabled()) {
			log.info("Received a request msg from OUTContainer :" + new String(body));
			log.info("context following:" + context);
		}

		// A blank or missing service id is only logged, and the method falls through to return
		// null without dispatching.
		String serviceid = context.getDelocalizedValue("immuneServiceid");
		IClientConnector conn = null;
		IServiceDataObject data = null;
		if (serviceid == null || serviceid.trim().length() == 0) {
			log.error("serviceid is null!");
		} else {
			// Only the first config id mapped on the service is used to look up the runtime
			// connector.
			String[] configs = serviceid == null ? null : ProtocolMappingManager.getInstance().getConfigOnService(
					serviceid);
			conn = (IClientConnector) (configs == null ? null : ProtocolConfigManager.getInstance().getRuntimeConnector(
					configs[0]));
			// With no connector for the service, nothing is dispatched; the caller always gets
			// null, whichever path is taken.
			if (conn == null) {
				String message = "No proper Client Connector mapping on " + serviceid;
				log.error(message);
				return null;
			}

			/* 0. Core preparation */
			int mode = 0;
			String flowname = context.getDelocalizedValue("flowname");
			try {
				// When the flowname has its own mapping, its connector replaces the one found by
				// service id. If that lookup gives null, the mode falls back to 0.
				String[] configs1 = ProtocolMappingManager.getInstance().getConfigOnService(flowname);
				if (configs1 != null) {
					conn = (IClientConnector) ProtocolConfigManager.getInstance().getRuntimeConnector(configs1[0]);
				}
				mode = conn == null ? 0 : conn.getProtocolMode();
			} catch (Exception e) {
				log.error("Parse protocol mode failed", e);
				return null;
			}

			switch (mode) {
			// Modes 0, 1 and 2 share one path, and the stored mode lets the adaptor frame tell
			// them apart. The data object passed on is the null declared above, so the payload
			// travels only inside the context.
			case 0:
			case 1:
			case 2:
				/* 2. saving raw data*/
				ContextDataHelper.injectOriginalData(context, body);
				/* 3. saving mode*/
				context.setLocalizedValue("mode", mode);
				/* 4. saving connector*/
				context.setLocalizedValue("connector", conn);
				/* 5.invoking*/
				AdaptorFactory.getAdaptorFrame().incomming(context, data, mode);
				break;
			// Any other mode is logged and the message is dropped.
			default:
				log.error("Unrecgonized Protocol Mode: " + mode);
				break;
			}
		}
		return null;
	}

	/**
	 * Copies a header map into Properties and skips entries whose key or value is null, because
	 * Properties, being a Hashtable, rejects null keys and values.
	 */
	private Properties getProperty(Map map) {
		Properties pro = new Properties();
		Set<Map.Entry<String, String>> set = map.entrySet();
		for (Map.Entry<String, String> entry : set) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key != null && value != null) {
				pro.put(key, value);
			}
		}
		return pro;
	}
}
