/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * a code generator for a packer or parser.
 */
package com.dc.governance.metadata.interfaces.generator;

public interface IGenerator {

	boolean generator();
}
