/*
 * A read-only JAXB model of one appender. Through the inherited field access, its name, class and
 * encoder bind as child elements named after the fields.
 */
package com.dc.esb.log.joran;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "appender")
public class AppenderDefinition extends AbstractDefinition {
	private String name;
	private String clazz;
	private EncoderDefinition encoder;

	public String getName() {
		return name;
	}

	public String getClazz() {
		return clazz;
	}

	public EncoderDefinition getEncoder() {
		return encoder;
	}

}
