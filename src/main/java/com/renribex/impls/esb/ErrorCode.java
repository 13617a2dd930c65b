package com.renribex.impls.esb;

/**
 * 不同的rspcode代表不同的错误原因
 *   1000 指定服务加载错误
 *   2000 客户端加载错误
 *   3000 系统服务加载错误
 *   4001 to 4003 找不到调用服务的配置信息
 *   5000  没有返回对象
 *   6000  成功状态
 *   其他  应用层错误情况
 *
 */
public interface ErrorCode {
	
	public static final int ESB_LOAD_ERR       =    1000;
	public static final int CLIENT_LOAD_ERR    =    2000;
	public static final int SYS_LOAD_ERR       =    3000;
	public static final int INVALID_SVC_NAME   =    4002; //服务名称不存在
	public static final int INVALID_SVC_ADDR   =    4003; //服务配置不合法
	public static final int PARSE_CONF_ERR     =    4001; //解析配置信息出错
	public static final int NULL_RESPONSE      =    5000;
	public static final int SUCCESS            =    6000;
	

}
