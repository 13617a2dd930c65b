/*
 * XML-bindable analysis modes, read from the analysisMode attribute; the XML text of each constant
 * equals its name.
 */
package com.dc.esb.log.collector.enu;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum(String.class)
public enum AnalysisMode {
	@XmlEnumValue("LINE") LINE,
	@XmlEnumValue("STRUCTURE") STRUCTURE,
	@XmlEnumValue("KEYWORDS") KEYWORDS,
	@XmlEnumValue("JOURNAL") JOURNAL;
}
