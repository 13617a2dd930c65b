/*
 * Represents one monitor parameter: location, name, value, validity flag, description and cluster
 * type, with static constants naming the matching keys. The constructor sets location and value to
 * "" and isValid to "Y", while name, description and cluster type start null; equals relies on
 * that split. toMonitorParamBean copies everything into the view bean and toString lists the
 * non-empty parts.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitorParamMng.MonitorParamBean;

public class MonitorParam
{
 
  private static final MyLog log = MyLogHelper.getFactory().getLog(MonitorParam.class);
    // keys
  public static String PARAM_LOCATION = "location";
  public static String PARAM_NAME = "paramname";
  public static String PARAM_VALUE = "paramvalue";
  public static String PARAM_ISVALID = "isvalid";
  public static String PARAM_DESC = "description";
  public static String PARAM_CLUSTER = "clustertype";
  
  //集群标识
  private String clusterType;

  public String getClusterType()
  {
    return clusterType;
  }

  public void setClusterType(String clusterType)
  {
    this.clusterType = clusterType;
  }

  public MonitorParam()
  {
    // isValid defaults to "Y", so a new parameter counts as valid until set otherwise.
    this.location = "";
    this.paramValue = "";
    this.isValid = "Y";
  }

  // values
  private String location;
  private String paramName;

  public String getLocation()
  {
    return location;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  public String getParamName()
  {
    return paramName;
  }

  public void setParamName(String paramname)
  {
    this.paramName = paramname;
  }
  private String paramValue;
  private String description;

  public String getParamValue()
  {
    return paramValue;
  }

  public void setParamValue(String paramValue)
  {
    this.paramValue = paramValue;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  private String isValid;

  public String getIsValid()
  {
    return isValid;
  }

  public void setIsValid(String isValid)
  {
    this.isValid = isValid;
  }

  /**
   * 将监控参数对象转换为视图对象
   * @return 监控参数对象转换为视图对象
   */
  public MonitorParamBean toMonitorParamBean(){
    // location goes to the view's locationId; all six fields are copied as they are.
    MonitorParamBean temp = new MonitorParamBean();
    temp.setClusterType(this.clusterType);
    temp.setLocationId(this.location);
    temp.setParamName(this.paramName);
    temp.setParamValue(this.paramValue);
    temp.setDescription(this.description);
    temp.setIsValid(this.isValid);
    
    return temp;
  }
  
  /**
   * Skips null or empty fields and never shows location or description; e.g. name "a" and value
   * "1" on a fresh object give 监控参数名称:a;监控参数值:1;是否生效:Y;.
   */
  public String toString()
  {
  	StringBuffer buffer=new StringBuffer();
    if (paramName != null && !"".equals(paramName))
    	buffer.append("监控参数名称:" + paramName + ";");
    if (paramValue != null && !"".equals(paramValue))
    	buffer.append("监控参数值:" + paramValue + ";");
    if (clusterType != null && !"".equals(clusterType))
    	buffer.append("集群类型:" + clusterType + ";");
    if (isValid != null && !"".equals(isValid))
    	buffer.append("是否生效:" + isValid + ";");
    return buffer.toString();
  }
  
  /**
   * A cluster type or name left null equals only null. Throws NullPointerException if location,
   * paramValue or isValid of this object is set to null; description is not compared. hashCode is
   * not overridden.
   */
  public boolean equals(Object obj){
  	if(obj instanceof MonitorParam){
  		MonitorParam temp=(MonitorParam)obj;
  		// Fields the constructor leaves null get the null-safe form; those it fills with a default
  		// are compared directly.
  		if(this.clusterType==null?temp.getClusterType()!=null:!this.clusterType.equals(temp.getClusterType()))
  			return false;
  		if(!this.location.equals(temp.getLocation()))
  			return false;
  		if(this.paramName==null?temp.getParamName()!=null:!this.paramName.equals(temp.getParamName()))
  			return false;
  		if(!this.paramValue.equals(temp.getParamValue()))
  			return false;
  		if(!this.isValid.equals(temp.getIsValid()))
  			return false;
  		return true;
  	}else{
  		return false;
  	}
  }
}
