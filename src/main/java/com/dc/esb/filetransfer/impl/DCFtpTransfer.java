/*
 * Handles FTP transfers for the file transfer service. init stores the binding and opens the
 * shared client, which downLoadFile, listFiles and reName use, so init must run before them and
 * releaseResource closes that client afterwards. downLoadFile joins the remote path from the
 * request data or the binding root and either saves to a checked local path or loads into memory.
 * upLoadFile opens its own short-lived client for each call and closes it whether the upload
 * succeeds or fails.
 */
package com.dc.esb.filetransfer.impl;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.bigfileprocess.ftp.provider.impl.MyFTPClient;
import com.dc.esb.bigfileprocess.ftp.provider.impl.PathFile;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.filetransfer.config.FileTransferXpath;
import com.dc.esb.filetransfer.config.UpLoadObject;
import com.dc.esb.filetransfer.interfaces.IFileTransfer;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DCFtpTransfer implements IFileTransfer {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DCFtpTransfer.class);
	
	/**
	 * Set by init; supplies the default remote root and local directory used when the request data
	 * leaves them out.
	 */
	FTPBinding ftpBinding;
	/**
	 * Connection opened in init and kept open across download, list and rename calls until
	 * releaseResource; upLoadFile does not use it.
	 */
	MyFTPClient client ;
	private String LOCAL_CHARSET = "GBK";
	//  ftp 方式获取文件
	public Object downLoadFile(IServiceDataObject sdo) throws Exception {
		// 获取远程文件地址
		String remotePath = getRemotePath(sdo);
		// Only null when both the remote path and the file name are absent, so the caller gets
		// null rather than an exception.
		if(remotePath == null){
			return null;
		}
		log.debug("从ESB文件服务器下载文件 ["+ remotePath+"]");
		String saveFile = (String)sdo.get(FileTransferXpath.SAVE_FILE);
		
		// Any value other than the exact string "true", including null, downloads into memory
		// instead of to disk.
		boolean saveToFile = "true".equals(saveFile);
		Object data = null;
		if(saveToFile){
			//  先把文件下载到本地
			String localPath = getLocalPath(sdo);
			log.debug("保存文件到本地路径： ["+localPath+"]");
			client._downLoadFile(remotePath, localPath, sdo);
			// The returned File only names the local path that _downLoadFile wrote to.
			data = new File(localPath);
		}else{
			data = client.downFileToMemory(remotePath, sdo);
		}
		
		return data;
	}
	/**
	 * 获取远程文件完整路径
	 * @param sdo
	 * @return
	 */
	private String getRemotePath(IServiceDataObject sdo){
		// The root gets a trailing slash so it can take the file name directly, e.g. "/data"
		// becomes "/data/".
		String root = ftpBinding.getRemotePath();
		if(root != null && !root.endsWith("/") && !root.endsWith("\\")){
			root = root + "/";
		}
		
		String remotePath = (String)sdo.get(FileTransferXpath.REMOTE_PATH);
		String fileName = (String)sdo.get(FileTransferXpath.FILE_NAME);
		
		// A remote path in the request wins over the binding root; e.g. request "/in" and "a.txt"
		// give "/in/a.txt", while no request path with root "/data" gives "/data/a.txt".
		if(remotePath == null){
			if(fileName == null){
				return null;
			}
			remotePath = root;
		}
				
		if(remotePath.endsWith("/") || remotePath.endsWith("\\")){
			remotePath = remotePath+fileName;
		}else{
			remotePath = remotePath + "/" + fileName;
		}
		
		return remotePath;
	}
	private String getLocalPath(IServiceDataObject sdo){
		String localDir ;
		String lp = (String)sdo.get(FileTransferXpath.LOCAL_PATH);
		// A blank or whitespace-only request path falls back to the binding directory; a null
		// binding directory gives "/" as the base.
		if(lp != null && lp.trim().length()>0){
			localDir = lp;
		}else{
			String bindingPath = ftpBinding.getLocalPath();
			localDir = (bindingPath == null?"":bindingPath)+"/";
		}
		
		String fileName = (String)sdo.get(FileTransferXpath.FILE_NAME);
		String dir = localDir;
		
		if(localDir.endsWith("/") || localDir.endsWith("\\")){
			localDir =  localDir+fileName;
		}else{
			localDir = localDir+"/"+fileName;
		}
		// Checks the joined path against the directory before the file name was added, so a name
		// such as "../x" that resolves outside it is rejected.
		checkInsideDir(dir, localDir);
		return localDir;
	}
	
	private static void checkInsideDir(String dir, String path){
		try {
			String basePath = new File(dir).getCanonicalPath();
			// The trailing separator stops a sibling such as "/tmp2/x" from passing a prefix check
			// against "/tmp".
			if(!basePath.endsWith(File.separator)){
				basePath = basePath + File.separator;
			}
			String targetPath = new File(path).getCanonicalPath();
			if(!targetPath.startsWith(basePath)){
				throw new IllegalArgumentException("文件路径不在本地目录内: " + path);
			}
		} catch (IOException e) {
			// Canonicalisation failures are reported in the same unchecked form as paths outside
			// the directory.
			throw new IllegalArgumentException("无效的本地文件路径: " + path, e);
		}
	}
	
	public void upLoadFile(UpLoadObject uploadObj) {
		
		MyFTPClient client = new MyFTPClient(ftpBinding);
		try {
			if (!client.connectAndLogin()) {
				throw new IOException("FTP server refused the connection or the login");
			}
			// Passive mode is set only after a successful login; a refused login is turned into an
			// exception so both failures share one cleanup path.
			client.enterPasvMode();
		} catch (Exception e1) {
			// Connection failures close the client and are reported to the caller.
			try {
				client.disconnect();
			} catch (Exception e2) {
				log.debug("ftp connect close: "+e2.getMessage());
			}
			throw new IllegalStateException("连接FTP服务器失败", e1);
		}
		String remoteP = uploadObj.getConfig().getRemotePath();
		String fileName = uploadObj.getFileName();
		
		if(remoteP.endsWith("/") || remoteP.endsWith("\\")){
			remoteP = remoteP+fileName;
		}else{
			remoteP = remoteP + "/" + fileName;
		}
		
		log.debug("上传文件 ："+remoteP);
		
		// The upload error is held rather than thrown so the disconnect below runs first, then it
		// is rethrown wrapped.
		IOException failure = null;
		if(uploadObj.isSaveToFile()){
			String path = uploadObj.getFilePath();
			try {
				File file = new File(path);
				client.upLoadFile(file, remoteP);
			} catch (IOException e) {
				failure = e;
			}
		}else{
			try {
				client.upLoadBytes(uploadObj.getFileContent(), remoteP);
			} catch (IOException e) {
				failure = e;
			}
		}
		
		try {
			client.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(failure != null){
			throw new IllegalStateException("上传文件失败: "+remoteP, failure);
		}
	}
	/**
	 * 扫描远程服务器 目录 
	 * @param dir	远程目录
	 * @param depth	深度
	 * @param result 
	 * @throws IOException 
	 */
	public void listFiles(String dir, boolean depth, List<PathFile> result) throws IOException {
		client.listFile(dir, depth, result, ftpBinding.getEncoding());
	}
	
	public boolean reName(String oldFile, String newFile) {
		return client.reNameFTPFile(oldFile, newFile);
	}

	public void init(FTPBinding ftpBinding) throws IOException {
		this.ftpBinding = ftpBinding;
		client = new MyFTPClient(ftpBinding);
		client.connectAndLogin();
	}
	
	public void releaseResource() {
		try {
			client.disconnect();
		} catch (IOException e) {
			log.debug("ftp connect close: "+e.getMessage());
		}
	}
}
