/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the packer generator; JAR_PATH is the folder of the generated packer jars.
 */
package com.dc.governance.metadata.interfaces.generator;

public interface IPackerGenerator extends IGenerator {

	String JAR_PATH = System.getProperty("com.dc.governance.metadata_path", ".") + "/lib/packer";
}
