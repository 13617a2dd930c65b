/*
 * XML-bindable collect modes; LogCollector uses the complete filter for COMPLETE and the
 * history-checking filter for any other value.
 */
package com.dc.esb.log.collector.enu;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum(String.class)
public enum CollectMode {
	@XmlEnumValue("COMPLETE") COMPLETE, 
	/** 增量模式 */
	@XmlEnumValue("INCREMENT") INCREMENT;
}
