/*
 * Bound to the "global-keys" element; builds a GlobalKeysProcessor over its key list.
 */
package com.dc.esb.log.interceptor.model;

import com.dc.esb.log.interceptor.Processor;
import com.dc.esb.log.interceptor.processor.GlobalKeysProcessor;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "global-keys")
public class GlobalKeysDefinition extends KeysDefinition {
	@Override
	public Processor createProcessor() {
		return new GlobalKeysProcessor(this);
	}
}
