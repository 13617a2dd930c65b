/*
 * Declares a public class with no fields, constructors or methods beyond the default.
 */
package com.dc.esb.container.protocol.http.server;

public class WebAppMappingList
{
}
