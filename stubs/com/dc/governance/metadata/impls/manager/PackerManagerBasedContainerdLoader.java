/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the packer manager as the container loads it; the one PackerManagerImpl.
 */
package com.dc.governance.metadata.impls.manager;

import com.dc.governance.metadata.interfaces.manager.IPackerManager;

public class PackerManagerBasedContainerdLoader {

	public static IPackerManager getInstance() {
		return PackerManagerImpl.INSTANCE;
	}
}
