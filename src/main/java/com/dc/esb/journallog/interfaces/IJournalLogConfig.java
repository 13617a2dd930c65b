/*
 * Describes journal log settings: save type, save path, maximum file size, conversion pattern,
 * file name and SQL, each with a property key under one shared prefix. It also covers a file count
 * and key-value maps of flow flags, flow locations and log locations, which are exposed as
 * Properties.
 */
package com.dc.esb.journallog.interfaces;

import java.util.Properties;

/** 
 * 交易日志配置接口
 **/
public interface IJournalLogConfig {
	
	public static final String SAVETYPE    		 = "com.renribex.esb.journallog.savetype";
	public static final String SAVEPATH          = "com.renribex.esb.journallog.savepath";
	public static final String MAXFILESIZE		 = "com.renribex.esb.journallog.maxfilesize";
	public static final String CONVERSIONPATTER  = "com.renribex.esb.journallog.conversionpatter";
	public static final String FILENAME			 = "com.renribex.esb.journallog.filename";
	public static final String SQL				 = "com.renribex.esb.journallog.sql";
	
	public int getFileCount();
	
	public String getSaveType();
	
	public String getSavePath();
	
	public long getMaxFileSize();
	
	public String getConversionPatter();
	
	public String getFileName();
	
	public String getSql();
	
	public Properties getFlowFlags();
	
	public Properties getFlowLocs();
	
	public void setFileCount(int fileCount);
	
	public void setSaveType(String saveType);
	
	public void setSavePath(String savePath);
	
	/**
	 * Takes text while getMaxFileSize returns a long, so an implementation has to parse the value
	 * it is given.
	 */
	public void setMaxFileSize(String maxFileSize);
	
	public void setConversionPatter(String conversionPatter);
	
	public void setFileName(String fileName);
	
	public void setSql(String sql);
	
	public void setFlowFlags(String key,String value);
		
	public void setFlowLocs(String key,String value);
	
	public void setlogLocations(String key,String value);
	
	public Properties getlogLocations();
}
