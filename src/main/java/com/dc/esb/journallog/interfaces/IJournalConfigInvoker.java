/*
 * Takes Properties and returns Properties through one invoke method.
 */
package com.dc.esb.journallog.interfaces;

import java.util.Properties;

public interface IJournalConfigInvoker {
	public Properties invoke(Properties properties);
}
