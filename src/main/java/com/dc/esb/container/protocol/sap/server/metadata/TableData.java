/*
 * Declares an empty type with no fields or methods.
 */
package com.dc.esb.container.protocol.sap.server.metadata;

public class TableData
{
	
}
