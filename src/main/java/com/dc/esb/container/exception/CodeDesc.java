/*
 * Runtime-retained annotation that pairs a code with its description so both can be read by
 * reflection.
 */
package com.dc.esb.container.exception;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 代码表注解
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CodeDesc {
	public String description();
	public String code();
}
