/*
 * A self-closing include tag with an optional schemaLocation. The type parameter lets subclasses
 * chain setters that return their own type. isnew defaults to true and is touched here only by its
 * accessors.
 */
package com.dc.esb.container.protocol.ws.server.xsd;

public class Include<T extends Include> extends Base {

  private String schemaLocation;
  private boolean isnew = true;
  
  public String getSchemaLocation() {
    return schemaLocation;
  }

  @SuppressWarnings("unchecked")
  public T setSchemaLocation(String schemaLocation) {
    this.schemaLocation = schemaLocation;
    return (T)this;
  }

  @Override
  public String getTagName() {
    return "include";
  }
  
  @Override
  public String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append(getPrintIndent());
    sb.append("<");
    if(prefix != null)
      sb.append(prefix).append(":");
    sb.append(getTagName());
    if(schemaLocation != null)
      sb.append(" schemaLocation=\"").append(schemaLocation).append("\"");
    sb.append("/>").append("\n");
    return sb.toString();
  }

  public boolean isIsnew() {
    return isnew;
  }

  @SuppressWarnings("unchecked")
  public T setIsnew(boolean isnew) {
    this.isnew = isnew;
    return (T)this;
  }
  

}
