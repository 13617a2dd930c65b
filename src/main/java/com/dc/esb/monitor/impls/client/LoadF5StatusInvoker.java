/*
 * Starts or stops the F5 monitor from the first F5Control record that F5ControlSvc parses out of
 * the message body. invoke adds a cluster header taken from the local "loop" parameter before
 * handing off to the inherited invoke.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.ESBSources;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.impl.f5.F5Monitor;
import com.dc.esb.monitor.impls.beans.F5Control;
import com.dc.esb.monitor.impls.service.F5ControlSvc;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.List;
import java.util.Properties;

/**
 * Starts or stops F5 status control according to the received configuration.
 * 
 */
public class LoadF5StatusInvoker extends AbstractAutoRunInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadF5StatusInvoker.class);

	public LoadF5StatusInvoker() {
		super.setAlwaysWait(false);
		super.setRetry(true);
		super.setMaxRetryCount(5);
	}

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		// A null headers object is replaced so the header can still be added.
		if (headers == null) {
			headers = new Properties();
		}
		headers.put("MXSD_F5CONTROL_CLUSTER", ESBSources.getInstance().getLocalParam("loop"));
		return super.invoke(body, headers);
	}

	@Override
	public byte[] autoRun(byte[] body, Properties headers) {

		F5ControlSvc svc = new F5ControlSvc();
		try {
			// An empty list only logs a debug message and still answers success. Only the first
			// record is read.
			List<F5Control> controls = svc.getRepsonse(body);
			if (controls.size() < 1) {
				log.debug("there is no configration of F5 status control");
			} else {
				F5Control c = controls.get(0);
				// Any status other than F5_STATUS_RUNNING stops the monitor.
				if (F5Control.F5_STATUS_RUNNING.equals(c.getStatus())) {
					log.debug("start F5 status control");
					F5Monitor.getInstance().startF5();
				} else {
					log.debug("stop F5 status control");
					F5Monitor.getInstance().stopF5();
				}
			}

			// Success is the bytes of "success". Any exception is logged and yields null instead.
			return "success".getBytes("utf8");

		} catch (Exception e) {
			log.error(e, e);
		}

		return null;
	}

}
