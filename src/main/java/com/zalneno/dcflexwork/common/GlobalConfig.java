package com.zalneno.dcflexwork.common;

/**
 * 设计器的登录信息与全局配置
 */
public class GlobalConfig {
	/** 登录方式: true 在线(连接工作流服务器), false 离线 */
	public static boolean LOGIN_TYPE = false;

	/**
	 * The login fields below start as 0 or empty strings; this class never assigns them.
	 */
	public static int LOGIN_USER_TYPE = 0;

	public static String LOGIN_USER_ID = "";

	public static String LOGIN_USER_NAME = "";

	/** 登录用户的显示名称 */
	public static String LOGIN_USER_TNAME = "";

	public static String LOGIN_USER_ORGID = "";

	/** 流程保留的变量名称(不能删除、修改); 离线设计器不预置 */
	public static String[] definitionVars = new String[0];

	/** 流程保留的扩展变量名称(不能删除); 离线设计器不预置 */
	public static String[] definitionVarsExt = new String[0];
}
