package com.dc.esb.monitor.view.importModule.container;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;

/**
 * Builds a protocol model from an imported web service protocol document: its common, request,
 * response and advanced attributes are kept as key values, as CommonParser reads them. The other
 * files of the import (in) are handed along with the document; the model is read from the
 * document alone.
 */
public class WsParser extends CommonParser {

	@SuppressWarnings("rawtypes")
	public List parse(Document doc, String cmd, Map<String, byte[]> in) throws Exception {
		// The extra files in are ignored. The result is exactly what parse(doc, cmd) gives for the
		// same document.
		return parse(doc, cmd);
	}
}
