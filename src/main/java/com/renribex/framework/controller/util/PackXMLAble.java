package com.renribex.framework.controller.util;

import com.dc.eai.data.CompositeData;

/**
 * Packs a CompositeData into the page XML that the console reads.
 */
public interface PackXMLAble {
	/**
	 * Returns the XML text. What type selects is left to the implementation.
	 */
	public String composToXMl(CompositeData data, String type);
}
