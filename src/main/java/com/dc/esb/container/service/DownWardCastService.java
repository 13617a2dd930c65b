/*
 * Converts the incoming data object with a downward cast rule found by service id in
 * ServiceInterfaceManager. When no rule exists, the input is returned unchanged.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceInterfaceManager;
import com.dc.governance.metadata.interfaces.exception.CastExcetpion;
import com.dc.governance.metadata.interfaces.generator.ISDOdownwardCast;

public class DownWardCastService implements IBaseService {
/**
 * Rule key prefix: service "S1" is looked up as this package + "SdoCast_" + "S1".
 */
private final String DEFAULTPACKAGE ="com.dc.governance.metadata.impls.runtime.";
    private boolean started = false;
    private static final String PREFIX="SdoCast_";
    private static final MyLog log = MyLogHelper.getFactory().getLog(DownWardCastService.class);

    public IServiceDataObject invoke(IServiceDataObject data,
                                     IBaseContext context) throws InvokeException {
    	ServiceInterfaceManager castmanager = ServiceInterfaceManager.getInstance();
    	String serviceName = context.getDelocalizedValue("immuneServiceid");
    	Object castRule =castmanager.getRule(DEFAULTPACKAGE+PREFIX+serviceName);
    	ISDOdownwardCast downCast = null;
    	IServiceDataObject downcastSDO =null;
    	if(castRule !=null){
    		// The stored rule must implement ISDOdownwardCast, or this cast throws
    		// ClassCastException.
    		downCast = (ISDOdownwardCast)castRule;
        	try {
        		downcastSDO = downCast.downwardCast(data, context);
        		if(log.isDebugEnabled()){
        			// Re-read after downwardCast, which receives the context, so the log shows
        			// whatever service id the context holds at that point as the child.
        			String childService = context.getDelocalizedValue("immuneServiceid");
        			log.debug("服务"+serviceName+"向下cast到"+childService+"完成,sdo为:"+downcastSDO);
        		}
        		return downcastSDO;
			} catch (CastExcetpion e) {
				// A cast failure surfaces as an unchecked RuntimeException carrying the service
				// name, not as InvokeException.
				throw new RuntimeException("服务"+serviceName+"向下cast失败", e);
			}
        }
    	if(log.isDebugEnabled()){
    		log.debug("服务"+serviceName+"不存在向下的服务转换规则,直接返回SDO:"+data);
    	}
        return data;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() throws ServiceMaintainException {
        started = true;
    }

    public void stop() throws ServiceMaintainException {
        started = false;
    }
}
