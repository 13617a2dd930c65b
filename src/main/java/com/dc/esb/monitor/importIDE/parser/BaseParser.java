/*
 * Template for turning a protocol XML element into a Protocol. The final parse(Element) reads the
 * common properties, gets a ProtocolConfig for the protocol type from ParserManager and fills it.
 * It then wraps the config in a Protocol, using the id as both name and ID, and only after that
 * calls the abstract parse(config, ele) so each subclass can fill its own settings.
 */
package com.dc.esb.monitor.importIDE.parser;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.monitor.importIDE.ParserUtil;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;

import org.dom4j.Element;

public abstract class BaseParser implements IProtocolParser {
	/**
	 * Fixed for all subclasses. The type must be read first because ParserManager chooses the
	 * concrete config class from it.
	 */
	@Override
	public final Protocol parse(Element ele) throws Exception {
		// 解析通用属性
		String type = ParserUtil.getChildPropertyValue(ele, "protocolName"); //协议类型
		ProtocolConfig config = ParserManager.getInstance().createProtocolConfig(type);
		config.setProtocolName(type);
		String id = ParserUtil.getChildPropertyValue(ele, "id"); //ID
		config.setID(id);
		boolean serverSide = Boolean.parseBoolean(ParserUtil.getChildPropertyValue(ele, "isServerSide")); //服务端
		config.setServerSide(serverSide);
		// A mode value that is not numeric throws NumberFormatException out of parse, and no
		// Protocol is returned.
		int mode = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "mode")); //模式
		config.setMode(mode);
		String ioDir = ParserUtil.getChildPropertyValue(ele, "ioDirection");
		// An empty ioDirection becomes 0. Any other non-numeric text still throws when parsed
		// below.
		if("".equals(ioDir)){
			ioDir = "0";
		}
		int io = Integer.parseInt(ioDir);
		config.setIODirection(io);

		// 转化生成协议实例
		Protocol p = new Protocol();
		p.setType(config.getProtocolName());
		p.setName(config.getID());
		p.setID(config.getID());
		// The Protocol holds this same config object, so the settings the subclass writes in the
		// next call are visible through p.
		p.setCurProtocol(config);
		// 解析特定属性
		parse(config, ele);
		return p;
	}

	/**
	 * Implementations cast config to their own config class. The cast holds only if ParserManager
	 * created that class for the element's protocolName.
	 */
	public abstract void parse(ProtocolConfig config, Element ele) throws Exception;
}
