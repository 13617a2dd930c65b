/*
 * Provides the mapping engine entry point, whose only method rejects every call with a
 * RuntimeException instead of converting the service data object, so no data can be mapped through
 * it.
 */
package com.dc.esb.container.databinding.impls;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.databinding.interfaces.IMappingEngine;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class MappingEngine implements IMappingEngine {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			MappingEngine.class);

	public IServiceDataObject mapping(IServiceDataObject sdo, IBaseContext context)
	{
		throw new RuntimeException("method mapping has not been implemented...");
	}

}
