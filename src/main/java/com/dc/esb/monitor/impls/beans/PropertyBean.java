package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.DataObject;

import java.util.regex.Pattern;

/**
 * Named parameter; construction rejects a name or value that holds any of the characters ' ; = $,
 * and a description made up entirely of them.
 */
public class PropertyBean extends DataObject {
  private String name;
  private String value;
  private String desc;
  private boolean isStatic;
  
  public boolean isStatic() {
    return isStatic;
  }

  /**
   * find() rejects a name or value holding any of these characters; the description is checked with
   * matches(), which needs the whole string to fit, so a description "a=b" passes.
   */
  protected Pattern pattern = Pattern.compile("[';=$]+");

  public PropertyBean(String name, String value, boolean isStatic, String desc) {
    // A null name throws NullPointerException here, while null or empty value and desc are
    // allowed.
    if (pattern.matcher(name).find()) {
      throw new IllegalArgumentException("不规范的参数名,不能有特殊字符:" + name);
    }
    if ((value != null) && !("".equals(value)) && pattern.matcher(value).find()) {
      throw new IllegalArgumentException("不规范的参数值,不能有特殊字符:" + value);
    }
    if ((desc != null) && !("".equals(desc)) && pattern.matcher(desc).matches()) {
      throw new IllegalArgumentException("不规范的参数描述,参数描述:" + desc);
    }
    this.name = name;
    this.value = value;
    this.desc = desc;
    this.isStatic = isStatic;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getDesc() {
    return desc;
  }

  /**
   * Setters skip the pattern check done by the constructor.
   */
  public void setName(String name) {
    this.name = name;
  }

  public void setStatic(boolean isStatic) {
    this.isStatic = isStatic;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("name:[");
    sb.append(this.getName());
    sb.append("]\tdescription:[");
    sb.append(this.getDesc());
    sb.append("]\tdefaultValue:[");
    sb.append(this.getValue());
    sb.append("]\tisStatic:[");
    sb.append(this.isStatic());
    sb.append("]\tisStatic:[");
    sb.append(this.isStatic());
    sb.append("]");

    return sb.toString();
  }

}
