/*
 * Sends one request body over a URLConnection to the URL given at construction and returns the
 * whole response body as bytes. sendSyn opens a new connection on each call, writes the request
 * and reads the reply to end of stream. It reports failures as RemoteException, except socket
 * timeouts, which pass through unchanged.
 */
package com.dc.esb.monitor.view.sdoUtil;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;

public class HTTPConnecter {
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static final MyLog log = MyLogHelper.getFactory().getLog(HTTPConnecter.class);
	
	private String url;
    
	/**
	 * Read timeout in milliseconds, applied to every connection that sendSyn opens.
	 */
	private int readTimeout = 20000;
	
	public HTTPConnecter(String url){
		this.url = url;	
	}

	public Object sendSyn(byte[] request, int timeOut) throws RemoteException, SocketTimeoutException {
		byte[] result = null;
		OutputStream os = null;
		BufferedInputStream bis = null;
		URL url = null;
		URLConnection conn = null;
		try {
			url = new URL(this.url);
			conn = url.openConnection();
			if (log.isDebugEnabled()) {
				log.debug("url连接已打开。。。");
				log.debug("读取超时时间为: " + readTimeout + " 毫秒");
			}

			// Output must be enabled before the request can be written. For an http URL, the JDK's
			// HttpURLConnection then sends the request as a POST.
			conn.setDoOutput(true);
			conn.setReadTimeout(readTimeout);
			os = conn.getOutputStream();

			if (log.isDebugEnabled()) {
				log.debug("HTTP客户端发送请求信息体 : " + new String(request, "utf-8"));
			}
			os.write(request);
			os.flush();

			bis = new BufferedInputStream(conn.getInputStream());
			int len = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] cache = new byte[8192];
			// Copies the reply in 8 KB chunks until read returns -1, so the result holds the full
			// body whatever its length.
			while ((len = bis.read(cache)) != -1) {
				baos.write(cache, 0, len);
			}
			baos.flush();
			result = baos.toByteArray();
			baos.close();

			if (log.isDebugEnabled()) {
				log.debug("HTTP客户端收到响应信息体: " + new String(result, "utf-8"));
			}

			// An empty reply counts as a failure, so callers never receive a zero-length array.
			if (result == null || result.length == 0) {
				throw new RemoteException("收到的报文为空");
			}
			return result;
		} catch (RemoteException re) {
			throw re;
		} catch (SocketTimeoutException ste) {
			throw ste;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
	}
}
