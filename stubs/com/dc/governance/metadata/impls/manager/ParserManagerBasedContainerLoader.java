/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the parser manager as the container loads it; the one ParserManagerImpl.
 */
package com.dc.governance.metadata.impls.manager;

import com.dc.governance.metadata.interfaces.manager.IParserManager;

public class ParserManagerBasedContainerLoader {

	public static IParserManager getInstance() {
		return ParserManagerImpl.INSTANCE;
	}
}
