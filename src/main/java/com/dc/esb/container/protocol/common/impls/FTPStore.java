/*
 * Stores, reads and deletes content as files on an FTP server, each file named by a reference
 * under the configured remote path. All settings go into one FTPBinding that is shared with the
 * client. ready() logs in lazily and only once, and write() disconnects after each upload, so the
 * next call logs in again.
 */
package com.dc.esb.container.protocol.common.impls;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.bigfileprocess.ftp.provider.impl.MyFTPClient;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.common.interfs.InputStore;
import com.dc.esb.container.protocol.common.interfs.InputStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Properties;

public class FTPStore implements InputStore {

	private static MyLog log = MyLogHelper.getFactory().getLog(FTPStore.class);
	private FTPBinding conf = new FTPBinding();
	private MyFTPClient fclient;
	private boolean login = false;

	/**
	 * Calls this() first so the client exists; keys missing from pro keep the binding's defaults,
	 * and a non-numeric port throws NumberFormatException.
	 */
	public FTPStore(Properties pro) {
		this();
		String ip = pro.getProperty("address");
		if (ip != null)
			this.setHost(ip);
		String port = pro.getProperty("port");
		if (port != null) {
			setPort(Integer.parseInt(port.trim()));
		}
		String userName = pro.getProperty("userName");
		if (userName != null)
			this.setUserName(userName);
		String pass = pro.getProperty("password");
		if (pass != null)
			this.setPass(pass);
		String remotePath = pro.getProperty("remotePath");
		if (remotePath != null)
			this.setRemoteDir(remotePath);
		String encoding = pro.getProperty("encoding");
		if (encoding != null)
			this.setEncoding(encoding);
	}

	public FTPStore() {
		super();
		this.fclient = new MyFTPClient(conf);
	}

	public static final String IP = "address";
	public static final String PORT = "port";
	public static final String USERNAME = "userName";
	public static final String PASSWORD = "password";
	public static final String REMOTEPATH = "remotePath";
	public static final String ENCODING = "encoding";

	/**
	 * Disconnect errors are only printed; clearing login makes the next ready() reconnect.
	 */
	public void close() {
		try {
			fclient.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		login = false;
	}

	public String createReference() {
		String refid = ReferenceGenerator.getInstance().generate();
		if (log.isDebugEnabled()) {
			log.debug("Generate refid -> " + refid);
		}
		return refid;
	}

	public boolean deleteRecerence(String reference) throws InputStoreException {
		try {
			if (!ready()) {
				return false;
			}
			// The path is plain concatenation, so remotePath "/in/" with reference "r1" gives
			// "/in/r1", while "/in" would give "/inr1".
			String filePath = conf.getRemotePath() + reference;
			boolean deleteFTPFile = fclient.deleteFTPFile(filePath);
			if (log.isDebugEnabled()) {
				log.debug("Delete reference " + reference + deleteFTPFile);
			}
			// A false result from the server is turned into an exception, which the catch below
			// wraps once more.
			if (!deleteFTPFile) {
				throw new InputStoreException("Delete reference failed.");
			}
			return deleteFTPFile;
		} catch (Exception e) {
			e.printStackTrace();
			throw new InputStoreException(e);
		}

	}

	public InputStream read(String reference) throws InputStoreException {
		String remotePath = conf.getRemotePath() + reference;
		try {
			if (!ready()) {
				return null;
			}
			return fclient.downFileToInputStream(remotePath);
		} catch (Exception e) {
			e.printStackTrace();
			throw new InputStoreException(e);
		}

	}

	/**
	 * Double-checked under the instance lock so that concurrent callers connect only once; a
	 * failed login throws instead of returning false, so callers only ever see true.
	 */
	public boolean ready() throws SocketException, IOException,
			InputStoreException {
		if (!login) {
			synchronized (this) {
				if (!login) {
					login = fclient.connectAndLogin();
					if (!login) {
						throw new InputStoreException("Login failed.");
					}
				}
			}
		}
		return login;
	}

	public void setEncoding(String encoding) {
		conf.setEncoding(encoding);
	}

	public void setHost(String ip) {
		conf.setHostName(ip);
	}

	public void setPass(String pass) {
		conf.setPassword(pass);
	}

	public void setPort(int port) {
		this.conf.setPort(port);
	}

	public void setRemoteDir(String remoteDir) {
		this.conf.setRemotePath(remoteDir);
	}

	public void setUserName(String userName) {
		this.conf.setUserName(userName);
	}

	public boolean write(String reference, InputStream in)
			throws InputStoreException {
		// Stays false when a SocketException is caught, because that case is printed but not
		// rethrown; an InputStoreException from ready() propagates to the caller.
		boolean result = false;
		try {
			if (ready()) {
				result = fclient.upload(in, conf.getRemotePath(), reference);
				if (log.isDebugEnabled())
					log.debug("Upload content to " + reference + " finish.");
				close();
			} else {
				log.error("Login ftpServer failed,please check...");
			}
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw new InputStoreException(e);
		} finally {
			// The caller's stream is closed here whatever the outcome, so it cannot be reused
			// after write.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

}
