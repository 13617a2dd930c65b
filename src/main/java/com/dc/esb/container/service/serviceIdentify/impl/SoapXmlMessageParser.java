package com.dc.esb.container.service.serviceIdentify.impl;

/**
 * Behaves exactly as XmlMessageParser.
 */
@Deprecated
public class SoapXmlMessageParser extends XmlMessageParser {

}
