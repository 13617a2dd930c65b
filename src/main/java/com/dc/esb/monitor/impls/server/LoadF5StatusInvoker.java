/*
 * Reads the MXSD_F5CONTROL_CLUSTER header, queries the F5Control records for that cluster through
 * F5ControlSvc, and returns the bytes that the same service builds from those records; nothing is
 * kept between calls.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.F5Control;
import com.dc.esb.monitor.impls.service.F5ControlSvc;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class LoadF5StatusInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadF5StatusInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		String cluster=headers.getProperty("MXSD_F5CONTROL_CLUSTER");
		F5ControlSvc svc=new F5ControlSvc();
		List<F5Control> controls=svc.query(cluster);
		return svc.getRequest(controls);
	}

}
