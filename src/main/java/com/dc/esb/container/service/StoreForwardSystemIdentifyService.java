/*
 * Derives the logical and real system ids of a store-and-forward message from the MXSD_SUBSCRIBERS
 * context value, which may hold two ids joined by a colon. invoke reads that value, splits it with
 * the two private helpers and writes logicSystem and realSystem. A missing or blank value records
 * error ESB-E-000046 on the context instead. Although the class extends AbstractFileRefresher,
 * refresh is empty and start only sets the flag.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.TimeUtil;
import com.dc.esb.container.util.file.AbstractFileRefresher;

import java.util.concurrent.atomic.AtomicBoolean;

public class StoreForwardSystemIdentifyService extends AbstractFileRefresher implements IBaseService {

	private AtomicBoolean started = new AtomicBoolean(false);
	
	private final MyLog log = MyLogHelper.getFactory().getLog(StoreForwardSystemIdentifyService.class);

	private final String CONTEXT_KEY_SYSTEM = "MXSD_SUBSCRIBERS"; 
	
	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {
	 		TimeUtil tu = null;
			if(log.isInfoEnabled()){
				log.info("开始存储转发系统识别");
				tu = new TimeUtil();
				tu.startRec();
			}
						
			String strSysId = context.getDelocalizedValue(CONTEXT_KEY_SYSTEM);
			// A value of only whitespace counts as missing. The error is recorded on the context
			// and the data is still returned, so no exception reaches the caller.
			if (strSysId == null || strSysId.trim().length() == 0) {
				String message = "无法找到服务对应的系统id，存储转发系统识别失败";
				AdaptorHelper.setError(context, "ESB-E-000046", message);
				log.error(message);
			} else {
				String logic = getConvertSystemID(strSysId);
				String real = getProtocolSystemID(strSysId);
				context.setDelocalizedValue("logicSystem", logic);
				context.setDelocalizedValue("realSystem", real);
				if (log.isDebugEnabled()) {
					log.debug("存储转发系统识别成功, 系统id为 <" + strSysId + ">");
				}
			}

			if(log.isInfoEnabled()) {
				log.info("");
				tu.endRec();
				log.info(tu.output("存储转发系统识别 "));
			}
		return data;
	}

	/**
	 * Returns the text before the first colon, or the whole value if there is no colon. For
	 * "A:B:C" this gives "A", and for ":B" it gives an empty string; spaces around the colon are
	 * kept.
	 */
	private String getConvertSystemID(String strSysId){
		String id = "";
		if(strSysId.contains(":")){
			int split = strSysId.indexOf(":");
			id = strSysId.substring(0, split);
		}else{
			id = strSysId;
		}
		
		if(log.isDebugEnabled()){
			log.debug("Message convert systemid is "+id);
		}
		return id;
	}
	 
	/**
	 * Returns the text after the first colon, or the whole value if there is no colon. For "A:B:C"
	 * this gives "B:C". With no colon, the logical and real ids come out equal.
	 */
	private String getProtocolSystemID(String strSysId){
		String id = "";
		if(strSysId.contains(":")){
			int split = strSysId.indexOf(":");
			id = strSysId.substring(split+1);
		}else{
			id = strSysId;
		}
		if(log.isDebugEnabled()){
			log.debug("Protocol systemid is "+id);
		}
		return id;	
	}
	
	public boolean isStarted() {
		return started.get();
	}

	public void start() throws ServiceMaintainException {
		this.started.set(true);
	}

	public void stop() throws ServiceMaintainException {
		this.started.set(false);
	}

	public void refresh() {
		
	}
	
}
