package com.dc.esb.container.protocol.ftp.fileProcess.interfaces;

import com.dc.esb.container.protocol.ftp.server.FTPServerConnector;
import com.dc.esb.container.protocol.ftp.task.QData;

/**
 * 文件通用编排接口
 *
 */
public interface IFileProcessor {

	/**
	 * Called once when the connector starts, before any process call.
	 */
	void init(FTPServerConnector server);

	/**
	 * 处理文件
	 * 
	 * @param fileData
	 *            待处理的文件
	 * @param qd
	 *            文件信息(FTP信息)
	 */
	void process(Object fileData, QData qd);

}
