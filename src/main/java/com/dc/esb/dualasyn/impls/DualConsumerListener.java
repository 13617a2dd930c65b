/*
 * Handles replies coming back from INContainer over the MOM client. It uses the reply's channelid
 * header to find the server connector mapped to that channel. It uses the MXSD_PROTOCOL_MODE
 * header, set by AsynDualFrameRunnable when the request went out, to choose the frame mode. For
 * mode 1 it builds a new context marked as a reply that carries the body and connector, and passes
 * it to the adaptor frame. It always returns null to the caller.
 */
package com.dc.esb.dualasyn.impls;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.dualasyn.interfaces.Dispatch;
import com.dc.esb.dualasyn.interfaces.exception.DispatchException;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DualConsumerListener implements Dispatch {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			DualConsumerListener.class);
	
	@Override
	public byte[] dispatch(byte[] body, Map header, String serviceName) throws DispatchException {
		if(log.isInfoEnabled()) {
			log.info("Received a reply msg from INContainer :"+new String(body));
		}
		
		String channelid = (String)header.get("channelid");
		IServerConnector conn = null;
		// A missing or blank channelid drops the reply with only an error log.
		if(channelid == null || channelid.trim().length() == 0){
			log.error("channelid is null!");
			return null;
		}else{
			IServiceDataObject data = null;
			String[] configs = ProtocolMappingManager.getInstance()
					.getConfigsOnChannel(channelid);
			
			// The config id is taken from the second element of the channel's config array;
			// without a mapping the connector stays null.
			String configid=null==configs?null:configs[1];
			conn = null == configid ? null : (IServerConnector) ProtocolConfigManager
					.getInstance().getRuntimeConnector(configid);
			int mode = 0;
			try {
				// A missing or non-numeric mode header fails the parse, and the reply is dropped.
				String pmode = (String) header.get("MXSD_PROTOCOL_MODE");
				mode = Integer.parseInt(pmode);
			} catch (Exception e) {
				log.error("Parse protocol mode failed", e);
				return null;
			}
			
			IBaseContext context = null;
			switch (mode) {
				// Only mode 1 is handled: the context is flagged as a reply and carries the body
				// as originalData, so the async runnable can send it back through the connector.
				case 1 : {
					context = AdaptorFactory.getAdaptorFrame().createContext();
					context.setLocalizedValue(
							"connector", conn);
					context.setLocalizedValue(
							"isReply", true);
					context.setDelocalizedValue(
							"flowname", channelid);
					context.setLocalizedValue(
							"originalData", body);
					AdaptorFactory.getAdaptorFrame().incomming(context, data, mode);
					break;
				}
				default: {
					log.error("Unrecgonized Protocol Mode: " + mode);
					return null;
				}
			}			
		}	
		return null;
	}

	/**
	 * Copies map entries into Properties, skipping null keys or values because a Properties object
	 * rejects nulls.
	 */
	private Properties getProperty(Map map) {
		Properties pro = new Properties();
		Set<Map.Entry<String, String>> set = map.entrySet();
		for(Map.Entry<String,String> entry :set) {
			String key = entry.getKey();
			String value = entry.getValue();
			if(key == null || value == null) {
				continue;
			}
			pro.put(key, value);
		}
		return pro;
	}
}
