/*
 * A simpleContent node that wraps one extension or one restriction. usewhich records which setter
 * ran last and decides what toString prints; when neither has been set, the tag self-closes. The
 * setters push this node's prefix into the chosen child.
 */
package com.dc.esb.container.protocol.ws.server.xsd;

import java.util.List;

public class SimpleContent extends Base{

  @Override
  public String getTagName() {
    return "simpleContent";
  }

  enum WHICH {
    extension,
    restriction,
    null_
  }

  private WHICH usewhich = WHICH.null_;

  private Extension extension;
  private Restriction restriction;

  public Extension getExtension() {
    return extension;
  }

  /**
   * extension must not be null, because its prefix field is written.
   */
  public SimpleContent setExtension(Extension extension) {
    this.extension = extension;
    extension.prefix = prefix;
    usewhich = WHICH.extension;
    return this;
  }

  public Restriction getRestriction() {
    return restriction;
  }

  public SimpleContent setRestriction(Restriction restriction) {
    this.restriction = restriction;
    if (restriction != null)
      restriction.prefix = prefix;
    usewhich = WHICH.restriction;
    return this;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.getPrintIndent()).append("<");

    if (prefix != null)
      sb.append(prefix).append(":");
    sb.append(getTagName());

    // Only the branch named by usewhich is printed, so an extension set earlier is ignored once
    // setRestriction runs, and the reverse.
    if (usewhich.equals(WHICH.extension)) {
      sb.append(">\n");
      sb.append(extension.toString());
      sb.append(this.getPrintIndent()).append("</");
      if (getPrefix() != null)
        sb.append(prefix).append(":");
      sb.append(getTagName()).append(">\n");
    } else if (usewhich.equals(WHICH.restriction)) {
      sb.append(">\n");
      sb.append(restriction.toString());
      sb.append(this.getPrintIndent()).append("</");
      if (prefix != null)
        sb.append(prefix).append(":");
      sb.append(getTagName()).append(">\n");
    } else {
      sb.append("/>\n");
    }
    return sb.toString();
  }
  
  /**
   * Parent and prefix are set on the extension before the base and attributes are applied, so
   * those later calls see them. The base is applied only when it is not null.
   */
  public Extension createExtension(String base,List<Attribute> attrs){
    Extension e = new Extension();
    e.setParent(this);
    e.setPrefix(prefix);
    if(base != null)
      e.setBase(base);
    if(attrs != null){
      e.setChildren(attrs);
    }
    this.setExtension(e);
    return e;
  }
}
