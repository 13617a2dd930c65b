/*
 * Contract for turning XML text or a stream into a DataObject and turning it back into text.
 */
package com.dc.esb.container.sdo.interfaces;

import java.io.InputStream;

public interface DataObjectHelper {
	
	public DataObject load(String xml);
	public DataObject load(InputStream is);
	
	public String save(DataObject obj);

}
