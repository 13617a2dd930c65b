/*
 * Marker base for every definition that may appear in the interceptor's processor list.
 */
package com.dc.esb.log.interceptor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ProcessorDefinition extends AbstractDefinition {

}
