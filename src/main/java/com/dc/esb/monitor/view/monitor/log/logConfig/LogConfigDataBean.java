/*
 * Holds log settings and location configuration for the log configuration page, along with
 * validation messages for the form. Each string setter turns null into "" and trims its input, so
 * the getters of those fields return a non-null, trimmed value once set. getConfigInfo hides the
 * stored info while configType is "local", and valueCopy pushes the location, config and
 * validation fields from this bean into another.
 */
package com.dc.esb.monitor.view.monitor.log.logConfig;

import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

public class LogConfigDataBean extends DataBean
{
    //日志库的正常输出级别，info，warn，debug，error，fatal
    private String logLevel = "info";
    //日志保存路径,,如：d://B//log.txt
    private String savePath = "";
	//日志保存名,如：testlog
	private String fileName = "";
	//日志容量,如：2MB
	private String maxFileSize = "";
	//日志份数,如：10
	private String maxBackupIndex = "";
	//日志数据库保存
    private String sql = "insert into esblog(nodeid,date,classname,threadname,codenum,level,message) values()";
    /**
     * Default line layout of the log output, kept verbatim as a string.
     */
    private String conversionpattern = "%d{yyyy-MM-dd HH:mm:ss SSS}|%c{1}|[%t]|(%F:%L)|%-5p|%m%n";
    //私有的属性
    private String[] selectAppenders = null;
    /**
     * Only locationId, configType and configInfo are marked for Gson exposure.
     */
    @Expose
    private String locationId;
    @Expose
    private String configType = "local";
    @Expose
    private String configInfo;
    

	public String getLogLevel() {
		return this.logLevel;
	}
	public void setLogLevel(String logLevel)
	{
		if(logLevel==null)
		    logLevel="";
		this.logLevel = logLevel.trim();
	}

	public String getSavePath() 
	{
		return this.savePath;
	}

	public void setSavePath(String savePath) 
	{
        if(savePath==null)
        	savePath="";
		this.savePath = savePath.trim();
	}

	public String getFileName()
	{
		return this.fileName;
	}
	public void setFileName(String fileName)
	{
		if(fileName==null)
		    fileName="";
		this.fileName = fileName.trim();
	}

	public String getMaxFileSize() 
	{
		return this.maxFileSize;
	}

	public void setMaxFileSize(String maxFileSize)
	{
		if(maxFileSize==null)
			maxFileSize="";
		this.maxFileSize = maxFileSize.trim();
	}

	public String getMaxBackupIndex()
	{
		return this.maxBackupIndex;
	}
	public void setMaxBackupIndex(String maxBackupIndex)
	{
		if(maxBackupIndex==null)
			maxBackupIndex="";
		this.maxBackupIndex = maxBackupIndex.trim();
	}

	public String getSql()
	{
		return this.sql;
	}
	public void setSql(String sql) 
	{
		if(sql==null)
			sql="";
		this.sql = sql.trim();
	}

	public String getConversionpattern() 
	{
		return this.conversionpattern;
	}

	public void setConversionpattern(String conversionpattern)
	{
		if(conversionpattern==null)
			conversionpattern="";
		this.conversionpattern = conversionpattern.trim();
	}

	public String[] getSelectAppenders()
	{
		return this.selectAppenders;
	}
	
	public void setSelectAppenders(String[] appenders)
	{
		this.selectAppenders = appenders;
	}

	public String getLocationId()
	{
		return this.locationId;
	}
	
	/**
	 * Null becomes "" and surrounding spaces are removed, so " n1 " is stored as "n1".
	 */
	public void setLocationId(String value)
	{
		if(value==null)
			value="";
		this.locationId = value.trim();
	}
	
	
	public String getConfigType()
	{
		return configType;
	}
	public void setConfigType(String value)
	{
		if(value==null)
			value="";
		this.configType = value.trim();
	}

	/**
	 * Returns "" whenever configType is "local", the default, even if configInfo holds text;
	 * configType never becomes null through its setter.
	 */
	public String getConfigInfo() 
	{
		if(configType.equals("local"))
			return "";
		return configInfo;
	}
	public void setConfigInfo(String value)
	{
		if(value==null)
			value="";
		this.configInfo = value.trim();
	}
	
	//以下是验证环节的输入输出
    private String serviceIdAlert = "";
	private String tokenTotalQuantityAlert = "";
	private boolean serviceIdIsValid = false;
	private boolean tokenTotalQuantityIsValid = false;
	private final String IMAGE_ALERT = "status_alert.gif";
	private final String IMAGE_BLANK = "status_blank.gif";
	
	public String getServiceIdAlert()
	{
		return this.serviceIdAlert;
	}
	/**
	 * Unlike the other setters there is no null guard, so a null value throws NullPointerException
	 * on trim.
	 */
	public void SetServiceIdAlert(String value)
	{
		this.serviceIdAlert=value.trim();
	}

	/**
	 * An empty alert gives the blank image and any other text gives the alert image.
	 */
	public String getServiceIdAlertImage()
	{
		return this.serviceIdAlert.equals("")? IMAGE_BLANK:IMAGE_ALERT;
	}

	public String getTokenTotalQuantityAlert()
	{
		return this.tokenTotalQuantityAlert;
	}
	public void SetTokenTotalQuantityAlert(String value)
	{
		this.tokenTotalQuantityAlert=value.trim();
	}
	
	public String getTokenTotalQuantityAlertImage()
	{
		return this.tokenTotalQuantityAlert.equals("")? IMAGE_BLANK:IMAGE_ALERT;
	}
	
	public boolean getServiceIdisValid()
	{
		return serviceIdIsValid;
	}
	public void SetServiceIdisValid(boolean value)
	{
		this.serviceIdIsValid=value;
	}

	public boolean getTokenTotalQuantityIsValid()
	{
		return tokenTotalQuantityIsValid;
	}
	public void SetTokenTotalQuantityIsValid(boolean value)
	{
		this.tokenTotalQuantityIsValid=value;
	}
	
	@Override
	public void valueCopy(DataBean dataBean)
	{
		LogConfigDataBean bean = (LogConfigDataBean)dataBean;
		super.valueCopy(dataBean);
		bean.locationId=this.locationId;
		bean.configType=this.configType;
		bean.configInfo=this.configInfo;
		bean.serviceIdAlert = this.serviceIdAlert;
		bean.tokenTotalQuantityAlert = this.tokenTotalQuantityAlert;
		bean.serviceIdIsValid = this.serviceIdIsValid;
		bean.tokenTotalQuantityIsValid = this.tokenTotalQuantityIsValid;
    }
}
