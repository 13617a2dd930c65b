/*
 * Dispatches a call to a service registered in the service container and returns the target's
 * result in place of the incoming data object. The id comes from proxy_current_service when it is
 * present, and otherwise from immuneServiceid. The started flag begins as true and is changed only
 * by start and stop; invoke does not consult it.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBusinessService;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceContainer;

public class PlatformBusinessService implements IBusinessService {

	private boolean isstarted = true;

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			com.dc.esb.container.service.PlatformBusinessService.class);

	public PlatformBusinessService() {
	}

	public boolean isStarted() {
		return this.isstarted;
	}

	public void start() throws ServiceMaintainException {
		this.isstarted = true;
	}

	public void stop() throws ServiceMaintainException {
		this.isstarted = false;
	}

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		IService impl = null;

		String proxy_current_service = context
				.getDelocalizedValue("proxy_current_service");
		try {
			String serviceid = null;
			// A non-null proxy_current_service wins even when immuneServiceid is also set, and an
			// empty string still counts as present.
			if (proxy_current_service != null) {
				serviceid = proxy_current_service;
				impl = ServiceContainer.getInstance().getService(
						proxy_current_service);
			} else {
				serviceid = context
						.getDelocalizedValue("immuneServiceid");

				impl = ServiceContainer.getInstance().getService(serviceid);
			}

			log.debug("PlatformBusinessService is now invoking service <"
					+ serviceid + ">");
			// If no service is registered under the id, an error naming the id is raised.
			if (impl == null) {
				throw new IllegalStateException("No service registered under id <"
						+ serviceid + ">");
			}
			// The same context is passed through, so values the target writes into it are visible
			// to later steps.
			data = impl.invoke(data, context);
		} catch (ServiceMaintainException e) {
			// A ServiceMaintainException thrown inside the try is printed, then rethrown as an
			// unchecked IllegalStateException that keeps it as the cause.
			e.printStackTrace();
			throw new IllegalStateException("Service invocation failed", e);
		}

		return data;
	}
}
