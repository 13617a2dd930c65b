/*
 * Takes the first ten bytes of the message, decoded with the platform default charset, as the key,
 * or all of it when ten bytes or fewer.
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.asynctx.KeyParser;

public class SimpleKeyParser implements KeyParser {

	@Override
	public String parseKey(byte[] bytes, IBaseContext context) {
		String key = null;
		if(bytes.length > 10) {
			key = new String(bytes, 0, 10);
		} else {
			key = new String(bytes);
		}
		return key;
	}

}
