/*
 * Supplies an IbmQProtocolProcessor to AbstractParser's flow; validate only delegates, so its
 * result equals the base checks'.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolProcessor;
import com.dc.esb.monitor.interfaces.IProtocolBind;

public class IBMQBindParser extends AbstractParser{
	@Override
	public ProtocolProcessor getProtocolProcessor() {
		return new IbmQProtocolProcessor();
	}
	public String validate(IProtocolBind bind){
		return super.validate(bind);
	}
}
