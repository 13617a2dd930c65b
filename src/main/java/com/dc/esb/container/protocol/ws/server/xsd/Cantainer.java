/*
 * Generic parent node that keeps children both in insertion order and by name. Every adding method
 * sets the child's parent to this container and copies the container's current prefix into it, so
 * the prefix must be set before children are added. E is the concrete subclass, which lets the
 * setters chain with the right type. The list and the map are independent: setChild fills only the
 * list and setNamed_child only the map. Subclass printing walks the list.
 */
package com.dc.esb.container.protocol.ws.server.xsd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Cantainer<T extends Base,E extends Cantainer> extends Base {

  List<T> children = new ArrayList<T>();
  HashMap<String, T> nameed_children = new HashMap<String, T>();

  public List<T> getChildren() {
    return children;
  }
  
  @SuppressWarnings("unchecked")
  public E setChildren(List<T> children) {
    this.children = children;
    if (children != null && children.size() > 0)
    for (int i = 0; i < children.size(); i++) {
      children.get(i).setParent(this);
      children.get(i).setPrefix(prefix);
    }
    return (E)this;
  }
  
  public T getChild(int index) {
    return children.get(index);
  }
  
  public E setChild(T base,int index) {
    // Index zero is accepted and negative indexes are silently ignored. An index past the list
    // size throws from ArrayList.add.
    if (base != null && index >- 1) {
      children.add(index, base);
      base.setParent(this);
      base.setPrefix(prefix);
    }
    return (E)this;
  }
  
  public E setChild(T base) {
    if (base != null) {
      children.add(base);
      base.setParent(this);
      base.setPrefix(prefix);
    }
    return (E)this;
  }

  public HashMap<String, T> getNameed_children() {
    return nameed_children;
  }

  public E setNameed_children(HashMap<String, T> nameed_children) {
    this.nameed_children = nameed_children;
    if (nameed_children != null && nameed_children.size() > 0) {
      for (Map.Entry<String, T> entry : nameed_children.entrySet()) {
        entry.getValue().setParent(this);
        entry.getValue().setPrefix(prefix);
      }
    }
    return (E)this;
  }
  
  public E setNamed_child(String name, T base) {
    // When the name is already present, the first child stays. The new child is dropped without
    // being linked.
    if (name != null && base != null && !nameed_children.containsKey(name)) {
      nameed_children.put(name, base);
      base.setParent(this);
      base.setPrefix(prefix);
    }
    return (E)this;
  }
  
  public T getChild(String name) {
    return nameed_children.get(name);
  }

}
