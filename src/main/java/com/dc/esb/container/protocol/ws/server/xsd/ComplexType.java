/*
 * Models a named complex type. Its compositors, attributes and simple content are kept in the
 * inherited child list, and toString prints them in order between its opening and closing tags.
 * Each create method builds a child with this type's prefix, appends it, registers it by name when
 * a name is given and links the parent. setAll, setChoice and setSequence also remember the
 * compositor in a dedicated field. The prefix is copied when a child is created, so set it on this
 * type first.
 */
package com.dc.esb.container.protocol.ws.server.xsd;

public class ComplexType extends Cantainer<Base, ComplexType> {

  String abstract_;
  String name;
  All all;
  Choice choice;
  Sequence sequence;

  public String getAbstract_() {
    return abstract_;
  }

  public ComplexType setAbstract_(String abstract_) {
    this.abstract_ = abstract_;
    return this;
  }

  public String getName() {
    return name;
  }

  public ComplexType setName(String name) {
    this.name = name;
    return this;
  }

  public All getAll() {
    return all;
  }

  /**
   * The given compositor ends up once in the list: it is removed if present and then appended, so
   * setting the same object again moves it to the end. all must not be null, because its name is
   * read.
   */
  public ComplexType setAll(All all) {
    this.all = all;
    if (children.contains(all))
      children.remove(all);
    // A null name is fine here, because HashMap accepts a null key.
    if(nameed_children.containsKey(all.getName()))
      nameed_children.remove(all.getName());
    children.add(all);
    all.setPrefix(prefix);
    all.setParent(this);
    if(all.getName() != null)
      nameed_children.put(all.getName(), all);
    return this;
  }

  public Choice getChoice() {
    return choice;
  }

  /**
   * Follows the same remove-then-append steps as setAll, for the choice field.
   */
  public ComplexType setChoice(Choice choice) {
    this.choice = choice;
    if (children.contains(choice))
      children.remove(choice);
    if(nameed_children.containsKey(choice.getName()))
      nameed_children.remove(choice.getName());
    children.add(choice);
    choice.setPrefix(prefix);
    choice.setParent(this);
    if(choice.getName() != null)
      nameed_children.put(choice.getName(), choice);
    return this;
  }

  public Sequence getSequence() {
    return sequence;
  }

  /**
   * Follows the same remove-then-append steps as setAll, for the sequence field.
   */
  public ComplexType setSequence(Sequence sequence) {
    this.sequence = sequence;
    if (children.contains(sequence))
      children.remove(sequence);
    if(nameed_children.containsKey(sequence.getName()))
      nameed_children.remove(sequence.getName());
    children.add(sequence);
    sequence.setPrefix(prefix);
    sequence.setParent(this);
    if(sequence.getName() != null)
      nameed_children.put(sequence.getName(), sequence);
    return this;
  }

  @Override
  public String getTagName() {
    return Constance.complexType;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getPrintIndent());
    sb.append("<");
    if (prefix != null)
      sb.append(prefix).append(":");
    sb.append(getTagName());
    sb.append(" name=\"").append(name).append("\"");
    if (children == null || children.size() == 0) {
      sb.append("/>").append("\n");
    } else {
      sb.append(">").append("\n");
      for (int i = 0; i < children.size(); i++) {
        sb.append(children.get(i).toString());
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
   * Registering by name replaces any earlier child with that name in the map, while the list keeps
   * both. setNamed_child instead keeps the first one.
   */
  public Attribute createAttribute(String name,String customer_prefix,String typename){
    Attribute attribute = new Attribute();
    attribute.setPrefix(prefix);
    attribute.setName(name);
    attribute.setCustomer_prefix(customer_prefix);
    attribute.setType(typename);
    children.add(attribute);
    if(name != null)
      nameed_children.put(name, attribute);
    attribute.setParent(this);
    return attribute;
  }
  
  public Sequence createSequence(String name){
    Sequence s = new Sequence();
    s.setPrefix(prefix);
    s.setName(name);
    children.add(s);
    if(name != null)
      nameed_children.put(name, s);
    s.setParent(this);
    return s;
  }
  
  public All createAll(String name){
    All all = new All();
    all.setPrefix(prefix);
    all.setName(name);
    children.add(all);
    if(name != null)
      nameed_children.put(name, all);
    all.setParent(this);
    return all;
  }
  
  public Choice createChoice(String name){
    Choice c = new Choice();
    c.setPrefix(prefix);
    c.setName(name);
    children.add(c);
    if(name != null)
      nameed_children.put(name, c);
    c.setParent(this);
    return c;
  }
  
  /**
   * Unlike the other create methods, the name here only serves as the map key; the SimpleContent
   * itself is given no name.
   */
  public SimpleContent createSimpleContent(String name)
  {
    SimpleContent sc = new SimpleContent();
    sc.setParent(this);
    sc.setPrefix(prefix);
    children.add(sc);
    if(name != null)
      nameed_children.put(name, sc);
    return sc;
      
  }
}
