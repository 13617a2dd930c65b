/*
 * Base for the XML definition classes; gives JAXB field access to them.
 */
package com.dc.esb.log.joran;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class AbstractDefinition {
}
