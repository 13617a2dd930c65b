package com.dc.esb.monitor.view.runtimecfg.impls;

/**
 * The runtime files on Derby: one row is read with fetch first.
 */
public class EsbRuntimeDbOperateServiceDerby extends EsbRuntimeDbOperateServiceBase {

	protected String firstRowOnly(String select) {
		// Appended at the end of the select: "select a from t" becomes "select a from t fetch
		// first 1 rows only".
		return select + " fetch first 1 rows only";
	}
}
