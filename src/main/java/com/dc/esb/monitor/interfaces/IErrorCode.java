/*
 * Read-write bean contract that pairs an error code string with its description.
 */
package com.dc.esb.monitor.interfaces;

/**
 * 错误代码接口
 */

public interface IErrorCode{
	public String getErrorCode();
	public void setErrorCode(String code);
	
	public String getDescription();
	public void setDescription(String desc);
}
