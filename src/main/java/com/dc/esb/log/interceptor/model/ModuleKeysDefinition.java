/*
 * Bound to the "modules-keys" element; builds a ModuleKeysProcessor over its key list.
 */
package com.dc.esb.log.interceptor.model;

import com.dc.esb.log.interceptor.Processor;
import com.dc.esb.log.interceptor.processor.ModuleKeysProcessor;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "modules-keys")
public class ModuleKeysDefinition extends KeysDefinition {
	@Override
	public Processor createProcessor() {
		return new ModuleKeysProcessor(this);
	}
}
