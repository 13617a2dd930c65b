package com.dc.esb.filetransfer.config;

/**
 * Xpaths used in the file transfer service data objects.
 */
public class FileTransferXpath {

	/**
	 * 编码
	 */
	public static String ENCODING = "/encoding";

	/**
	 * IP地址
	 */
	public static String HOST = "/host";

	/**
	 * 端口号
	 */
	public static String PORT = "/port";

	/**
	 * 用户名
	 */
	public static String USER_NAME = "/username";

	/**
	 * 密码
	 */
	public static String PASSWORD = "/password";

	/**
	 * 本地文件路径
	 */
	public static String LOCAL_PATH = "/localpath";

	/**
	 * 远程文件路径
	 */
	public static String REMOTE_PATH = "/remotepath";

	/**
	 * 目的文件路径
	 */
	public static String DEST_PATH = "/destpath";

	/**
	 * 文件名
	 */
	public static String FILE_NAME = "/filename";

	/**
	 * 文件原名
	 */
	public static String ORIGINAL_FILE_NAME = "/originalfilename";

	/**
	 * 是否需要保存到文件
	 */
	public static String SAVE_FILE = "/savetofile";

	/**
	 * 是否需要同步到目的系统
	 */
	public static String IS_NOTIFY_SYS="/isnotifysys";

	/**
	 * Split processor class—— 拆分处理器类
	 */
	public static String SPLIT_CLASS = "/splitprocessor";

	/**
	 * Transfer class
	 */
	public static String TRANSFER_CLASS = "/transferclass";

	/**
	 * File match processor classes
	 */
	public static String FILE_MATCH_CLASS = "/filematchclass";

	/**
	 * File match rules
	 */
	public static String MATCH_RULE="/matchrule";


	/**
	 * End do
	 */
	public static String END_DO="/enddo";


	/**
	 * The plain counterparts in FileTransferConstants have no leading slash. These paths are all
	 * lower case and differ in case from those keys, for example "/username" against "userName".
	 */
	public static String DELETE = "/delete";

	public static String RENAME = "/rename";

	/**
	 * 是否拆分包
	 */
	public static String IS_SPLIT = "/issplit";

	/**
	 * 拆分包结束标记
	 */
	public static String SPLIT_TAG = "/splittag";

	/** 渠道ID */
	public static String CHANNLEID = "/channelid";

	/** 服务ID */
	public static String SERVERID = "/serverid";

	/** 系统ID */
	public static String SYSTEMID = "/systemid";


    /** 存储模式 */
    public static String MODE = "/mode";


    /** 连接类型，如socket等。 */
    public static String CONNECTOR = "/connector";

    /** Socket连接节点 */
    public static String SOCKET = "/socket";

}
