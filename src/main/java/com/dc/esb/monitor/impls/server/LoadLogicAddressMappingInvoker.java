/*
 * Answers a load request with every logic address mapping, encoded by the service as an "add"
 * message.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.LogicAddressMapping;
import com.dc.esb.monitor.impls.service.LogicAddressMappingSvc;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class LoadLogicAddressMappingInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory()
			.getLog(LoadBindDefine.class);
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		try {
			LogicAddressMappingSvc svc = new LogicAddressMappingSvc();
			// An empty LogicAddressMapping is passed as the filter to request all mappings.
			List<LogicAddressMapping> mappings = svc.getAllLogicAddressMapping(new LogicAddressMapping());
			return svc.getSendContent(mappings, "add");
		} catch (Exception e) {
			if(log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		// Reached only after an exception has been logged, so callers get null on failure.
		return null;
	}

}
