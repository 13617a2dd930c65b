/*
 * Contract for converting binding content between a text form, ProtocolConfig, the view-layer
 * Protocol and IProtocolBind, along with validating a binding and rewriting a URL.
 */
package com.dc.esb.monitor.interfaces;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;

/**
 * 用来解析报文中的网络绑定报文内容
 */
public interface IBindParser {
	
	public ProtocolConfig parse (String content) throws Exception;
	
	public String assemble (ProtocolConfig config) throws Exception;
	
	public IProtocolBind transform (Protocol protocol) throws Exception;
	
	public Protocol reverse (IProtocolBind protocol) throws Exception;
	
	public String validate (IProtocolBind protocol);
	
	public String repalceLogicUrl(String url);
}
