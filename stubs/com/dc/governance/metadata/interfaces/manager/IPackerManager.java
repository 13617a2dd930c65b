/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the packer manager.
 */
package com.dc.governance.metadata.interfaces.manager;

import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.runtime.IPacker;

public interface IPackerManager {

	IPacker getServiceSystemPacker(String serviceId, String systemId) throws LoadException;
}
