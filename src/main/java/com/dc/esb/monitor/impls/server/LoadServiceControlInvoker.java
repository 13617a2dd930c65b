/*
 * Returns every service control, read through ServiceControlSvc and compressed into an "add"
 * notification, without looking at the request body or headers. On any exception it logs and
 * returns null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ServiceControl;
import com.dc.esb.monitor.impls.service.ServiceControlSvc;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class LoadServiceControlInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceControlInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException
	{
		try {
			// 传入空对象，获取所有的serviceControl
			List<ServiceControl> controls = new ServiceControlSvc().getAllServiceControl(new ServiceControl());
		    // A second ServiceControlSvc instance does the compression; the controls list is the
		    // only data passed from the first.
		    return new ServiceControlSvc().compressNotifyRequest(controls, "add");
		} catch (Exception e) {
			log.error(e,e);
		}
		return null;
	}
}
