/*
 * Holds the tag names used when printing schema nodes, the tab written per indent level, and some
 * Java keyword strings. The fields are public static and not final, so assigning one changes the
 * output of every node printed afterwards.
 */
package com.dc.esb.container.protocol.ws.server.xsd;

public class Constance {

  public static String sequence = "sequence";
  public static String choice = "choice";
  public static String all = "all";
  public static String schema = "schema";
  public static String complexType = "complexType";
  public static String attribute = "attribute";
  public static String element = "element";
  public static String import_ = "import";

  public static String indent_str = "\t";

  public static String jclass = "class";
  public static String jvoid = "void";
  public static String jpublic = "public";
  public static String jprivate = "private";
  public static String jprotected = "protected";
  public static String jimport = "import";
  public static String jpackage = "package";
  public static String jextends = "extends";
  public static String jimplements = "implements";


}
