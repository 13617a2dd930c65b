/*
 * Builds a loop identifier from the first eight bytes of the context's original message object,
 * decoded with the platform default charset.
 */
package com.dc.esb.container.service.forward.impl;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.service.forward.interfaces.ILoopIdentifierParser;
import com.dc.esb.container.util.common.ObjectHelper;

public class DefaultLoopIdentifierParser implements ILoopIdentifierParser {

	public String parser(IBaseContext context) {

		Object object = ContextDataHelper.drawOriginalObject(context);
		byte[] message = ObjectHelper.objectToByteArray(object);
		// Messages shorter than eight bytes make this constructor throw.
		return new String(message, 0, 8);
	}

}
