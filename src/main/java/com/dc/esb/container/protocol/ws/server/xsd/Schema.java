/*
 * Root of the schema tree. The constructor's prefix becomes the XML Schema namespace prefix and is
 * copied into every node created through it. Top-level elements, attributes and complex types go
 * into the inherited child list. Includes and imports live in a separate list that toString prints
 * before the children. Extra namespace declarations are kept under full xmlns attribute names and
 * written onto the schema tag. toString emits the XML declaration and then the whole nested
 * document, with each child printing itself.
 */
package com.dc.esb.container.protocol.ws.server.xsd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Schema extends Cantainer<Base, Schema> {
  
  public Schema(String w3c_prefix){
    this.prefix = w3c_prefix;
  }

  String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
  String elementFormDefault = "qualified";
  String attributeFormDefault = "unqualified";
  String targetNameSpace;
  /**
   * Keys are full attribute names such as xmlns:tns or plain xmlns, as normalized by the setters,
   * so toString writes them verbatim.
   */
  HashMap<String,String> prefix_namespace = new HashMap<String,String>(0);
  
  private String w3c_xmlns(){
    // With no prefix, the XML Schema namespace becomes the default namespace.
    return prefix == null ? "xmlns=\"http://www.w3.org/2001/XMLSchema\"" : "xmlns:" + prefix + "=\"http://www.w3.org/2001/XMLSchema\"";
  }
  HashMap<String,String> customer_xmlsn = new HashMap<String,String>();

  List<? extends Include> includes_imports = new ArrayList<Include>();

  public String getElementFormDefault() {
    return elementFormDefault;
  }

  public void setElementFormDefault(String elementFormDefault) {
    this.elementFormDefault = elementFormDefault;
  }

  public String getAttributeFormDefault() {
    return attributeFormDefault;
  }

  public void setAttributeFormDefault(String attributeFormDefault) {
    this.attributeFormDefault = attributeFormDefault;
  }

  @Override
  public String getTagName() {
    return Constance.schema;
  }

  public String getTargetNameSpace() {
    return targetNameSpace;
  }

  public Schema setTargetNameSpace(String targetNameSpace) {
    this.targetNameSpace = targetNameSpace;
    return this;
  }
  
  @SuppressWarnings("unchecked")
  public <T extends Include> ArrayList<T> getIncludes_imports() {
    return (ArrayList<T>) includes_imports;
  }

  @SuppressWarnings("unchecked")
  public <T extends Include> void setIncludes_imports(ArrayList<T> includes_imports) {
    this.includes_imports = includes_imports;
  }
  
  public <T extends Include> void setInclude_import(T includes_imports){
    ((ArrayList<T>)this.includes_imports).add(includes_imports);
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(header);
    sb.append(this.getPrintIndent());
    sb.append("<");
    if(prefix != null)
      sb.append(prefix).append(":");
    sb.append(getTagName()).append(" ").append(w3c_xmlns());
    // This iterates a HashMap, so namespace declarations can appear in any order.
    Iterator<Map.Entry<String, String>> i = prefix_namespace.entrySet().iterator();
      
    while(i.hasNext()){
      Map.Entry<String, String> e = i.next();
      sb.append(" ").append(e.getKey()).append("=\"").append(e.getValue()).append("\"");
    }
    // targetNamespace is always written and shows as the text null when unset.
    sb.append(" ").append("targetNamespace=\"").append(getTargetNameSpace()).append("\"");
    
    if (elementFormDefault != null)
      sb.append(" elementFormDefault=\"").append(elementFormDefault).append("\"");
    if (attributeFormDefault != null)
      sb.append(" attributeFormDefault=\"").append(attributeFormDefault).append("\"");
    // Emptiness is judged by the children alone. A schema holding only imports prints a
    // self-closing tag, and its imports are not written.
    if (children == null || children.size() == 0) {
      sb.append("/>").append("\n");
    } else {
      sb.append(">").append("\n");
      for(int j = 0 ; j < includes_imports.size(); j++){
        sb.append(includes_imports.get(j).toString());
      }
      
      for (int j = 0; j < children.size(); j++) {
        sb.append(children.get(j).toString());
      }
      sb.append(getPrintIndent());
      sb.append("</");
      if (prefix != null)
        sb.append(prefix).append(":");
      sb.append(getTagName()).append(">").append("\n");
    }
    return sb.toString();
  }
  
 
  /**
   * Example: createElement("age", "xs", "int") on a schema with prefix xs yields <xs:element
   * name="age" type="xs:int"/>, indented one tab because the schema sits at depth zero.
   */
  public Element createElement(String name,String customer_prefix,String typename){
    Element e = new Element();
    e.setPrefix(prefix);
    e.setName(name);
    e.setCustomer_prefix(customer_prefix);
    e.setType(typename);
    children.add(e);
    if(name != null)
      nameed_children.put(name, e);
    e.setParent(this);
    return e;
  }
  
  /**
   * This is the reference overload. The ref doubles as the map key, so a ref element and a named
   * element with the same string overwrite each other in the map.
   */
  public Element createElement(String ref,String customer_prefix){
    Element e = new Element();
    e.setPrefix(prefix);
    e.setRef(ref);
    e.setCustomer_prefix(customer_prefix);
    children.add(e);
    if(ref != null)
      nameed_children.put(ref, e);
    e.setParent(this);
    return e;
  }
  
  public Attribute createAttribute(String name,String customer_prefix,String typename){
    Attribute a = new Attribute();
    a.setPrefix(prefix);
    a.setName(name);
    a.setCustomer_prefix(customer_prefix);
    a.setType(typename);
    children.add(a);
    if(name != null)
      nameed_children.put(name, a);
    a.setParent(this);
    return a;
  }
  
  public ComplexType createComplexType(String name){
    ComplexType c = new ComplexType();
    c.setPrefix(prefix);
    c.setName(name);
    children.add(c);
    if(name != null)
      nameed_children.put(name, c);
    c.setParent(this);
    return c;
  }
  
  /**
   * Imports go only into includes_imports, never into the child list or the name map, and they
   * take the schema's prefix.
   */
  public Import createImport(String namespace, String schemaLocation){
    Import import_ = new Import();
    import_.setPrefix(prefix);
    import_.setNamespace(namespace);
    import_.setSchemaLocation(schemaLocation);
    import_.setParent(this);
    ((ArrayList<Include>)includes_imports).add(import_);
    return import_;
  }
  
  /**
   * Builds a small sample and prints it: a string element, a complex type whose sequence holds age
   * and sex, and an element typed by that complex type with no type prefix.
   */
  public static void main(String...strings) {
    String w3c_prefix = "xs";
    Schema s = new Schema(w3c_prefix);
    s.createElement("person_name", w3c_prefix, "string");
    ComplexType personType  = s.createComplexType("personType");
    Sequence sequence = personType.createSequence(null);
    sequence.createElement("age", w3c_prefix, "int");
    sequence.createElement("sex", w3c_prefix, "string");
    s.createElement("person", null, personType.getName());
    System.out.println(s.toString());
  }

  public HashMap<String, String> getPrefix_namespace() {
    return prefix_namespace;
  }

  /**
   * Accepts either form: tns is looked up as xmlns:tns, while a key already starting with xmlns is
   * used as is. prefix must not be null.
   */
  public String namespace_by_prefix(String prefix){
    if(!prefix.startsWith("xmlns")){
      prefix = "xmlns:" + prefix;
    }
    return prefix_namespace.get(prefix);
  }
  
  /**
   * Merges the entries into the existing map instead of replacing it, adding xmlns: to bare keys.
   * A null map or a null key throws.
   */
  public Schema setPrefix_namespace(HashMap<String, String> prefix_namespace) {
    Iterator<Map.Entry<String, String>> i = prefix_namespace.entrySet().iterator();
    while(i.hasNext()){
      Map.Entry<String, String> e = i.next();
      String prefix = e.getKey();
      if(!prefix.startsWith("xmlns")){
        prefix = "xmlns:" + prefix;
      }
      this.prefix_namespace.put(prefix, e.getValue());
    }
    return this;
  }

  /**
   * A null prefix declares the default namespace, unless the namespace is null or empty. An empty
   * prefix is ignored. Otherwise the key is normalized, so tns becomes xmlns:tns. A null namespace
   * with a real prefix is still stored and prints as the text null.
   */
  public Schema setPrefix_namespace(String prefix , String namespace) {
    if(prefix == null){
      if(namespace == null || "".equals(namespace)){
        return this;
      }
      prefix = "xmlns";
      this.prefix_namespace.put(prefix, namespace);
    }else{
      if("".equals(prefix)){
        return this;
      }
      if(!prefix.startsWith("xmlns")){
        prefix = "xmlns:" + prefix;
      }
      this.prefix_namespace.put(prefix, namespace);
    }
    return this;
  }
  

}
