/*
 * Looks up an upward cast rule named after the request's immuneServiceid. If the rule exists and
 * implements ISDOupwardCast, invoke returns the data object the rule produces; otherwise it
 * returns the input unchanged. Rules come from ServiceInterfaceManager under a class-style name
 * built from a fixed package, the SdoCast_ prefix and the service id.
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
import com.dc.governance.metadata.interfaces.generator.ISDOupwardCast;

public class UpWardCastService implements IBaseService {
	private final String DEFAULTPACKAGE = "com.dc.governance.metadata.impls.runtime.";

	private boolean started;
	private static final String PREFIX="SdoCast_";

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			UpWardCastService.class);

	public UpWardCastService() {
		started = false;
	}

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context)
			throws InvokeException {
		ServiceInterfaceManager castmanager = ServiceInterfaceManager
				.getInstance();

		String serviceName=context.getDelocalizedValue("immuneServiceid");

		// For service id S001 the rule name is
		// com.dc.governance.metadata.impls.runtime.SdoCast_S001. A null service id produces a name
		// ending in "null".
		Object castRule = castmanager.getRule(DEFAULTPACKAGE + PREFIX
				+ serviceName);
		ISDOupwardCast upCast = null;
		if (null != castRule) {
			// A rule of any other type is ignored, exactly like a missing one.
			if (castRule instanceof ISDOupwardCast) {
				upCast = (ISDOupwardCast) castRule;
				IServiceDataObject upcastSDO;
				try {
					upcastSDO = upCast.upwardCast(data, context);
					if (log.isDebugEnabled()) {
						// Read again after the cast and logged as the parent service.
						String parentService=context.getDelocalizedValue("immuneServiceid");
						log.debug("服务" + serviceName + "向上cast到" + parentService
								+ "完成,sdo为:" + upcastSDO);
					}
					return upcastSDO;
				} catch (CastExcetpion e) {
					// A failed cast is printed and reported to the caller instead of returning
					// the original data.
					e.printStackTrace();
					throw new IllegalStateException("服务" + serviceName + "向上cast失败", e);
				}

			}

		}
		if (log.isDebugEnabled()) {
			log.debug("服务" + serviceName + "不存在向上的服务转换规则,直接返回SDO:"
					+ data);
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
