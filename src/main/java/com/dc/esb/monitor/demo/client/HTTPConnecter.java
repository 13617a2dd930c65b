/*
 * Demo HTTP client that posts an encoded text body to a fixed URL through a plain URLConnection
 * and returns the raw response bytes. The URL is set once at construction. Each sendSyn call opens
 * its own connection, writes args[0] encoded with the charset named in args[1] and reads the whole
 * response. Any failure or empty reply comes back as a RemoteException.
 */
package com.dc.esb.monitor.demo.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class HTTPConnecter {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			HTTPConnecter.class);
	/**
	 * Size of the buffer used for each read call; it does not cap the response, which keeps
	 * growing in a ByteArrayOutputStream.
	 */
	private static final int MAX_SIZE = 8 * 1024;
	private HttpClient httpClient;
	private PostMethod postMethod;
	/**
	 * Read timeout in milliseconds (30 * 1000 = 30 seconds), applied to every connection this
	 * instance opens.
	 */
	private int readTimeout = 30 * 1000;
	private String url;

	public HTTPConnecter(String url) {
		this.url = url;
	}

	/**
	 * fromId and toId are not read. args needs at least two elements: the request text at index 0
	 * and a charset name at index 1, both passed through String.valueOf. A null charset element
	 * becomes the name "null", which fails encoding and ends as a RemoteException. The result is a
	 * byte[] returned as Object.
	 */
	public Object sendSyn(String fromId, String toId, Object[] args)
			throws RemoteException {

		byte[] result = null;
		OutputStream os = null;
		BufferedInputStream bis = null;
		URL url = null;
		URLConnection conn = null;
		try {
			String encoding = String.valueOf(args[1]);
			byte[] req = String.valueOf(args[0]).getBytes(
					String.valueOf(args[1]));
			url = new URL(this.url);
			conn = url.openConnection();
			if (log.isDebugEnabled()) {
				log.debug("url连接已打开。。。");
				log.debug("读取超时时间为: " + readTimeout + " 毫秒");
			}

			// setDoOutput(true) must come before getOutputStream; for an http URL it turns the
			// request into a POST.
			conn.setDoOutput(true);
			conn.setReadTimeout(readTimeout);
			os = conn.getOutputStream();
			if (log.isDebugEnabled()) {
				log.debug("HTTP客户端发送请求信息体 : " + new String(req, encoding));
			}
			os.write(req);
			os.flush();
			// The loop reads until end of stream, so the whole body is collected before anything
			// is returned.
			bis = new BufferedInputStream(conn.getInputStream());
			int len = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] cache = new byte[MAX_SIZE];
			while ((len = bis.read(cache)) != -1) {
				baos.write(cache, 0, len);
			}
			baos.flush();
			result = baos.toByteArray();
			baos.close();
			if (log.isDebugEnabled()) {
				log.debug("HTTP客户端收到响应信息体: "
						+ new String(result, encoding));
			}
			// An empty body (length 0) is treated as a failure rather than returned.
			if (result == null || result.length == 0) {
				throw new RemoteException("收到的报文为空");
			}
			return result;
		} catch (RemoteException re) {
			// RemoteException is rethrown as is so the empty-body message survives; every other
			// exception is wrapped, keeping only its message text.
			throw re;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Manual check: posts a sample SOAP envelope as UTF-8 to a local endpoint and prints the reply
	 * decoded with the platform default charset.
	 */
	public static void main(String[] args) throws Exception {
		HTTPConnecter hc = new HTTPConnecter("http://localhost:9000/esb_launcher/esbwebservice/poc");
		byte[] ret = (byte[]) hc.sendSyn(null,null,new Object[]{"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsq=\"http://esb.dc.com/wsqueryaccountinfo\" xmlns=\"http://test.poc.com\">\r\n   <soapenv:Header/>\r\n   <soapenv:Body>\r\n      <wsq:call_QueryAccountInfo>\r\n         <request>\r\n           \t\t<CUSTTYPE>1</CUSTTYPE>\r\n\t\t\t<AREAID>0759</AREAID>\r\n\t\t\t<PASSWD>99887766</PASSWD>\r\n\t\t\t<AC_NO>7765098112897000</AC_NO>\r\n\t\t\t<QTYP>0</QTYP>\r\n\t\t\t<PASSYN>0</PASSYN>\r\n\t\t\t<ORG_CODE>AAAAAAAAAAAAAAAAAAAAAAAAAAAAAABBBBBBBBBBBBBBBBBBBB</ORG_CODE>\r\n         </request>\r\n      </wsq:call_QueryAccountInfo>\r\n   </soapenv:Body>\r\n</soapenv:Envelope>", "UTF-8"});
		System.out.println(new String(ret));
	}
}
