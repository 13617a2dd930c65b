/*
 * Adds nothing to the XML parser and is marked deprecated.
 */
package com.dc.esb.container.service.serviceIdentify.impl;

@Deprecated
public class MultiXPathMessageParser extends XmlMessageParser {

}
