package com.dc.esb.monitor.view.importModule.container;

/**
 * Builds a protocol model from an imported JMS protocol document: its common, request, response
 * and advanced attributes are kept as key values, as CommonParser reads them.
 */
public class JmsParser extends CommonParser {
}
