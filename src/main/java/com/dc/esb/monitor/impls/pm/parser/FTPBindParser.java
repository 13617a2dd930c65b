/*
 * Supplies an FTPProtocolProcessor to AbstractParser's flow; validate adds no rule and returns the
 * base checks' result unchanged.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.ftp.FTPProtocolProcessor;
import com.dc.esb.monitor.interfaces.IProtocolBind;

public class FTPBindParser extends AbstractParser{
	@Override
	public ProtocolProcessor getProtocolProcessor() {
		return new FTPProtocolProcessor();
	}
	public String validate(IProtocolBind bind){
		String msg=super.validate(bind);
		return msg;
	}
}
