package com.dc.esb.container.protocol.ws.server.xsd;

/**
 * One enumeration facet of a restriction.
 */
public class Enumeration extends Base {

  private String value;

  public String getValue() {
    return value;
  }

  public Enumeration setValue(String value) {
    this.value = value;
    return this;
  }

  @Override
  public String getTagName() {
    return "enumeration";
  }

  /**
   * A facet has no children, so the tag always closes itself. A null value is written as
   * value="null".
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getPrintIndent()).append("<");
    if (prefix != null)
      sb.append(prefix).append(":");
    sb.append(getTagName()).append(" value=\"").append(value).append("\"/>\n");
    return sb.toString();
  }
}
