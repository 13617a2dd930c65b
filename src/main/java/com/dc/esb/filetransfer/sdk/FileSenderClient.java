/*
 * Uploads a local file to an FTP server with Apache Commons Net, then notifies the platform over
 * TCP, sending the file's AdditionalInfo as XML and either waiting for a reply or handing it to a
 * listener. One FTPClient per instance carries the connection, so login must succeed before
 * synSendFile or asynSendFile, and disconnect ends it. Both send methods build the remote path,
 * record the file name and path in the AdditionalInfo, and upload through upLoadFile. They contact
 * the platform only when the upload reports success.
 */
package com.dc.esb.filetransfer.sdk;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.filetransfer.sdk.impl.connector.AsynTCPClient;
import com.dc.esb.filetransfer.sdk.impl.connector.SynTCPClient;
import com.dc.esb.filetransfer.sdk.interfaces.IClientConnector;
import com.dc.esb.filetransfer.sdk.interfaces.IReceiverListener;
import com.dc.esb.filetransfer.sdk.util.MsgPackageTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * 文件传送客户端，通过该客户端可以将文件传送到共享通信平台的公共FTP服务器上，然后调用同步或者异步发送方法通知 平台对存放在FTP服务器上的文件进行批量传送
 * 
 * 
 */
public class FileSenderClient {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			FileSenderClient.class);
	private static String defaultEncoding = "utf-8";
	private int ftpServerPort = 21;
	private String ftpServerIp;
	private FTPClient ftpClient = new FTPClient();
	/**
	 * 50 KB, i.e. 51200 bytes, applied when setBufferSize is given zero or a negative size.
	 */
	private int defaultBufferSize = 1024 * 50;
	/**
	 * Used to build the default remote directory; until login stores the real name, a null remote
	 * path maps to /esb/.
	 */
	private String userName = "esb";
	private String hostname;
	private int platformPort;

	public FileSenderClient(String hostname, int platformPort,
			String ftpServerIp, int ftpServerPort) {
		this.hostname = hostname;
		this.platformPort = platformPort;
		this.ftpServerIp = ftpServerIp;
		this.ftpServerPort = ftpServerPort;
	}

	public FileSenderClient(String hostname, int platformPort) {
		// Assumes the FTP server runs on the platform host at the standard port 21.
		this(hostname, platformPort, hostname, 21);
	}

	/**
	 * 登陆FTP服务器，默认采用UTF-8编码
	 * 
	 * @param userName
	 * @param password
	 * @return
	 */
	public boolean login(String userName, String password) throws Exception {
		return connectAndLogin(ftpServerIp, ftpServerPort, userName, password,
				defaultEncoding);
	}

	private boolean connectAndLogin(String hostname, int port, String userName,
			String password, String encoding) throws Exception {
		boolean success = false;

		// Any null argument, or a port of zero or less, returns false without connecting.
		if ((hostname != null) && (port > 0) && (userName != null)
				&& (password != null)) {
			this.userName = userName;
			// Must come before connect, since the control connection takes its encoding when it
			// opens.
			ftpClient.setControlEncoding(encoding);
			ftpClient.connect(hostname, port);
			// A negative greeting reply skips login. In both failure cases the connection is
			// closed below, so the next login starts clean.
			if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				if (ftpClient.login(userName, password)) {
					// Binary mode keeps the file's bytes unchanged during upload.
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					success = true;
				} else {
					log.error("login failed with userName [" + userName
							+ "]");
				}
			}
			if (!success)
				disconnect();
		}

		return success;

	}

	/**
	 * 与FTP服务器断开链接
	 * 
	 * @throws IOException
	 */
	public void disconnect() throws IOException {
		if (ftpClient.isConnected()) {
			// Logout errors are only printed; the finally block still closes the socket.
			try {
				ftpClient.logout();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ftpClient.disconnect();
			}
		}
	}

	/**
	 * 设置FTP传输通道缓存大小
	 * 
	 * @param bufferSize
	 */
	public void setBufferSize(int bufferSize) {
		if (bufferSize > 0) {
			ftpClient.setBufferSize(bufferSize);
		} else {
			ftpClient.setBufferSize(defaultBufferSize);
		}
	}

	/**
	 * 设置链接超时时间
	 * 
	 * @param timeOut
	 */
	public void setConnectTimeout(int timeOut) {
		if (timeOut > 0) {
			ftpClient.setConnectTimeout(timeOut);
		} else {
			// Non-positive values fall back to 2000 ms.
			ftpClient.setConnectTimeout(2000);
		}
	}

	/**
	 * 设置ftp命令的编码
	 * 
	 * @param charset
	 */
	public void setCharset(String charset) {
		// A null or unknown charset name falls back to UTF-8 instead of throwing.
		Charset charset2 = Charset.forName("utf-8");
		if (charset != null) {
			try {
				charset2 = Charset.forName(charset);
			} catch (Exception e) {
				charset2 = Charset.forName("utf-8");
			}
		}
		ftpClient.setCharset(charset2);
	}

	/**
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private boolean upLoadFile(File file, String remoteFilePath, boolean isCover)
			throws IOException {
		// A null or missing local file skips everything and throws the IOException at the end.
		if (file != null && file.exists()) {
			FileInputStream fis = null;
			OutputStream os = null;
			boolean failed = false;
			// The listing of the target path decides the mode: exactly one existing file goes
			// through the branch below, and no entries means a fresh upload.
			FTPFile[] fs = ftpClient.listFiles(remoteFilePath);
			if (fs.length == 1 && fs[0].isFile()) {
				try {
					fis = new FileInputStream(file);
					// This runs only when isCover is true. Both send methods pass false, so an
					// existing remote file is stored again from the first byte.
					if (fs[0].isFile() && isCover) {
						// ftp 上传断点续传的原理为检测ftp服务端的待上传的文件的情况，如果相同文件名不相同，返回已经上传的文件的长度currUpLength。
						long currUpLength = fs[0].getSize();
						long localLength = file.length();
						// 如果传输的文件长度大于或等于本地文件的长度，则删除该文件，传输是不产生体现出来。
						if (localLength <= currUpLength) {
							ftpClient.deleteFile(remoteFilePath);
						}
						// 设置ftpclient 上传文件时的偏移量
						ftpClient.setRestartOffset(currUpLength);
						fis.skip(currUpLength);
					}
					// Exceptions in the copy are printed and make the upload count as failed.
					os = ftpClient.storeFileStream(remoteFilePath);
					if (os == null) {
						return false;
					}
					// Copies in 1024-byte blocks until read returns -1.
					byte[] buffer = new byte[1024];
					int length = -1;
					while ((length = fis.read(buffer)) != -1) {
						os.write(buffer, 0, length);
					}
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				} finally {
					if (fis != null) {
						fis.close();
					}
					if (os != null) {
						os.flush();
						os.close();
					}
				}
			} else if (fs == null || fs.length <= 0) {
				try {
					fis = new FileInputStream(file);
					os = ftpClient.storeFileStream(remoteFilePath);
					if (os == null) {
						return false;
					}
					byte[] buffer = new byte[1024];
					int length = -1;
					while ((length = fis.read(buffer)) != -1) {
						os.write(buffer, 0, length);
					}
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				} finally {
					if (fis != null) {
						fis.close();
					}
					if (os != null) {
						os.flush();
						os.close();
					}
				}
			}
			// completePendingCommand must run after the stream is closed, to read the server's
			// final reply. The upload counts only if that reply is positive and no copy error
			// occurred.
			return ftpClient.completePendingCommand() && !failed;
		}
		throw new IOException("file is  null !");
	}

	/**
	 * 同步发送文件
	 * 
	 * @param file
	 *            ：要发送的本地文件完整路径
	 * 
	 * @param remoteFilePath
	 *            ：FTP服务器上存放的路径 若为null则默认为系统根目录下的与当前登陆用户同名的目录
	 * @param additionalInfo
	 *            ：文件附加信息
	 * @return 平台返回的应答，失败时为null
	 */
	public byte[] synSendFile(File file, String remoteFilePath,
			AdditionalInfo additionalInfo) {
		String fileName = file.getName();
		String remotePath;
		String remoteFile;
		// Worked example: user esb, file a.txt and a null remote path give /esb/a.txt; a path of
		// /data gives /data/a.txt.
		remotePath = remoteFilePath == null ? "/"
				+ userName + "/" : remoteFilePath;

		if (remotePath.endsWith("/") || remotePath.endsWith("\\")) {
			remoteFile = remotePath + fileName;
		} else {
			remoteFile = remotePath + "/" + fileName;
		}

		additionalInfo.setFileName(fileName);
		// Written under the remotepath key, while asynSendFile uses destpath.
		additionalInfo.setFilePath(remotePath);

		boolean isSuccess = false;
		try {
			isSuccess = upLoadFile(file, remoteFile,false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (isSuccess) {
			// The synchronous connector's reply to the UTF-8 XML is returned to the caller; a
			// failed upload returns null.
			IClientConnector client = new SynTCPClient(hostname, platformPort);
			if (additionalInfo != null) {
				String xml = MsgPackageTool.propertiesToXML(additionalInfo
						.getAllConfigInfo());
				return client.send(xml.getBytes(Charset.forName("UTF-8")));
			}
		} else {
			log.error("Failed to send the file to the FTP server");
		}

		return null;
	}

	/**
	 * 异步发送文件
	 * 
	 * @param file
	 *            ：要发送的本地文件完整路径
	 * @param remoteFilePath
	 *            ：FTP服务器上存放的路径 若为null则默认为系统根目录下的与当前登陆用户同名的目录
	 * @param additionalInfo
	 *            ：文件附加信息
	 * @param localPort
	 *            ：本地接收信息的端口
	 * @param listener
	 *            ：消息反馈接收监听
	 */
	public void asynSendFile(File file, String remoteFilePath,
			AdditionalInfo additionalInfo, int localPort,
			IReceiverListener listener) {
		String fileName = file.getName();
		String remotePath;
		String remoteFile;
		remotePath = remoteFilePath == null ? "/"
				+ userName + "/" : remoteFilePath;

		if (remotePath.endsWith("/") || remotePath.endsWith("\\")) {
			remoteFile = remotePath + fileName;
		} else {
			// Uses "/", as synSendFile does.
			remoteFile = remotePath + "/" + fileName;
		}

		additionalInfo.setFileName(fileName);
		// Records the directory under destpath rather than remotepath.
		additionalInfo.setDestFilePath(remotePath);

		boolean isSuccess = false;
		try {
			isSuccess = upLoadFile(file, remoteFile,false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (isSuccess) {
			// The platform's answer arrives later through listener on localPort, so this method
			// returns nothing about the outcome of the notification.
			IClientConnector client = new AsynTCPClient(hostname, platformPort,
					localPort, listener);
			String xml = additionalInfo.toXML();
			client.send(xml.getBytes(Charset.forName("UTF-8")));
		} else {
			log.error("Failed to send the file to the FTP server");
		}
	}
}
