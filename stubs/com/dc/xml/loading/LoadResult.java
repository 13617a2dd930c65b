/*
 * Stand-in for the maker's XML loading result (com.dc.xml.loading, served by no registry): the
 * objects built from a configuration file, keyed by their urn.
 */
package com.dc.xml.loading;

import java.util.HashMap;

public class LoadResult {
	public HashMap products = new HashMap();
}
