/*
 * Empty exportProcess, so calling this exporter has no effect.
 */
package com.dc.esb.monitor.impls.metadata.manager;

import com.dc.esb.monitor.interfaces.metadata.manager.IMetadataExport;

public class XSDFileMetadataExport implements IMetadataExport {

	@Override
	public void exportProcess(Object object) {
		
	}
	
}
