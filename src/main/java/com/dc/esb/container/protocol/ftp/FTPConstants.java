package com.dc.esb.container.protocol.ftp;

/**
 * Element names used in the FTP protocol XML, plus the operation values and the suffix that marks
 * a finished transfer.
 */
public class FTPConstants {

	/**
	 * the ThreadPool count for ftp connection
	 */
	public static String THREADS_COUNT = "threadsCount";

	/**
	 * FTP server HostName
	 */
	public static String HOST = "host";

	/**
	 * FTP server port
	 */
	public static String PORT = "port";

	/**
	 * FTP user
	 */
	public static String USER_NAME = "userName";

	/**
	 * FTP password
	 */
	public static String PASSWORD = "password";

	/**
	 * Local file path
	 */
	public static String LOCAL_PATH = "localPath";

	/**
	 * FTP remote path
	 */
	public static String REMOTE_PATH = "remotePath";

	/**
	 * Transfer class
	 */
	public static String TRANSFER_CLASS = "transferClass";

	/**
	 * Pattern process class
	 */
	public static String FILE_MATCH_CLASS = "fileMatchClass";

	/**
	 * File Name pattern
	 */
	public static String MATCH_RULE = "matchRule";

	/**
	 * File read process class
	 */
	public static String FILE_PROC_CLASS = "fileProcessorClass";

	/**
	 * operation executed after a file was processed successfully
	 */
	public static String END_DO = "endDo";

	/**
	 * delete operation
	 */
	public static String DELETE = "delete";
	/**
	 * rename operation
	 */
	public static String RENAME = "rename";

	/**
	 * Transfer end sign
	 */
	public static String TRANSFER_END = ".transfer_end";
}
