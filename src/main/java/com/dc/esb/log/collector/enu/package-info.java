/**
 * Gives the enum bindings the same qualified namespace as the config package.
 */
@XmlSchema(namespace = "http://esb.dc.com/log/collectors", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dc.esb.log.collector.enu;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
