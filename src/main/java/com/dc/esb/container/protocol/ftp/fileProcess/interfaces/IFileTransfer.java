package com.dc.esb.container.protocol.ftp.fileProcess.interfaces;

import com.dc.esb.bigfileprocess.ftp.provider.impl.PathFile;
import com.dc.esb.container.protocol.ftp.FTPProtocolConfig;
import com.dc.esb.container.protocol.ftp.fileProcess.UpLoadObject;
import com.dc.esb.container.protocol.ftp.task.QData;

import java.util.List;

/**
 * Implementations are created by a no-argument constructor and must have init called before use.
 */
public interface IFileTransfer {
	/**
	 * 客户端初始化操作
	 * 
	 * @param config
	 * @throws Exception
	 */
	void init(FTPProtocolConfig config) throws Exception;

	/**
	 * 下载文件操作
	 * 
	 * @param qd
	 */
	Object downLoadFile(QData qd);

	/**
	 * 上传文件操作
	 * 
	 * @param file
	 */
	void upLoadFile(UpLoadObject file);

	/**
	 * 资源释放
	 */
	void releaseResource();

	/**
	 * 获得远程服务文件列表
	 * 
	 * @param dir
	 * @param depth
	 * @param result
	 */
	public void listFiles(String dir, boolean depth, List<PathFile> result);

	/**
	 * 远程服务器改名
	 * 主要用来做群集改名操作
	 * 
	 * @param old
	 * @param newName
	 * @return
	 */
	public boolean reName(String old, String newName);
}
