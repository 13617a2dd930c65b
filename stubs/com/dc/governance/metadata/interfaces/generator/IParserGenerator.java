/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the parser generator; JAR_PATH is the folder of the generated parser jars.
 */
package com.dc.governance.metadata.interfaces.generator;

public interface IParserGenerator extends IGenerator {

	String JAR_PATH = System.getProperty("com.dc.governance.metadata_path", ".") + "/lib/parser";
}
