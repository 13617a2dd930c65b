/*
 * Authenticates against a central service over a plain or SSL socket, chosen by useSsl, and then
 * encrypts and decrypts data with the result. connect writes the serialized subject, reads the
 * whole reply and stores the returned EsbSubject in esbSubject. encrypt and decrypt use that
 * stored subject and pass it to JACUtil, but only while it reports a successful result. disconnect
 * sends the session id on a new socket and clears the stored subject, so connect must run again
 * before further encryption.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.security.interfaces.EsbSubject;
import com.dc.esb.security.interfaces.IAuthClient2;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class EsbAuthClient2 implements IAuthClient2 {

	static MyLog logger = MyLogHelper.getFactory().getLog(EsbAuthClient2.class);

	/**
	 * Chunk size for reads in receiveReply; longer replies are still read whole, one chunk at a
	 * time.
	 */
	protected static final int MAX_SIZE = 8192;
	// 认证中心地址
	protected String address = "";
	// 认证中心监听端口
	protected int port = 0;
	// 认证中心监听ssl端口
	protected int sslport = 0;
	// 客户端证书文件,addressKeystore;
	protected String clientFilename = "";
	// 客户端证书密码,addressStorePass;
	protected String clientPassword = "";
	// 系统之间信任文件,trustKeystore;
	protected String trustFilename = "";
	// 系统之间信任密码, trustStorePass;
	protected String trustPassword = "";
	// 是否使用ssl方式验证,控制是否使用加密，true加密
	protected boolean useSsl = false;
	/**
	 * Subject returned by the last connect; null before any connect, after a failed one, or after
	 * disconnect.
	 */
	protected EsbSubject esbSubject = null;

	/**
	 * port is used for plain sockets and sslport when useSsl is true; the keystore fields matter
	 * only on the SSL path.
	 */
	public EsbAuthClient2(String address, int port, int sslport,
			String clientfilename,
			String clientpassword, String trustfilename, String trustpassword,
			boolean useSsl) {
		this.address = address;
		this.port = port;
		this.sslport = sslport;
		this.clientFilename = clientfilename;
		this.clientPassword = clientpassword;
		this.trustFilename = trustfilename;
		this.trustPassword = trustpassword;
		this.useSsl = useSsl;
	}

	/**
	 * Returns true only when the reply deserializes to an EsbSubject whose result is successful. A
	 * socket failure, an IO error or a reply that is not a subject yields false and leaves
	 * esbSubject null.
	 */
	@Override
	public boolean connect(EsbSubject subject) {
		boolean result = false;
		Socket socket = null;
		// Cleared first so that a subject from an earlier call never survives a failed attempt.
		esbSubject = null;
		if (logger.isDebugEnabled()) {
			logger.debug("开始进行客户端安全认证，subject=" + subject.toString());
		}
		if (this.useSsl) {
			socket = this.createSSLSocket();
		} else {
			socket = this.createSocket();
		}
		if (socket == null) {
			return result;
		}
		try {
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			byte[] data = null;
			data = ObjectHelper.objectToByteArray(subject);
			out.write(data);
			out.flush();
			// Half-closing the plain socket tells the peer the request is complete; receiveReply
			// then reads until the peer closes its side.
			if (!this.useSsl) {
				socket.shutdownOutput();
			}
			data = this.receiveReply(in);
			// Only bytes that pass the serialization check are deserialized; anything else leaves
			// esbSubject null.
			if (ObjectHelper.isSerializableByte(data)) {
				Object object = EsbSecurityCenterListener.readRequestObject(data);// 从字节流读取对象
				if (object instanceof EsbSubject) {
					esbSubject = (EsbSubject) object;
				}
			}
		} catch (IOException e) {
			logger.error(e);
		} finally {
			// Each call opens its own socket and closes it here, whether or not the exchange
			// succeeded.
			if (socket != null) {
				if (!socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				socket = null;
			}
		}
		if (esbSubject != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("认证通过，认证信息：" + esbSubject.toString());
			}
			// Success is taken from the subject's own result, not just from getting a subject
			// back.
			result = esbSubject.getResult().isSuccessful();
		}
		return result;
	}

	/**
	 * Does nothing unless a subject with a non-empty session id is held. It sends only the
	 * serialized session id and reads no reply.
	 */
	@Override
	public void disconnect() {
		Socket socket = null;
		if (this.esbSubject == null) {
			return;
		}
		String sessionId = this.esbSubject.getSessionId();
		if (sessionId == null||"".equals(sessionId)) {
			return;
		}
		if (this.useSsl) {
			socket = this.createSSLSocket();
		} else {
			socket = this.createSocket();
		}
		if (socket == null) {
			return;
		}
		try {
			OutputStream out = socket.getOutputStream();
			byte[] data = null;
			data = ObjectHelper.objectToByte(sessionId);
			out.write(data);
		} catch (IOException e) {
			logger.error(e);
			return;
		} finally {
			// The finally block also runs after the early return in the catch, so esbSubject is
			// cleared whether or not the write succeeded.
			if (socket != null) {
				if (!socket.isClosed()) {
					try {
						socket.getOutputStream().flush();
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				socket = null;
			}
			this.esbSubject = null;
		}
	}

	/**
	 * Returns null when the input is null, when the client is not authenticated, or when JACUtil
	 * returns null; otherwise it returns the array from JACUtil.
	 */
	@Override
	public Object[] encrypt(Object[] plainDatas) throws Exception {
		Object[] result = null;
		Object[] cipherDatas = null;
		if (logger.isDebugEnabled()) {
			logger.debug("加密操作开始");
			for (Object item : plainDatas) {
				logger.debug("要加密的明文数据：" + item.toString());
			}
		}

		if (plainDatas == null) {
			return result;
		}
		if (this.esbSubject == null || this.esbSubject.getResult().isSuccessful() ==false) {
			logger.info("安全通讯客户端未通过认证，不能进行加密操作！");
			return result;
		}
		cipherDatas = JACUtil.getInstance(null).createEncryptArray(esbSubject,
				plainDatas);
		if (cipherDatas == null) {
			logger.info("加密明文失败！");
			return result;
		}
		result = cipherDatas;
		return result;
	}

	/**
	 * Returns null when the input is null or the client is not authenticated. Otherwise each
	 * element is decrypted on its own, and the result keeps the input's length and order.
	 */
	@Override
	public Object[] decrypt(Object[] cipherDatas) throws Exception {
		Object[] result = null;
		Object[] plainDatas = null;
		if (logger.isDebugEnabled()) {
			logger.debug("解密操作开始");
			for (Object item : cipherDatas) {
				logger.debug("密文数据：" + item.toString());
			}
		}
		if (cipherDatas == null) {
			return result;
		}
		if (this.esbSubject == null || this.esbSubject.getResult().isSuccessful() ==false) {
			logger.info("安全通讯客户端未通过认证，不能进行解密操作！");
			return result;
		}
		plainDatas = new Object[cipherDatas.length];
		for (int i = 0; i < plainDatas.length; i++) {
			plainDatas[i] = JACUtil.getInstance(null).createDecryptObject(
					esbSubject, cipherDatas[i]);
		}
		result = plainDatas;
		return result;
	}

	@Override
	public EsbSubject getEsbSubject() {
		return this.esbSubject;
	}

	/**
	 * The client keystore is opened with clientPassword, which also serves as the key password.
	 * When trustFilename is null or empty, null trust managers go to SSLContext.init, which then
	 * falls back to the platform default trust. Each listed exception is logged and null is
	 * returned.
	 */
	private Socket createSSLSocket() {
		Socket result = null;
		try {
			SSLContext ctx = SSLContext.getInstance("SSL");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance("SunX509");
			KeyStore ks = KeyStore.getInstance("JKS");
			KeyStore tks = KeyStore.getInstance("JKS");

			ks.load(new FileInputStream(this.clientFilename), this.clientPassword
					.toCharArray());
			kmf.init(ks, this.clientPassword.toCharArray());
			if (this.trustFilename == null|| "".equals(this.trustFilename)) {
				//信任文件为空
				tks = null;
				tmf = null;
			} else {
				tks.load(new FileInputStream(this.trustFilename), this.trustPassword
						.toCharArray());
				tmf.init(tks);
			}
			if(tmf ==null){
				ctx.init(kmf.getKeyManagers(), null, null);
			}else{
				ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			}
			// The SSL path connects to sslport, not port.
			result = ctx.getSocketFactory().createSocket(this.address, this.sslport);
		} catch (NoSuchAlgorithmException e) {
			logger.error(e);
		} catch (KeyStoreException e) {
			logger.error(e);
		} catch (CertificateException e) {
			logger.error(e);
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		} catch (UnrecoverableKeyException e) {
			logger.error(e);
		} catch (KeyManagementException e) {
			logger.error(e);
		}
		return result;
	}

	/**
	 * Returns null after logging if the host is unknown or the connection fails; both callers
	 * treat null as failure.
	 */
	private Socket createSocket() {
		Socket result = null;
		try {
			result = new Socket(this.address, this.port);
		} catch (UnknownHostException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}
		return result;
	}

	/**
	 * Reads until end of stream and appends only the bytes that were actually read. For example,
	 * reads of 8192 and then 1808 bytes write the full buffer as is, then copy the short read into
	 * a new 1808-byte array. Returns null on an IO error.
	 */
	private byte[] receiveReply(InputStream responseStream) {
		byte[] receiveReply = null;
		byte[] tmp = new byte[MAX_SIZE];
		int byteRead = 0;

		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			while ((byteRead = responseStream.read(tmp)) != -1) {
				if (byteRead < tmp.length) {
					byte[] temp = new byte[byteRead];
					System.arraycopy(tmp, 0, temp, 0, byteRead);
					byteArrayOutputStream.write(temp);
				} else {
					byteArrayOutputStream.write(tmp);
					// 缓冲区读满时
					tmp = new byte[MAX_SIZE];
				}
			}
			receiveReply = byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			logger.error(e);
		}
		return receiveReply;
	}
}
