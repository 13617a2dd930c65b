/*
 * Checked exception type that declares no fields or constructors of its own.
 */
package com.dc.esb.monitor.impls.metadata;

/**
 * 自定义查询语义元异常
 */
public class MetadataException extends Exception{
	
	private static final long serialVersionUID = -62691195682025850L;
	
}
