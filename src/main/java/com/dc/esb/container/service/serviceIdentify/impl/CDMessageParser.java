/*
 * Parses messages as XML with the parser's CD flag on; matching follows the XML parser.
 */
package com.dc.esb.container.service.serviceIdentify.impl;

import java.util.Map;

public class CDMessageParser extends XmlMessageParser {

	@Override
	protected Map<String, Object> parseMessage(Object obj, String encode) {
		return parseXML(obj, encode, true);
	}

}
