/*
 * Moves files between an FTP server and this process through MyFTPClient. init must run first. It
 * stores the config and binding and opens the shared client that downLoadFile, listFiles, reName
 * and releaseResource reuse. downLoadFile builds a remote path from the queued item, fetches the
 * file to disk or into memory, then deletes or renames the remote copy as configured. upLoadFile
 * never touches the shared client: each call opens, uses and closes its own connection, and
 * failures reach the caller as IllegalStateException.
 */
package com.dc.esb.container.protocol.ftp.fileProcess.impl.transfer;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.bigfileprocess.ftp.provider.impl.MyFTPClient;
import com.dc.esb.bigfileprocess.ftp.provider.impl.PathFile;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ftp.FTPConstants;
import com.dc.esb.container.protocol.ftp.FTPProtocolConfig;
import com.dc.esb.container.protocol.ftp.fileProcess.UpLoadObject;
import com.dc.esb.container.protocol.ftp.fileProcess.interfaces.IFileTransfer;
import com.dc.esb.container.protocol.ftp.task.QData;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.List;

public class DCFtpTransfer implements IFileTransfer {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DCFtpTransfer.class);

	FTPProtocolConfig config;
	FTPBinding ftpBinding;
	MyFTPClient client;

	@Override
	public Object downLoadFile(QData qd) {
		String remotePath = getRemotePath(qd);
		if (remotePath == null)
			return null;

		// The item's store mode overrides the config. "file" saves to disk and any other non-null
		// value keeps the data in memory, so a config of true with mode "memory" gives an
		// in-memory download.
		boolean saveToFile = config.isSaveToFile();
		String store = qd.getStoreMode();
		if (store != null) {
			saveToFile = store.equals("file");
		}

		Object data = null;
		if (saveToFile) {
			String localPath = getLocalPath(qd);
			try {
				client.downLoadFile(remotePath, localPath);
				data = new File(localPath);
			} catch (IOException e) {
				// A failed transfer leaves data null, so the remote file is neither deleted nor
				// renamed and the caller gets null.
				e.printStackTrace();
			}
		} else {
			try {
				data = client.downFileToMemory(remotePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (data != null) {
			// Clean-up runs only after a successful fetch. RENAME keeps the remote file but
			// appends TRANSFER_END to its name.
			if (FTPConstants.DELETE.equalsIgnoreCase(config.getEndDo())) {
				client.deleteFTPFile(remotePath);
			} else if (FTPConstants.RENAME.equalsIgnoreCase(config.getEndDo())) {
				client.reNameFTPFile(remotePath, remotePath + FTPConstants.TRANSFER_END);
			}
		}
		return data;
	}

	private String getRemotePath(QData qd) {
		// 完整的远程路径
		String remotePath = qd.getFilePath();
		String fileName = qd.getFileName();
		// With no directory on the item, the binding's remote path is used: remote path /in and
		// name a.txt give /in/a.txt. With neither a directory nor a name, null is returned and
		// nothing is fetched.
		if (remotePath == null) { // 为空处理
			if (fileName == null) {
				return null;
			}
			remotePath = ftpBinding.getRemotePath() + "/" + fileName;

		} else {
			remotePath = remotePath + "/" + fileName;
		}

		return remotePath;
	}

	private String getLocalPath(QData qd) {
		String localDir = ftpBinding.getLocalPath() + File.separator;
		String localPath = localDir + qd.getFileName();

		return localPath;
	}

	@Override
	public void upLoadFile(UpLoadObject uploadObj) {
		// This local client shadows the field, so uploads never use the download connection.
		MyFTPClient client = new MyFTPClient(ftpBinding);
		try {
			if (!client.connectAndLogin()) {
				throw new IOException("FTP server refused the connection or the login");
			}
		} catch (Exception e1) {
			// Connection failures close the client and are reported to the caller.
			try {
				client.disconnect();
			} catch (IOException e2) {
				log.debug("ftp connect close: " + e2.getMessage());
			}
			throw new IllegalStateException("连接FTP服务器失败", e1);
		}

		String remoteP = uploadObj.getConfig().getRemotePath();
		// The error is held rather than thrown so that the connection below is closed first; it is
		// then rethrown, wrapped with the remote directory.
		IOException failure = null;
		if (uploadObj.isSaveToFile()) {
			String path = uploadObj.getFilePath();
			try {
				File file = new File(path);
				client.upLoadFile(file, remoteP + "/" + file.getName());
			} catch (IOException e) {
				failure = e;
			}

		} else {
			try {
				client.upLoadBytes(uploadObj.getFileContent(), uploadObj.getFileName(), remoteP);
			} catch (IOException e) {
				failure = e;
			}
		}

		try {
			client.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (failure != null) {
			throw new IllegalStateException("上传文件失败: " + remoteP, failure);
		}
	}

	@Override
	public void listFiles(String dir, boolean depth, List<PathFile> result) {
		client.listFile(dir, depth, result);
	}

	@Override
	public boolean reName(String oldFile, String newFile) {
		return client.reNameFTPFile(oldFile, newFile);
	}

	@Override
	public void init(FTPProtocolConfig config) throws SocketException, IOException {
		this.config = config;
		this.ftpBinding = config.getCommonConfig();
		client = new MyFTPClient(ftpBinding);
		client.connectAndLogin();
	}

	/**
	 * 资源释放
	 */
	@Override
	public void releaseResource() {
		try {
			client.disconnect();
		} catch (IOException e) {
			// 如果FTP连接关闭异常，记录日志，不抛出异常
			log.debug("ftp connect close: " + e.getMessage());
		}
	}
}
