/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * a parser that reads a message into a service data object.
 */
package com.dc.governance.metadata.interfaces.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.governance.metadata.interfaces.exception.ParserException;

public interface IParser {

	IServiceDataObject parse(byte[] message, IBaseContext context) throws ParserException;
}
