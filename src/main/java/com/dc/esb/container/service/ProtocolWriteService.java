/*
 * Sends the reply through a server connector chosen by the context's mode value. The synchronous
 * and pseudo-asynchronous modes use the connector already in the context. Asynchronous mode looks
 * a connector up from the channel configuration and stores it in the context before sending. The
 * target name used for the lookup and in logs is the channel id on an ESB_IN_NODE and the service
 * id on any other node type.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolMode;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;

/**
 * 发送数据的服务
 */
public class ProtocolWriteService implements IBaseService {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(ProtocolWriteService.class);
	
	private boolean started = false;
	
	/**
	 * Captured once, when the instance is created, and not re-read on each call.
	 */
	private int nodeType = ESBConfig.getConfig().getNodeType();

	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		int mode = 0;
		Object modObj = context.getLocalizedValue("mode");
		String to = null;
		switch(nodeType){
		case ContainerConstants.ESB_IN_NODE:
			to = context.getDelocalizedValue("immuneChannelid");
			break;
		default:
			to = context.getDelocalizedValue("immuneServiceid");
			break;
		}
		
		if(modObj != null){
			// mode must be stored as an Integer. A missing value leaves 0, and any value that
			// matches no ProtocolMode case sends nothing.
			mode = (Integer) modObj;
		}
		
		switch(mode){
		case ProtocolMode.SYNCHRONOUS:
		case ProtocolMode.PSEUDO_ASYNCHRONOUS:
			IServerConnector conn = (IServerConnector) context.getLocalizedValue("connector");
			if ( conn == null ){
				log.error("Can not find any server connector for " + to + ", invocation failed!");
				return data;
			}
			try {
				conn.send(context);
			} catch (Exception e) {
				// Any exception from send is only logged, so the caller cannot tell from the
				// return value whether the reply went out.
				log.error("Error found when sending data to consumer", e);
				
			}
			break;
			
		case ProtocolMode.ASYNCHRONOUS:
			boolean noReturn = false;
			String str = context.getDelocalizedValue("noReturn");
			// Only the exact string true sets noReturn, and in that case nothing is sent.
			if("true".equals(str)){
				noReturn = true;
			}
			if(noReturn){
				if(log.isDebugEnabled()){
					log.debug("Frame has found NoReturn tag, and quit current thread without return!");
				}
				
				break;
			}
			ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();
			String[] configs = manager.getConfigsOnChannel(to);
			// The config id is the second entry of the channel's config array; a null array leaves
			// configid null, which then yields no connector.
			String configid = (configs == null)?null:configs[1];
			IServerConnector conn2 = (configid == null)?null:
				(IServerConnector)manager.getRuntimeConnector(configid);
			if ( conn2 == null ){
				log.error("Can not find any server connector for " + to);
				break;
			}
			
			try {
				// The looked-up connector is written into the context under connector before send,
				// the same key the synchronous branch reads from.
				context.setLocalizedValue("connector", conn2);
				conn2.send(context);
			} catch (IOException e) {
				// Only IOException is caught in this branch; other exceptions from send propagate,
				// whereas the synchronous branch catches every Exception.
				log.error("Error found when sending data to consumer", e);
			}
			break;
		}
		return data;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() throws ServiceMaintainException {
		started = true;
	}

	@Override
	public void stop() throws ServiceMaintainException {
		started = false;
	}

}
