/*
 * A restriction node whose children are enumeration values. They are kept in the inherited list
 * and printed between its tags, after an optional base attribute.
 */
package com.dc.esb.container.protocol.ws.server.xsd;

public class Restriction extends Cantainer<Enumeration, Restriction>{
  
  @Override
  public String getTagName() {
    return "restriction";
  }

  private String base;

  public String getBase() {
    return base;
  }

  public Restriction setBase(String base) {
    this.base = base;
    return this;
  }
  
  @Override
  public String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append(this.getPrintIndent()).append("<");
    if(getPrefix() != null)
      sb.append(getPrefix()).append(":");
    sb.append(this.getTagName());
    if(base != null)
    {
      sb.append(" base=\"");
  
      // The base value takes the same prefix as the tag, so base string with prefix xs prints
      // base="xs:string". There is no separate prefix for the base type.
      if(getPrefix() != null)
        sb.append(getPrefix()).append(":");
      sb.append(this.base).append("\"");
    }
    // With no enumerations the tag self-closes.
    if(children.size() > 0)
    {
      sb.append(">\n");
      for(int i = 0 ; i < children.size(); i++){
        sb.append(children.get(i).toString());
      }
      sb.append(this.getPrintIndent()).append("</");
      if(getPrefix() != null)
        sb.append(getPrefix()).append(":");
      sb.append(this.getTagName()).append(">\n");
    }else{
      sb.append("/>\n");
    }
    return sb.toString();
  }
  
  /**
   * setChild links the enumeration and gives it this restriction's prefix, so set the prefix
   * before creating values.
   */
  public Enumeration createEnumeration(String value){
    Enumeration e = new Enumeration();
    e.setValue(value);
    setChild(e);
    return e;
  }

}
