/*
 * Root of the schema node tree. Each node keeps a parent link, a prefix and an id, and names its
 * own tag. The fluent setters return the node so calls can be chained.
 */
package com.dc.esb.container.protocol.ws.server.xsd;

public abstract class Base {
  Base parent;
  int indent = 0;
  String id;
  String prefix;
  
  public abstract String getTagName();
  
  public String getPrefix() {
    return prefix;
  }

  public Base setPrefix(String prefix) {
    this.prefix = prefix;
    return this;
  }

  public String getId() {
    return id;
  }

  public Base setId(String id) {
    this.id = id;
    return this;
  }

  public Base getParent() {
    return parent;
  }

  public Base setParent(Base parent) {
    this.parent = parent;
    return this;
  }

  /**
   * This reads the parent's stored indent field, not its getIndent(). The depth is right only when
   * the parent has already computed its own, which happens when toString prints the tree from the
   * top down.
   */
  public int getIndent() {
    if (parent != null)
      indent = parent.indent + 1;
    return indent;
  }

  public void setIndent(int indent) {
    this.indent = indent;
  }

  public StringBuffer getPrintIndent() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < getIndent(); i++) {
      sb.append(Constance.indent_str);
    }
    return sb;
  }

}
