package com.dc.esb.container.protocol.ws.server.xsd;

/**
 * An XSD attribute with its name and type; customer_prefix qualifies the type.
 */
public class Attribute extends Base {

  String name;
  String type;
  String customer_prefix;

  public String getName() {
    return name;
  }

  public Attribute setName(String name) {
    this.name = name;
    return this;
  }

  public String getType() {
    return type;
  }

  public Attribute setType(String type) {
    this.type = type;
    return this;
  }

  public String getCustomer_prefix() {
    return customer_prefix;
  }

  public Attribute setCustomer_prefix(String customer_prefix) {
    this.customer_prefix = customer_prefix;
    return this;
  }

  @Override
  public String getTagName() {
    return Constance.attribute;
  }

  /**
   * One self-closing tag on its own line. prefix qualifies the tag and customer_prefix qualifies
   * the type, e.g. <xsd:attribute name="id" type="tns:Id"/>.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getPrintIndent()).append("<");
    if (prefix != null)
      sb.append(prefix).append(":");
    sb.append(getTagName());
    // A null name or type is written as the text null, e.g. name="null".
    sb.append(" name=\"").append(name).append("\" type=\"");
    if (customer_prefix != null)
      sb.append(customer_prefix).append(":");
    sb.append(type).append("\"/>\n");
    return sb.toString();
  }
}
