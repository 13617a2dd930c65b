/*
 * Bound to the "in-keys" element; builds an InKeysProcessor over its key list.
 */
package com.dc.esb.log.interceptor.model;

import com.dc.esb.log.interceptor.Processor;
import com.dc.esb.log.interceptor.processor.InKeysProcessor;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "in-keys")
public class InKeysDefinition extends KeysDefinition {
	@Override
	public Processor createProcessor() {
		return new InKeysProcessor(this);
	}
}
