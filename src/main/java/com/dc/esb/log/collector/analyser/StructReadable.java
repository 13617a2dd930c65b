/*
 * Empty class with no fields, constructors or methods of its own.
 */
package com.dc.esb.log.collector.analyser;

public class StructReadable {
}
