/*
 * One "service" element carrying optional in-keys and out-keys children.
 */
package com.dc.esb.log.interceptor.model;

import com.dc.esb.log.interceptor.Processor;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "service")
public class ServiceDefinition extends ProcessorDefinition {
	@XmlElement
	private InKeysDefinition inKeys;

	@XmlElement
	private OutKeysDefinition outKeys;

	public InKeysDefinition getInKeys() {
		return inKeys;
	}

	public OutKeysDefinition getOutKeys() {
		return outKeys;
	}

	/**
	 * Returns null; the in and out key definitions build their own processors.
	 */
	@Override
	public Processor createProcessor() {
		return null;
	}
}
