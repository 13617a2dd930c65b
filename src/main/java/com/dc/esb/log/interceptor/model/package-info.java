/**
 * Puts every element of this model package in one shared namespace with qualified element names.
 */
@XmlSchema(namespace = "http://esb.dc.com/log-interceptor", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dc.esb.log.interceptor.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
