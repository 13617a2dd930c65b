/**
 * Places this package's JAXB elements in one qualified XML namespace.
 */
@XmlSchema(namespace = "http://esb.dc.com/log/collectors", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dc.esb.log.collector.config;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
