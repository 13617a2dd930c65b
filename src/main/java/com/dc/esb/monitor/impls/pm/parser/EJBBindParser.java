/*
 * Handles EJB protocol binds through AbstractParser, adding a validation rule that the EJB config
 * names both a method and a remote interface.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.ejb.EJBProtocolConfig;
import com.dc.esb.container.protocol.ejb.EJBProtocolProcessor;
import com.dc.esb.monitor.interfaces.IProtocolBind;

public final class EJBBindParser extends AbstractParser{

	@Override
	public ProtocolProcessor getProtocolProcessor() {
		return new EJBProtocolProcessor();
	}
	public String validate(IProtocolBind bind){
		String msg =super.validate(bind);
		if(msg==null){
			// Runs only after the base checks pass, and the cast expects an EJBProtocolConfig. A
			// blank or whitespace-only method name is reported first, so a config missing both
			// gets only the method-name message.
			EJBProtocolConfig	innerBind=(EJBProtocolConfig)bind.getInnerBind();
		    if(innerBind.getCommonConfig().getMethodName()==null||"".equals(innerBind.getCommonConfig().getMethodName().trim()))
		    	msg= "方法名不能为空";
		    else if(innerBind.getCommonConfig().getRemoteInterface()==null||"".equals(innerBind.getCommonConfig().getRemoteInterface().trim()))
		    	msg= "远程接口不能为空";
		}
		return msg;
	}
}
