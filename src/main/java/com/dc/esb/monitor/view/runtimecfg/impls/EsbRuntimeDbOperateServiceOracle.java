package com.dc.esb.monitor.view.runtimecfg.impls;

/**
 * The runtime files on Oracle: one row is read with rownum.
 */
public class EsbRuntimeDbOperateServiceOracle extends EsbRuntimeDbOperateServiceBase {

	protected String firstRowOnly(String select) {
		// Appended as one more condition, so the select handed in must already end in a where
		// clause.
		return select + " and rownum = 1";
	}
}
