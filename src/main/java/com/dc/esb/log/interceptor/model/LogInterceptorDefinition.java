/*
 * Top-level "log-interceptor" configuration: an on switch, a global-valid flag and an ordered list
 * of processor definitions, which builds a LogInterceptorProcessor over itself.
 */
package com.dc.esb.log.interceptor.model;

import com.dc.esb.log.interceptor.Processor;
import com.dc.esb.log.interceptor.adapter.GenericAdapter;
import com.dc.esb.log.interceptor.processor.LogInterceptorProcessor;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "log-interceptor")
public class LogInterceptorDefinition extends AbstractDefinition {
	/**
	 * A missing on attribute leaves the default true.
	 */
	@XmlAttribute
	private boolean on = true;

	/**
	 * A missing global-valid element leaves the default false.
	 */
	@XmlElement(name = "global-valid")
	private boolean valid;

	/**
	 * Each child element is matched to a ProcessorDefinition subclass by its root element name,
	 * then passed through GenericAdapter, which fills the module map of a modules element.
	 */
	@XmlElementRef
	@XmlJavaTypeAdapter(GenericAdapter.class)
	private List<ProcessorDefinition> processors = new LinkedList<ProcessorDefinition>();

	public boolean isOn() {
		return on;
	}

	public boolean isValid() {
		return valid;
	}

	public List<ProcessorDefinition> getProcessors() {
		return processors;
	}

	@Override
	public Processor createProcessor() {
		return new LogInterceptorProcessor(this);
	}
}
