/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * one metadata item (a field's definition) that a structure node refers to.
 */
package com.dc.governance.metadata.interfaces.parser;

public interface IMetaData {

	String getMetaDataID();

	String getAttribute(String name);
}
