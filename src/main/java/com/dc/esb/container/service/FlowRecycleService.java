/*
 * Hands a flow-control token back after a request when token control is open. It reads "tokenID",
 * the value FlowControlService stores, and passes it to ClientDispatch.restoreTokenID. Failures
 * are only logged: the context gets no error, and data is returned unchanged.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.client.ClientDispatch;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;

import java.util.Properties;

public class FlowRecycleService implements IBaseService{
	
	/**
	 * Defaults to false until start is called.
	 */
	private boolean started = false;
	private static final MyLog log = MyLogHelper.getFactory().getLog(FlowRecycleService.class);
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		if(ContainerConfig.getInstance().isTokenOpen()){
			String token = context.getDelocalizedValue("tokenID");
			
			if(log.isDebugEnabled()) {
				log.debug("token id:" + token);
				log.debug("context:" + context.toString());
			}
			
			// A null or empty id means no token was obtained, so nothing is returned to the token
			// server.
			if(token != null && token.length() > 0){
				// The channel and service ids are read only to name the request in the error log.
				String fromid = context.getDelocalizedValue("immuneChannelid");
				String toid = context.getDelocalizedValue("immuneServiceid");
				Properties reqProp = new Properties();
				reqProp.setProperty(TokenKeywords.TOKENID, token);
				if(log.isDebugEnabled())
					log.debug("Start to recycle token");
				try {
					// Timing is taken on every call but reported only at debug level.
					long start = System.currentTimeMillis();
					boolean result = ClientDispatch.getInstance().restoreTokenID(reqProp);
					long end = System.currentTimeMillis();
					// A false result is logged as a failed recycle and is not retried.
					if(!result && log.isErrorEnabled())
						log.error("回收令牌失败");
					if(log.isDebugEnabled()){
						log.debug("FlowRecycleService" + "归还令牌耗时：" + (end - start) + "ms");
					}
				} catch (Exception e) {
					if(log.isErrorEnabled())
						log.error("Error found when recycling token for [" + fromid + "/" + toid + "]",e);
				}
			}
		}else{
			if(log.isInfoEnabled()) {
				log.info("Flow control is not open. Skip recycling token.");
			}	
		}
		return data;
	}

	
	public boolean isStarted() {
		return this.started;
	}

	
	public void start() throws ServiceMaintainException {
		started = true;
	}

	
	public void stop() throws ServiceMaintainException {
		started = false;
	}

}
