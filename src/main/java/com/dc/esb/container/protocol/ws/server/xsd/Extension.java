package com.dc.esb.container.protocol.ws.server.xsd;

/**
 * The extension of a simple content: a base type and the attributes added to it; the prefix also
 * qualifies the base type.
 */
public class Extension extends Cantainer<Attribute, Extension> {

  private String base;

  public String getBase() {
    return base;
  }

  public Extension setBase(String base) {
    this.base = base;
    return this;
  }

  @Override
  public String getTagName() {
    return "extension";
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getPrintIndent()).append("<");
    if (prefix != null)
      sb.append(prefix).append(":");
    sb.append(getTagName());
    if (base != null) {
      sb.append(" base=\"");
      // The base takes the element's own prefix, so it must come from the same namespace as the
      // XSD tags, e.g. base="xsd:string".
      if (prefix != null)
        sb.append(prefix).append(":");
      sb.append(base).append("\"");
    }
    // With no attributes the tag closes itself; otherwise each attribute writes its own line.
    if (children.size() > 0) {
      sb.append(">\n");
      for (int i = 0; i < children.size(); i++) {
        sb.append(children.get(i).toString());
      }
      sb.append(getPrintIndent()).append("</");
      if (prefix != null)
        sb.append(prefix).append(":");
      sb.append(getTagName()).append(">\n");
    } else {
      sb.append("/>\n");
    }
    return sb.toString();
  }
}
