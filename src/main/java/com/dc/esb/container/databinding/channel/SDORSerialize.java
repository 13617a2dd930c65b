/*
 * Parses an incoming message by wrapping its bytes, unchanged, in a CompositeDataSDOImpl. The tree
 * is built only when getCD is first called, and the context is not used.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.runtime.IParser;

public class SDORSerialize implements IParser {

	private static MyLog log = MyLogHelper.getFactory().getLog(SDORSerialize.class);

	public IServiceDataObject parse(byte[] byteMsg, IBaseContext context) throws ParserException {
		IServiceDataObject sdo = null;
		// Keeping the raw bytes lets SDOSerialize.pack return them unchanged if the tree is never
		// read.
		sdo = new CompositeDataSDOImpl();
		((CompositeDataSDOImpl) sdo).setBytes(byteMsg);
		return sdo;
	}

}
