/*
 * Shared defaults for TCP endpoint settings; TCPBaseConfig takes its host, encoding, timeouts,
 * thread count, connect mode and action from here. Both timeouts are 10*1000 = 10000. Action codes
 * 1, 2 and 3 select string, serialized-object and byte-array results, and 3 is the default.
 */
package com.dc.esb.container.protocol.tcp;

public class TCPConstants {
	
	/**
	 * 字符串编码
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * 默认主机地址
	 */
	public static final String DEFAULT_HOST = "127.0.0.1";
	/**
	 * 短链接方式SOCKET
	 */
	public static final String DEFAULT_SHORT_MODE = "short";
	/**
	 * 长链接方式SOCKET
	 */
	public static final String DEFAULT_LONG_MODE = "long";
	
	/**
	 * 报文头格式
	 */
	public static final String DEFAULT_POLICY = "length:unknown";

	/**
	 * 每个连接提供的CONTAINER线程数 
	 */
	public static final int DEFAULT_NTHREADS = 20;

	/**
	 * 默认SOCKET读取超时
	 */
	public static final int DEFAULT_READTIMEOUT = 10*1000;

	/**
	 * 默认SOCKET连接超时
	 */
	public static final int DEFAULT_CONNTIMEOUT = 10*1000;

	/**
	 * 默认线程返回值处理方式，返回字符串
	 */
	public static final int DEFAULT_ACTION_TOSTRING = 1;

	/**
	 * 默认线程返回值处理方式，返回对象
	 */
	public static final int DEFAULT_ACTION_TOSERIALIZE = 2;

	/**
	 * 默认线程返回值处理方式，返回字节数组
	 */
	public static final int DEFAULT_ACTION_TOBYTES = 3;

	
}
