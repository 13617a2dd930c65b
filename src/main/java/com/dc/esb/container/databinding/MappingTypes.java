package com.dc.esb.container.databinding;

/** The data a mapping service maps: service data objects, XML loaded into one, or one written as XML. */
public enum MappingTypes {
	SDO2SDOService, XML2SDOService, SDO2XMLService
}
