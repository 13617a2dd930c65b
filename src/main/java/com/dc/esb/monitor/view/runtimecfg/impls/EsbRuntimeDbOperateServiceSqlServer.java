package com.dc.esb.monitor.view.runtimecfg.impls;

/**
 * The runtime files on SQL Server: one row is read with top.
 */
public class EsbRuntimeDbOperateServiceSqlServer extends EsbRuntimeDbOperateServiceBase {

	protected String firstRowOnly(String select) {
		// Only a select that starts with lower-case "select " gets top 1; any other text comes
		// back unchanged.
		return select.replaceFirst("^select ", "select top 1 ");
	}
}
