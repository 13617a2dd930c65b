/*
 * Copies the Tuxedo error code and message saved under tuxedoErrMessage into the outgoing data
 * object, then removes the saved object from the context. The paths come from TuxedoConfig and
 * default to /sdoroot/errcode and /sdoroot/errmessage when unset or blank. MergeTuxedoErrMessage
 * is the service that stores this object.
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

/**
 * 将tuxedo失败报文合并到正常报文
 */
public class MergeSDOService implements IBaseService {


	private boolean started = true;
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			MergeSDOService.class);

	/**
	 * The configuration is fetched once for each instance.
	 */
	private TuxedoConfig config = TuxedoConfig.getConfig();

	@Override
	public IServiceDataObject invoke(IServiceDataObject sdo, IBaseContext context)
			throws InvokeException {
		IServiceDataObject errSDO = (IServiceDataObject) context.getLocalizedValue("tuxedoErrMessage");
		// With nothing saved, sdo is returned untouched apart from the removal below.
		if(errSDO != null){
			String errCodePath = config.getConfig("errCodePath");
			String errMessagePath = config.getConfig("errMessagePath");
			errCodePath = (errCodePath == null || errCodePath.trim().length() == 0)?"/sdoroot/errcode":errCodePath;
			errMessagePath = (errMessagePath == null || errMessagePath.trim().length() == 0)?"/sdoroot/errmessage":errMessagePath;
			// When the saved object holds null at the configured path an empty string is written;
			// otherwise the value read at the lower-cased path is written.
			sdo.set(errCodePath, errSDO.get(errCodePath)==null?"":errSDO.get(errCodePath.toLowerCase()));
			sdo.set(errMessagePath, errSDO.get(errMessagePath)==null?"":errSDO.get(errMessagePath.toLowerCase()));
		}
		//在返回的时候，把context中的annotation 里面的SDO删除
		context.removeLocalizedValue("tuxedoErrMessage");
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

}
