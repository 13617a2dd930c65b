/*
 * Runtime-retained annotation with code, type and description strings, readable through
 * reflection.
 */
package com.renribex.interfaces.esb.admin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InvokerDesc {
	String code();

	String type();

	String description();
}
