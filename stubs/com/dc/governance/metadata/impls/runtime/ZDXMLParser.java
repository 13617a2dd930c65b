/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * its ZD XML parser; the project's own com.dc.esb.util.parser.ZDXmlParser does the parsing and
 * only names this class for its log.
 */
package com.dc.governance.metadata.impls.runtime;

public class ZDXMLParser {
}
