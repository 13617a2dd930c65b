/*
 * Contract for building a Protocol from one XML element. BaseParser implements it.
 */
package com.dc.esb.monitor.importIDE.parser;

import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;

import org.dom4j.Element;

public interface IProtocolParser {
	/** 
	 * 从Element解析出协议
	 */
	Protocol parse(Element ele) throws Exception;
}
