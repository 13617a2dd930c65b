/*
 * Static version fields in the name = value order that BuildESBVersion parses by position, shown
 * by ESBVersionServer.
 */
package com.renribex.version;

/**
 * ESB版本信息类
 */
public class ESBVersion {
	public static int version = 0x0001007c;

	public static int buildNumber = 625;

	public static String patchName = "SmartESB";

	public static String buildTime = "2018-1-18 0:43:54";
}
