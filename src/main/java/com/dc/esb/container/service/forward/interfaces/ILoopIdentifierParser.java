/*
 * Declares a parser that derives an identifier string from a base context.
 */
package com.dc.esb.container.service.forward.interfaces;

import com.dc.esb.container.core.sclite.IBaseContext;

public interface ILoopIdentifierParser {
	public String parser(IBaseContext context);
}
