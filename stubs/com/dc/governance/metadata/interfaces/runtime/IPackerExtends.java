/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * a packer that also takes the call's context.
 */
package com.dc.governance.metadata.interfaces.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.governance.metadata.interfaces.exception.PackerException;

public interface IPackerExtends extends IPacker {

	byte[] pack(IServiceDataObject data, IBaseContext context) throws PackerException;
}
