/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * a packer that writes a service data object into a message.
 */
package com.dc.governance.metadata.interfaces.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.interfaces.exception.PackerException;

public interface IPacker {

	byte[] pack(IServiceDataObject data) throws PackerException;
}
