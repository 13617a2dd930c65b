/*
 * Looks up a readable message for the Tuxedo error code held in the data object and, when a code
 * is present, saves the object for a later merge. The code is read at errCodePath, and its message
 * is fetched from TuxedoConfig using the code itself as the key, then written at errMessagePath.
 * The paths default to /sdoroot/errCode and /sdoroot/errMessage. The object is stored in the
 * context under tuxedoErrMessage, where MergeSDOService reads it.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.TuxedoConfig;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.SDO;

/**
 * 合并tuxedo错误信息
 */
public class MergeTuxedoErrMessage implements IBaseService {
	private boolean started = true;
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			MergeTuxedoErrMessage.class);

	private TuxedoConfig config = TuxedoConfig.getConfig();

	@Override
	public IServiceDataObject invoke(IServiceDataObject sdo, IBaseContext context)
			throws InvokeException {
		String errCodePath = config.getConfig("errCodePath");
		String errMessagePath = config.getConfig("errMessagePath");
		errCodePath = (errCodePath == null || errCodePath.trim().length() == 0)?"/sdoroot/errCode":errCodePath;
		errMessagePath = (errMessagePath == null || errMessagePath.trim().length() == 0)?"/sdoroot/errMessage":errMessagePath;
		//从sdo中得到errCode
        String errCode = (String) sdo.get(errCodePath);
        // A missing or blank code leaves both the object and the context unchanged.
        if(errCode != null && errCode.trim().length() > 0){
        	String errMessage = config.getConfig(errCode);
        	// When no message is configured for the code, the object keeps any message it already
        	// has.
        	if(errMessage != null && errMessage.trim().length() != 0){
        		//将errMessage添加到sdo
        		sdo.set(errMessagePath, errMessage);
        	}else{
        		if(log.isDebugEnabled()){
        			log.debug("未发现与tuxedo错误码"+errCode+"对应的tuxedo错误信息");
        		}
        	}
        	//将验证通过的tuxedo错误报文放入上下文中，为sdo的合并做准备
        	context.setLocalizedValue("tuxedoErrMessage", sdo);
        }
		return sdo;
	}

	public boolean isStarted() {
		return this.started;
	}

	public void start() throws ServiceMaintainException {
		this.started = true;
	}

	public void stop() throws ServiceMaintainException {
		this.started = false;
	}

	/**
	 * Runs invoke on a sample object carrying error code tperrno15 and a sample message, with no
	 * context.
	 */
	public static void main(String[] args) throws Exception {
		MergeTuxedoErrMessage err = new MergeTuxedoErrMessage();
		SDO sdo = new SDO();
		sdo.set("/sdoroot/errCode", "tperrno15");
		sdo.set("/sdoroot/errMessage", "sssss");
		err.invoke(sdo, null);

	}

}
