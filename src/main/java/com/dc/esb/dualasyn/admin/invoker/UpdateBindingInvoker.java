package com.dc.esb.dualasyn.admin.invoker;

import com.dc.esb.monitor.impls.client.UpdateProtocolInvoker;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * Updates the node's protocols and bindings as the dual-async console sends them (UPADATE_BINDING,
 * DUAL_UPADATE_BINDING to the node's location): a binding under MXSD_ACTION update or del_binding, or
 * the packed binds of its protocol manager (no MXSD_ACTION), as the containers' binding invoker takes
 * them; a protocol's update_protocol, START_PROTOCOL, STOP_PROTOCOL or DEL_PROTOCOL as their protocol
 * invoker does. The node's protocol managers (BindingLauncher) hold them.
 */
public class UpdateBindingInvoker implements ICompInvoker {

	@Override
	public byte[] invoke(byte[] request, Properties headers) throws AdminServiceException {
		String action = headers.getProperty("MXSD_ACTION");
		// Matching is case-sensitive; every other action, unknown ones included, goes to the
		// protocol invoker. Each call uses a fresh invoker.
		if (action == null || action.equals("update") || action.equals("del_binding")) {
			return new com.dc.esb.monitor.impls.client.UpdateBindingInvoker().invoke(request, headers);
		}
		return new UpdateProtocolInvoker().invoke(request, headers);
	}
}
