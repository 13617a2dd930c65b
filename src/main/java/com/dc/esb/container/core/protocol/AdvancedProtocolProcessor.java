/*
 * Moves protocol-specific settings between XML and an AdvancedConfig. parseAdvanced copies the
 * current element's attributes into the config, and writeAdvanced emits one advanced element with
 * an attribute per stored parameter.
 */
package com.dc.esb.container.core.protocol;

import java.util.Enumeration;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class AdvancedProtocolProcessor {
	/**
	 * 处理本地特有配置
	 * 
	 * @param sr
	 *            Reader对象
	 * @param config
	 *            存放读取结果的配置
	 */
	protected void parseAdvanced(XMLStreamReader sr , AdvancedConfig config) {
		// The reader must sit on a start element, because StAX attribute methods are only valid
		// there.
		int count = sr.getAttributeCount();

		for (int i = 0; i < count; i++) {
			String attrName = sr.getAttributeLocalName(i);
			// The value is looked up by local name with no namespace.
			String attrValue = sr.getAttributeValue(null, attrName);
			
			// Blank or whitespace-only values are skipped, so x=" " is not stored and is never
			// written back.
			if(attrValue!=null && attrValue.trim().length()>0)
				config.addAdvancedParam(attrName, attrValue);
		}
	}
	/**
	 * 写本地特有配置
	 * 
	 * @throws XMLStreamException
	 */
	protected void writeAdvanced(AdvancedConfig config,XMLStreamWriter sw) throws XMLStreamException {
		sw.writeStartElement("advanced");

		Properties bc =config.getAdvanced();
		// Attributes come out in Properties hash order, not in the order they were added.
		for (Enumeration en = bc.keys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			String value = bc.getProperty(key);

			sw.writeAttribute(key, value);
		}

		sw.writeEndElement();
	}
}
