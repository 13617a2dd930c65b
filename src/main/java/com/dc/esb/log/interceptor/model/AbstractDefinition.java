/*
 * Root of the configuration model: each definition can build the Processor that acts on it, and
 * JAXB binds its fields directly.
 */
package com.dc.esb.log.interceptor.model;

import com.dc.esb.log.interceptor.Processor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractDefinition {
	public abstract Processor createProcessor();
}
