/*
 * Handles SFTP transfers with the same flow as the FTP variant: init connects a shared client from
 * the binding, download, list, rename and releaseResource use it, and upLoadFile connects a
 * separate client for each upload. downLoadFile resolves the remote and local paths from the
 * request data with binding fallbacks, saves to a checked local file or loads into memory, and can
 * then delete the remote file or rename it with the transfer-end suffix. Path resolution and the
 * local-directory check follow the same rules in both variants.
 */
package com.dc.esb.filetransfer.impl;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.bigfileprocess.ftp.provider.impl.MySFTPClient;
import com.dc.esb.bigfileprocess.ftp.provider.impl.PathFile;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.filetransfer.config.FileTransferConstants;
import com.dc.esb.filetransfer.config.FileTransferXpath;
import com.dc.esb.filetransfer.config.UpLoadObject;
import com.dc.esb.filetransfer.interfaces.IFileTransfer;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DCSftpTransfer implements IFileTransfer {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DCSftpTransfer.class);

	FTPBinding ftpBinding;
	/**
	 * Shared connection opened in init; every method except upLoadFile depends on it until
	 * releaseResource disconnects it.
	 */
	MySFTPClient client;

	public Object downLoadFile(IServiceDataObject sdo) {
		// 获取远程文件地址
		String remotePath = getRemotePath(sdo);
		if (remotePath == null) {
			return null;
		}
		log.debug("从ESB文件服务器下载文件 [" + remotePath + "]");
		String saveFile = (String) sdo.get(FileTransferXpath.SAVE_FILE);

		// Only the exact string "true" saves to disk; null or any other value reads the file into
		// memory.
		boolean saveToFile = "true".equals(saveFile);
		Object data = null;
		if (saveToFile) {
			// 先把文件下载到本地
			String localPath = getLocalPath(sdo);
			log.debug("保存文件到本地路径： [" + localPath + "]");
			client.downLoadFile(remotePath, localPath);
			data = new File(localPath);
		} else {
			data = client.downFileToMemory(remotePath);
		}
		String endDo = (String) sdo.get(FileTransferXpath.END_DO);
		// The post-download step runs only when something was retrieved, so a failed read leaves
		// the remote file in place.
		if(data!=null){
			if(FileTransferConstants.DELETE.equalsIgnoreCase(endDo)){
				client.deleteFTPFile(remotePath);
			}else if(FileTransferConstants.RENAME.equalsIgnoreCase(endDo)){
				// The renamed file ends with TRANSFER_END, the suffix FilePostfixMatchImpl
				// rejects, so the file is not matched again.
				client.reNameFTPFile(remotePath, remotePath+FileTransferConstants.TRANSFER_END);
			}
		}
			
		return data;
	}

	/**
	 * Must run before any other method, because it creates the shared client and stores the
	 * binding that the path helpers read.
	 */
	public void init(FTPBinding ftpBinding) throws Exception {
		this.ftpBinding = ftpBinding;
		client = new MySFTPClient();
		client.connectAndLogin(ftpBinding.getHostName(), ftpBinding.getPort(), ftpBinding.getUserName(), ftpBinding.getPassword(), ftpBinding.getEncoding());
		
	}

	public void listFiles(String dir, boolean depth, List<PathFile> result) {
		client.listFile(dir, depth, result);
	}

	public boolean reName(String oldFile, String newFile) {
		return client.reNameFTPFile(oldFile, newFile);
	}

	public void releaseResource() {
		client.disconnect();
	}

	public void upLoadFile(UpLoadObject uploadObj) {
		// Uses its own client rather than the shared one, so an upload does not interfere with a
		// connection held open for listing or downloads.
		MySFTPClient client = new MySFTPClient();
		try {
			if (!client.connectAndLogin(ftpBinding.getHostName(), ftpBinding.getPort(), ftpBinding.getUserName(), ftpBinding.getPassword(), ftpBinding.getEncoding())) {
				throw new IOException("no SFTP channel to " + ftpBinding.getHostName() + ":" + ftpBinding.getPort());
			}
		} catch (Exception e1) {
			// Every failure path disconnects this per-call client before throwing, and the success
			// path disconnects at the end.
			client.disconnect();
			throw new RuntimeException("SFTP连接或登录失败", e1);
		}
		String remoteP = uploadObj.getConfig().getRemotePath();
		String fileName = uploadObj.getFileName();

		if (remoteP.endsWith("/") || remoteP.endsWith("\\")) {
			remoteP = remoteP + fileName;
		} else {
			remoteP = remoteP + "/" + fileName;
		}

		log.debug("上传文件 ：" + remoteP);

		if (uploadObj.isSaveToFile()) {
			String path = uploadObj.getFilePath();
			try {
				// A false result is turned into an IOException so it reaches the same
				// disconnect-and-wrap handling as a thrown one.
				if (!client.uploadFile(path, remoteP)) {
					throw new IOException("upload of " + path + " failed");
				}
			} catch (IOException e) {
				client.disconnect();
				throw new RuntimeException("上传文件失败: " + remoteP, e);
			}
		} else {
			try {
				client.upLoadBytes(uploadObj.getFileContent(), remoteP);
			} catch (IOException e) {
				client.disconnect();
				throw new RuntimeException("上传文件失败: " + remoteP, e);
			}
		}

		client.disconnect();
	}

	/**
	 * 获取远程文件完整路径
	 * 
	 * @param sdo
	 * @return
	 */
	private String getRemotePath(IServiceDataObject sdo) {
		String root = ftpBinding.getRemotePath();
		// Adding the slash here lets the root take the file name directly, e.g. "/data" becomes
		// "/data/a.txt".
		if (root != null && !root.endsWith("/") && !root.endsWith("\\")) {
			root = root + "/";
		}

		String remotePath = (String) sdo.get(FileTransferXpath.REMOTE_PATH);
		String fileName = (String) sdo.get(FileTransferXpath.FILE_NAME);

		// Returns null only when both the request path and the file name are missing; downLoadFile
		// then returns null without contacting the server.
		if (remotePath == null) {
			if (fileName == null) {
				return null;
			}
			remotePath = root;
		}

		if (remotePath.endsWith("/") || remotePath.endsWith("\\")) {
			remotePath = remotePath + fileName;
		} else {
			remotePath = remotePath + "/" + fileName;
		}
		return remotePath;
	}

	private String getLocalPath(IServiceDataObject sdo) {
		String localDir;
		String lp = (String) sdo.get(FileTransferXpath.LOCAL_PATH);
		// A blank request path falls back to the binding directory plus "/", or to "/" alone if
		// the binding has none.
		if (lp != null && lp.trim().length() > 0) {
			localDir = lp;
		} else {
			String bindingPath = ftpBinding.getLocalPath();
			localDir = (bindingPath == null ? "" : bindingPath) + "/";
		}

		String fileName = (String) sdo.get(FileTransferXpath.FILE_NAME);
		String dir = localDir;

		if (localDir.endsWith("/") || localDir.endsWith("\\")) {
			localDir = localDir + fileName;
		} else {
			localDir = localDir + "/" + fileName;
		}
		// Rejects names that canonicalise outside the base directory, e.g. base "/tmp/" with name
		// "../etc/x".
		checkInsideDir(dir, localDir);
		return localDir;
	}

	private static void checkInsideDir(String dir, String path) {
		try {
			String basePath = new File(dir).getCanonicalPath();
			// Appending the separator makes "/tmp" accept only paths under "/tmp/", not
			// "/tmp2/...".
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			String targetPath = new File(path).getCanonicalPath();
			if (!targetPath.startsWith(basePath)) {
				throw new IllegalArgumentException("文件路径不在本地目录内: " + path);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("无效的本地文件路径: " + path, e);
		}
	}
}
