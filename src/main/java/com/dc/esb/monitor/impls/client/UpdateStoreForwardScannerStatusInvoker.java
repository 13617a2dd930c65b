package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.StoreForwardService;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * Turns the store-forward node's forwarding timer on or off (the scanner status screen's start and
 * stop): the body's scannerStatus, "true" or "false"; answers SUCCESS once it is set, FAILED for
 * a body without it.
 */
public class UpdateStoreForwardScannerStatusInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateStoreForwardScannerStatusInvoker.class);

	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		String status;
		try {
			status = String.valueOf(new NewConvertUtil().unpack(body).getField("scannerStatus").getValue());
		} catch (Exception e) {
			log.error("UPDATE_STOREFORWARD_SCANNER_STATUS without a scannerStatus", e);
			return FAILED;
		}
		// Any text other than "true" (in any case) parses as false, so an unexpected value turns
		// the timer off rather than failing.
		StoreForwardService.setScanning(Boolean.parseBoolean(status));
		if (log.isInfoEnabled()) {
			// Logs the state the service reports afterwards, not the value requested.
			log.info("The store's forwarding timer " + (StoreForwardService.isScanning() ? "runs" : "is off"));
		}
		return SUCCESS;
	}
}
