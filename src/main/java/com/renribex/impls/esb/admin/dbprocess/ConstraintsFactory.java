/*
 * Hands out a shared IConstraints, creating an OrclConstraintsImpl only when the jdbc.drivers
 * system property equals the Oracle driver class name, ignoring case; otherwise it returns null.
 */
package com.renribex.impls.esb.admin.dbprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.dbprocess.exception.IConstraints;

public class ConstraintsFactory {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ConstraintsFactory.class);
	
	private ConstraintsFactory() {
	}
	
	private static IConstraints impl = null;
	
	/**
	 * Once built, the instance is cached; while the property names another driver, each call
	 * checks again and returns null.
	 */
	public static IConstraints getConstaints() {
		if (impl == null && System.getProperty("jdbc.drivers") != null &&
			"oracle.jdbc.driver.OracleDriver".equalsIgnoreCase(System.getProperty("jdbc.drivers"))) {
			impl = new OrclConstraintsImpl();
		}
		
		return impl;
	}
}
