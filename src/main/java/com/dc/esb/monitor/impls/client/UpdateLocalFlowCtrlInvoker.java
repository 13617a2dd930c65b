/*
 * Adds, updates or deletes flow-control token settings sent as a JSON list of LocalFlowCtrl.
 * MXSD_ACTION, matched without regard to case, selects the operation. MXSD_FLOW_IS_LOCAL equal to
 * true sends it to the local variant of the LocalFlowCtrlManager call.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.LocalFlowCtrl;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

/**
 * 更新流控
 *
 */
public class UpdateLocalFlowCtrlInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateServiceAddressInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {

		try {
			boolean isLocal = false;
			String flow_is_local = headers.getProperty("MXSD_FLOW_IS_LOCAL");
			String method = headers.getProperty("MXSD_ACTION");
			// Only the exact string true selects the local calls; any other value, or a missing
			// header, uses the non-local ones.
			if (flow_is_local != null && flow_is_local.equals("true")) {
				isLocal = true;
			}
			LocalFlowCtrlManager flowCtrlManager = LocalFlowCtrlManager.getInstance();

			String jsonBody = null;
			try {
				jsonBody = new String(body, "utf-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			List<LocalFlowCtrl> arrLocalFlowCtrlList = (List<LocalFlowCtrl>) new Gson().fromJson(jsonBody,
					new TypeToken<List<LocalFlowCtrl>>() {
					}.getType());

			// Any other action still decodes the body but changes nothing and returns SUCCESS.
			if (method.equalsIgnoreCase("add")) {
				if (isLocal) {
					flowCtrlManager.addLocalTokens(arrLocalFlowCtrlList);
				} else {
					flowCtrlManager.addTokens(arrLocalFlowCtrlList);
				}

			} else if (method.equalsIgnoreCase("update")) {
				if (isLocal) {
					flowCtrlManager.updateLocalTokens(arrLocalFlowCtrlList);
				} else {
					flowCtrlManager.updateTokens(arrLocalFlowCtrlList);
				}
			} else if (method.equalsIgnoreCase("delete")) {
				if (isLocal) {
					flowCtrlManager.deleteLocalTokens(arrLocalFlowCtrlList);
				} else {
					flowCtrlManager.deleteTokens(arrLocalFlowCtrlList);
				}
			}
			return ICompInvoker.SUCCESS;

		} catch (Exception e1) {
			// Any exception, such as a missing MXSD_ACTION header or malformed JSON, is logged,
			// and null is returned in place of a status.
			if (log.isErrorEnabled()) {
				log.error(e1, e1);
			}
			return null;
		}
	}
}
