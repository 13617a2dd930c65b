/*
 * Stand-in for the channel integration platform (com.renribex.integrator), which no registry serves:
 * the error codes by name; the platform's code table is not rebuilt, so a name is its own code.
 */
package com.renribex.integrator.channel.platform.exception;

public class ExceptionConstant {

	public static String getExceptionCode(String name) {
		return name;
	}
}
