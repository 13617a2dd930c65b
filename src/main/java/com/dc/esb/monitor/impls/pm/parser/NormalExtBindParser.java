/*
 * Inherits all of AbstractParser's behaviour but returns null from getProtocolProcessor.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;

public class NormalExtBindParser extends AbstractParser{

	@Override
	public ProtocolProcessor getProtocolProcessor() {
		return null;
	}

}
