/*
 * Switches the F5 health monitor on or off according to a control record parsed from the request
 * body.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.impl.f5.F5Monitor;
import com.dc.esb.monitor.impls.beans.F5Control;
import com.dc.esb.monitor.impls.service.F5ControlSvc;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class F5StatusManagerInvoker implements ICompInvoker {
	private final static MyLog log = MyLogHelper.getFactory().getLog(
		F5StatusManagerInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
		throws AdminServiceException {

		F5ControlSvc svc = new F5ControlSvc();
		try {
			// Only the first control counts: F5_STATUS_RUNNING starts monitoring and any other
			// status stops it; an empty list changes nothing but still returns "success".
			List<F5Control> controls = svc.getRepsonse(body);
			if (controls.size() < 1) {
				log.debug("there is no configration of F5 status control");
			} else{
				F5Control c = controls.get(0);
				if (F5Control.F5_STATUS_RUNNING.equals(c.getStatus())) {
					log.debug("start F5 status control");
					F5Monitor.getInstance().startF5();
				} else {
					log.debug("stop F5 status control");
					F5Monitor.getInstance().stopF5();
				}
			}			
			return "success".getBytes("utf8");

		} catch (Exception e) {
			// Any parse or monitor failure is logged, and null is returned.
			log.error(e, e);
		}

		return null;
	}

}
