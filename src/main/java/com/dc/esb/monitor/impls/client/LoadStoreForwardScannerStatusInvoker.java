package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.service.StoreForwardService;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * The store-forward node's scanner status (the console's scanner status screen): SUCCESS while the
 * store's forwarding timer runs, FAILED while it is off.
 */
public class LoadStoreForwardScannerStatusInvoker implements ICompInvoker {

	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		// Body and headers are ignored; the answer depends only on the scanner timer's state.
		return StoreForwardService.isScanning() ? SUCCESS : FAILED;
	}
}
