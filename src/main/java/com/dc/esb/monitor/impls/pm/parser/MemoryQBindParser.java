/*
 * Supplies a MemoryQueueProtocolProcessor to AbstractParser, keeping the base validation and
 * unmapped addresses.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.memory.MemoryQueueProtocolProcessor;

public class MemoryQBindParser extends AbstractParser{
	@Override
	public ProtocolProcessor getProtocolProcessor() {
		return new MemoryQueueProtocolProcessor();
	}
	
}
