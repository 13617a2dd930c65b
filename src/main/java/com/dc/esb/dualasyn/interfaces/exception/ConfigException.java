/*
 * Checked configuration exception, separate from BaseException, built from a description, a cause,
 * or both.
 */
package com.dc.esb.dualasyn.interfaces.exception;

/**
 * 该类用于定义config配置异常类
 */
public class ConfigException extends Exception {

    public ConfigException(String desc){
    	super(desc);
    }
    
    public ConfigException(String desc,Throwable cause){
    	super(desc,cause);
    }
    
    public ConfigException(Throwable cause){
    	super(cause);
    }
}
