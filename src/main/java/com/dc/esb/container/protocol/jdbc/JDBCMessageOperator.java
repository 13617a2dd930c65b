/*
 * Declares a single hook that receives the message context and returns nothing.
 */
package com.dc.esb.container.protocol.jdbc;

import com.dc.esb.container.core.sclite.IBaseContext;

public interface JDBCMessageOperator {
	void operate(IBaseContext context);
}
