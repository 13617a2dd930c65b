/*
 * Key names for status and message entries in LogResponse JSON.
 */
package com.dc.esb.log.rest.entity;

public class ResponseConstants {
	public static final String STATUS = "status";
	public static final String MESSAGE = "message";
}
