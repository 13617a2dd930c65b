/*
 * Supplies a JDBCProtocolProcessor to AbstractParser's flow. validate returns exactly what the
 * base checks return: null on success, and the base message otherwise. JDBC adds no rule of its
 * own.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.jdbc.JDBCProtocolProcessor;
import com.dc.esb.monitor.interfaces.IProtocolBind;

public class JDBCBindParser extends AbstractParser{
	private static final MyLog log = MyLogHelper.getFactory().getLog(TCPBindParser.class);
	@Override
	public ProtocolProcessor getProtocolProcessor() {
		return new JDBCProtocolProcessor();
	}
	public String validate(IProtocolBind bind){
		String msg =super.validate(bind);
		if(msg==null)	return null;
		return msg;
	}
}
