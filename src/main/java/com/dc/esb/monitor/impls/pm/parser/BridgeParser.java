/*
 * Plugs a new BridgeProtocolProcessor into AbstractParser's assemble and parse for each call,
 * keeping the base validation and leaving addresses unmapped.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.bridge.BridgeProtocolProcessor;

public class BridgeParser extends AbstractParser{
	private static final MyLog log = MyLogHelper.getFactory().getLog(BridgeParser.class);
	@Override
	public ProtocolProcessor getProtocolProcessor() {
		return new BridgeProtocolProcessor();
	}
}
