package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.DataObject;

import java.util.regex.Pattern;

/**
 * Named parameter; construction rejects a name, value or description made up entirely of the
 * characters ' ; = $.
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
   * matches() needs the whole string to fit, so "a=b" passes and only strings such as "==" or ";$"
   * are rejected.
   */
  protected Pattern pattern = Pattern.compile("[';=$]+");

  public PropertyBean(String name, String value, boolean isStatic, String desc) {
    // A null name throws NullPointerException here, while null or empty value and desc are
    // allowed.
    if (pattern.matcher(name).matches()) {
      throw new IllegalArgumentException("不规范的参数名,不能有特殊字符:" + name);
    }
    if ((value != null) && !("".equals(value)) && pattern.matcher(value).matches()) {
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
