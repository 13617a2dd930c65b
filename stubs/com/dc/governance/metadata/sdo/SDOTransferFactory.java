/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the converter between an SDO addressed from its "/sdoroot" node and the middle SDO that holds
 * the same content without it.
 */
package com.dc.governance.metadata.sdo;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.governance.metadata.impls.SDO;

public class SDOTransferFactory {

	private static final SDOTransferFactory ADAPTER = new SDOTransferFactory();

	public static SDOTransferFactory getAdapter() {
		return ADAPTER;
	}

	public IServiceDataObject transferSDORootXpath(IBaseContext context, IServiceDataObject data) {
		SDO root = new SDO();
		root.set("/sdoroot", data);
		return root;
	}

	public IServiceDataObject transferMidXPath(IBaseContext context, IServiceDataObject data) {
		Object mid = data == null ? null : data.get("/sdoroot");
		return mid instanceof IServiceDataObject ? (IServiceDataObject) mid : data;
	}
}
