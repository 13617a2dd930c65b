package com.dc.esb.monitor.view.importModule.container;

/**
 * Builds a protocol model from an imported TCP protocol document: its common, request, response
 * and advanced attributes are kept as key values, as CommonParser reads them.
 */
public class TcpParser extends CommonParser {
}
