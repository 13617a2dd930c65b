package com.dc.esb.container.databinding;

/** How a mapping is processed: from one service data object to another. */
public enum MappingProcessors {
	SDO2SDO
}
