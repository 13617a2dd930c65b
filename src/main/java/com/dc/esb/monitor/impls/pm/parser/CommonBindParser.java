/*
 * Plugs CommonProtocolProcessor into AbstractParser's transform, reverse and validate flow,
 * overriding nothing else.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.monitor.impls.pm.processor.CommonProtocolProcessor;

public class CommonBindParser extends AbstractParser{

	@Override
	public ProtocolProcessor getProtocolProcessor() {
		return new CommonProtocolProcessor();
	}

}
