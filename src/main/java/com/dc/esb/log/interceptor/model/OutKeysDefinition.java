/*
 * Bound to the "out-keys" element; builds an OutKeysProcessor over its key list.
 */
package com.dc.esb.log.interceptor.model;

import com.dc.esb.log.interceptor.Processor;
import com.dc.esb.log.interceptor.processor.OutKeysProcessor;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "out-keys")
public class OutKeysDefinition extends KeysDefinition {
	@Override
	public Processor createProcessor() {
		return new OutKeysProcessor(this);
	}
}
