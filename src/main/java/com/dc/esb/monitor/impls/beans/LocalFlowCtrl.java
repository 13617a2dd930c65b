/*
 * Carries one local flow-control rule as strings: location, control id, channel and service ids,
 * dimension, keyword, token total quantity, the date-range fields and node id. The static
 * constants hold the key names for these fields. Every value field starts as an empty string, so
 * equals and toString work on a fresh object. toLocalFlowCtrlBean copies the rule into the view
 * bean.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.flowControl.localflowctrl.LocalFlowCtrlBean;

public class LocalFlowCtrl
{
  private static final MyLog log = MyLogHelper.getFactory().getLog(LocalFlowCtrl.class);
    // keys
    public static String LOCATION = "location";
    /**
     * The key names are public static but not final, so assigning one changes it for every user of
     * the class.
     */
    public static String CONTROL_ID = "controlid";
    public static String CHANNEL_ID = "channelid";
    public static String SERVICE_ID = "serviceid";
    public static String DIMENSION = "dimension";
    public static String KEYWORD = "keyword";
    public static String TOKEN_TOTAL_QUANTITY = "tokentotalquantity";
    public static String IN_MULTIDATE = "inMultiDate";
    public static String IN_DATE = "inDate";
    public static String IN_WEEK = "inWeek";
    public static String IN_MONTH = "inMonth";
    public static String IN_YEAR = "inYear";
    public static String NODEID = "nodeid";

    // values
    private String location;
    /**
     * Both these initializers and the constructor set "", so no field is null until a setter
     * stores null.
     */
    private String controlId = "";
    private String channelId = "";
    private String serviceId = "";
    private String dimension = "";
    private String keyword = "";
    private String tokenTotalQuantity = "";
    private String inMultiDate = "";
    private String inDate = "";
    private String inWeek = "";
    private String inMonth = "";
    private String inYear = "";
    private String nodeid = "";

    
    /**
     * location has no field initializer and gets "" only here.
     */
    public LocalFlowCtrl()
    {
      this.location = "";
      this.controlId = "";
      this.channelId = "";
      this.serviceId = "";
      this.dimension = "";
      this.keyword = "";
      this.tokenTotalQuantity = "";
      this.inMultiDate = "";
      this.inDate = "";
      this.inWeek = "";
      this.inMonth = "";
      this.inYear = "";
      this.nodeid = "";
    }
    
    public String getNodeid()
    {
      return nodeid;
    }
    
    public void setNodeid(String nodeid)
    {
      this.nodeid = nodeid;
    }
    
    public String getControlId()
    {
      return controlId;
    }

    public void setControlId(String controlId)
    {
      this.controlId = controlId;
    }

    public String getChannelId()
    {
      return channelId;
    }

    public void setChannelId(String channelId)
    {
      this.channelId = channelId;
    }

    public String getServiceId()
    {
      return serviceId;
    }

    public void setServiceId(String serviceId)
    {
      this.serviceId = serviceId;
    }

    /**
     * Kept as a string; no numeric parsing or range check happens here.
     */
    public String getTokenTotalQuantity()
    {
      return tokenTotalQuantity;
    }

    public void setTokenTotalQuantity(String tokenTotalQuantity)
    {
      this.tokenTotalQuantity = tokenTotalQuantity;
    }

    /**
     * Date-range fields are free text; toString shows only those that are non-null and non-empty.
     */
    public String getInMultiDate()
    {
      return inMultiDate;
    }

    public void setInMultiDate(String inMultiDate)
    {
      this.inMultiDate = inMultiDate;
    }

    public String getInDate()
    {
      return inDate;
    }

    public void setInDate(String inDate)
    {
      this.inDate = inDate;
    }

    public String getInWeek()
    {
      return inWeek;
    }

    public void setInWeek(String inWeek)
    {
      this.inWeek = inWeek;
    }

    public String getInMonth()
    {
      return inMonth;
    }

    public void setInMonth(String inMonth)
    {
      this.inMonth = inMonth;
    }

    public String getInYear()
    {
      return inYear;
    }

    public void setInYear(String inYear)
    {
      this.inYear = inYear;
    }

    public String getLocation()
    {
      return location;
    }

    public void setLocation(String location)
    {
      this.location = location;
    }

    public String getDimension()
    {
      return dimension;
    }

    public void setDimension(String dimension)
    {
      this.dimension = dimension;
    }

    public String getKeyword()
    {
      return keyword;
    }

    public void setKeyword(String keyword)
    {
      this.keyword = keyword;
    }

    /**
     * 将本地控流信息对象转换为相应的视图对象
     * @return 相应的视图对象
     */
    public LocalFlowCtrlBean toLocalFlowCtrlBean()
    {
      LocalFlowCtrlBean temp = new LocalFlowCtrlBean();
      temp.setLocation(this.location);
      // The view's channel id is filled from dimension and its service id from keyword; channelId,
      // serviceId and nodeid are not copied.
      temp.setChannelId(this.dimension);
      temp.setControlId(this.controlId);
      temp.setServiceId(this.keyword);
      temp.setTokenTotalQuantity(this.tokenTotalQuantity);
      temp.setInDate(this.inDate);
      temp.setInMonth(this.inMonth);
      temp.setInMultiDate(this.inMultiDate);
      temp.setInWeek(this.inWeek);
      temp.setInYear(this.inYear);
      return temp;
    }
   
    /**
     * Lists only the non-empty time fields, each as label, value and semicolon; e.g. inDate "1"
     * and inYear "2" give 天:1;年:2;, and a fresh object gives an empty string.
     */
    public String toString()
    {
    		StringBuffer buffer=new StringBuffer();
        if (inMultiDate != null && !"".equals(inMultiDate))
        	buffer.append("时间段:" + inMultiDate + ";");
        if (inDate != null && !"".equals(inDate))
        	buffer.append("天:" + inDate + ";");
        if (inWeek != null && !"".equals(inWeek))
        	buffer.append("周:" + inWeek + ";");
        if (inMonth != null && !"".equals(inMonth))
        	buffer.append("月:" + inMonth + ";");
        if (inYear != null && !"".equals(inYear))
        	buffer.append("年:" + inYear + ";");
        return buffer.toString();
    }
    
    /**
     * Compares only location, controlId, dimension, keyword and tokenTotalQuantity; channelId,
     * serviceId, nodeid and the date fields are ignored. Throws NullPointerException if one of the
     * five compared fields of this object was set to null, while a null on the other object just
     * yields false. hashCode is not overridden.
     */
    public boolean equals(Object obj)
    {
    		if(obj instanceof LocalFlowCtrl){
    			LocalFlowCtrl temp=(LocalFlowCtrl)obj;
    			if(!this.location.equals(temp.getLocation()))
    				return false;
    			if(!this.controlId.equals(temp.getControlId()))
    				return false;
    			if(!this.dimension.equals(temp.getDimension()))
    				return false;
    			if(!this.keyword.equals(temp.getKeyword()))
    				return false;
    			if(!this.tokenTotalQuantity.equals(temp.getTokenTotalQuantity()))
    				return false;
    			return true;
    		}else{
    			return false;
    		}
    }
}
