package com.dc.esb.monitor.view.runtimecfg.impls;

/**
 * The runtime files on MySQL: one row is read with limit.
 */
public class EsbRuntimeDbOperateServiceMysql extends EsbRuntimeDbOperateServiceBase {

	protected String firstRowOnly(String select) {
		// Appended at the end of the select: "select a from t" becomes "select a from t limit 1".
		return select + " limit 1";
	}
}
