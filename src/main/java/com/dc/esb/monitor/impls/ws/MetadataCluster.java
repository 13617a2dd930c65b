package com.dc.esb.monitor.impls.ws;

import java.util.HashMap;

/**
 * The metadata documents of one service that the metadata web service returns: type ("in",
 * "out", ...) to document text.
 */
public class MetadataCluster extends HashMap<String, String> {

	/**
	 * A fixed serialization version; changing it stops older serialized forms from reading back.
	 */
	private static final long serialVersionUID = 1L;
}
