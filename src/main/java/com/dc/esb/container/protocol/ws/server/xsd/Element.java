/*
 * A leaf schema element printed as a single self-closing tag, either with a name and a type or
 * with a ref. Name and ref exclude each other: each setter stores its value only while the other
 * is still null, so whichever is set first wins. customer_prefix qualifies the type or ref value,
 * while prefix qualifies the tag itself.
 */
package com.dc.esb.container.protocol.ws.server.xsd;

public class Element extends Base {

  String name;
  String ref;
  String type;
  String maxOccurs;
  String minOccurs;
  String customer_prefix;

  public String getName() {
    return name;
  }

  public Element setName(String name) {
    if (ref == null)
      this.name = name;
    return this;
  }

  public String getRef() {
    return ref;
  }

  public Element setRef(String ref) {
    if (name == null)
      this.ref = ref;
    return this;
  }

  public String getType() {
    return type;
  }

  public Element setType(String type) {
    this.type = type;
    return this;
  }

  public String getMaxOccurs() {
    return maxOccurs;
  }

  public Element setMaxOccurs(String maxOccurs) {
    this.maxOccurs = maxOccurs;
    return this;
  }

  public String getMinOccurs() {
    return minOccurs;
  }

  public Element setMinOccurs(String minOccurs) {
    this.minOccurs = minOccurs;
    return this;
  }

  public String getCustomer_prefix() {
    return customer_prefix;
  }

  public Element setCustomer_prefix(String customer_prefix) {
    this.customer_prefix = customer_prefix;
    return this;
  }

  @Override
  public String getTagName() {
    return Constance.element;
  }
  
  @Override
  public String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append(getPrintIndent());
    sb.append("<");
    if(prefix != null)
      sb.append(prefix).append(":");
    sb.append(getTagName());
    if (ref != null) {
      sb.append(" ref=\"");
    } else {
      sb.append(" name=\"").append(name).append("\" ");
      sb.append("type=\"");
    }
    if (customer_prefix != null)
      sb.append(customer_prefix).append(":");
    if (ref == null) {
      sb.append(type).append("\"");
    } else {
      sb.append(ref).append("\"");
    }
    if (minOccurs != null)
      sb.append(" minOccurs=\"").append(minOccurs).append("\"");
    if (maxOccurs != null)
      sb.append(" maxOccurs=\"").append(maxOccurs).append("\"");
    sb.append("/>").append("\n");
    
    return sb.toString();
  }
}
