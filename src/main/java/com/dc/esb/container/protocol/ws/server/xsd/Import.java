package com.dc.esb.container.protocol.ws.server.xsd;

/**
 * An XSD import: an include that also names the namespace of the imported schema.
 */
public class Import extends Include<Import> {

  private String namespace;

  public String getNamespace() {
    return namespace;
  }

  public Import setNamespace(String namespace) {
    this.namespace = namespace;
    return this;
  }

  @Override
  public String getTagName() {
    return Constance.import_;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getPrintIndent()).append("<");
    if (prefix != null)
      sb.append(prefix).append(":");
    sb.append(getTagName());
    // Each attribute is written only when it is set, so an import with neither becomes a bare
    // <xsd:import/>.
    if (namespace != null)
      sb.append(" namespace=\"").append(namespace).append("\"");
    if (getSchemaLocation() != null)
      sb.append(" schemaLocation=\"").append(getSchemaLocation()).append("\"");
    sb.append("/>\n");
    return sb.toString();
  }
}
