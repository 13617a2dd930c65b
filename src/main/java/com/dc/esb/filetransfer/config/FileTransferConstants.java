package com.dc.esb.filetransfer.config;

/**
 * Plain key names for transfer settings. The fields are public and not final, so any code can
 * reassign them.
 */
public class FileTransferConstants {

	public static String THREADS_COUNT = "threadsCount";
	/**
	 * 编码
	 */
	public static String ENCODING = "encoding";
	/**
	 * IP地址
	 */
	public static String HOST = "host";

	/**
	 * 端口号
	 */
	public static String PORT = "port";

	/**
	 * 用户名
	 */
	public static String USER_NAME = "userName";

	/**
	 * 密码
	 */
	public static String PASSWORD = "password";

	/**
	 * 本地文件路径
	 */
	public static String LOCAL_PATH = "localPath";

	/**
	 * 远程文件路径
	 */
	public static String REMOTE_PATH = "remotePath";

	/**
	 * Split processor class—— 拆分处理器类
	 */
	public static String SPLIT_CLASS = "splitProcessor";

	/**
	 * Transfer class
	 */
	public static String TRANSFER_CLASS = "transferClass";

	/**
	 * File match processor classes
	 */
	public static String FILE_MATCH_CLASS = "fileMatchClass";

	/**
	 * File match rules
	 */
	public static String MATCH_RULE = "matchRule";

	/**
	 * End do
	 */
	public static String END_DO = "endDo";

	public static String DELETE = "delete";

	public static String RENAME = "rename";

	/*
	 * The suffix of the name of files with whose ending is already transfered.
	 */
	public static String TRANSFER_END = ".transfer_end";

	public static String SPLIT_TOTAL_BLOCK = "split_msg_total";

	public static String SPLIT_CURBLOCK_INDEX = "split_curblock_index";

	/**
	 * 是否拆分包
	 */
	public static String IS_SPLIT = "isSplit";

	/**
	 * 拆分包结束标记
	 */
	public static String SPLIT_TAG = "splitTag";

	/**
	 * 是否同步到目的系统
	 */
	public static String NOTIFY_SYS = "notifySys";

	/** 渠道ID */
	public static String CHANNLEID = "channelId";

	/** 服务ID */
	public static String SERVERID = "serverId";

	/** 系统ID */
	public static String SYSTEMID = "systemId";

	/**
	 * The value is an external protocol field name, so changing it breaks peers that read it.
	 */
	public static String FTP_PROTOCOL_FILE_NAME="ESB_SEND_FILE_NAME";
}
