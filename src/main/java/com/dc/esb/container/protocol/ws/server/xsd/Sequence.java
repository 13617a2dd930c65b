package com.dc.esb.container.protocol.ws.server.xsd;

/**
 * Renders as an XSD sequence group of elements; the name only keys the group in its parent.
 */
public class Sequence extends Cantainer<Base, Sequence> {

  String name;

  public String getName() {
    return name;
  }

  public Sequence setName(String name) {
    this.name = name;
    return this;
  }

  @Override
  public String getTagName() {
    return Constance.sequence;
  }

  /**
   * Adds an element that uses this sequence's prefix for its tag. customer_prefix qualifies its
   * type, and the element is keyed by its name.
   */
  public Element createElement(String name, String customer_prefix, String typename) {
    Element e = new Element();
    e.setPrefix(prefix);
    e.setName(name);
    e.setCustomer_prefix(customer_prefix);
    e.setType(typename);
    setNamed(name, e);
    return e;
  }

  /**
   * Adds an element by reference, keyed by the ref rather than by a name.
   */
  public Element createElement(String ref, String customer_prefix) {
    Element e = new Element();
    e.setPrefix(prefix);
    e.setRef(ref);
    e.setCustomer_prefix(customer_prefix);
    setNamed(ref, e);
    return e;
  }

  /**
   * Every child goes into the rendering list in order and gets this sequence as its parent. Only a
   * child with a non-null name is also keyed.
   */
  private void setNamed(String name, Base e) {
    children.add(e);
    if (name != null)
      nameed_children.put(name, e);
    e.setParent(this);
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getPrintIndent()).append("<");
    if (prefix != null)
      sb.append(prefix).append(":");
    sb.append(getTagName());
    if (children.size() == 0) {
      sb.append("/>\n");
    } else {
      sb.append(">\n");
      for (int i = 0; i < children.size(); i++) {
        sb.append(children.get(i).toString());
      }
      sb.append(getPrintIndent()).append("</");
      if (prefix != null)
        sb.append(prefix).append(":");
      sb.append(getTagName()).append(">\n");
    }
    return sb.toString();
  }
}
