/*
 * Sends HTTP requests synchronously through a pooled Apache DefaultHttpClient and returns the
 * converted response from the same call. start builds the connection parameters and registers the
 * scheme of the configured URI. It creates a thread-safe pool and starts an IdleMonitorThread that
 * trims expired and idle connections; stop shuts the pool and flags the monitor to end. send
 * adjusts the outgoing message's encoding, hands the exchange to HTTPDataHandler.writeAndRead,
 * then converts the response by the configured action; receive always returns null because the
 * reply comes back from send.
 */
package com.dc.esb.container.protocol.http.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.http.HTTPConstants;
import com.dc.esb.container.protocol.http.HTTPDataHandler;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class SynHTTPConsumerProxy implements ConnectorProxy 
{
	/** * 系统日志 */
	private static final MyLog log = MyLogHelper.getFactory().getLog(SynHTTPConsumerProxy.class);

	/** * HTTP连接配置信息 */
	private HTTPProtocolConfig config;

	/** * 是否启动服务 */
	private boolean isStarted = false;

	/** * HTTPClient */
	private HttpClient httpClient;

	/** * 关闭空闲线程 */
	private IdleMonitorThread monitorThread = null;

	/** * httpclient URI */
	private String uri = "";

	/**
	 * HTTP连接客户端构造方法
	 */
	public SynHTTPConsumerProxy(IClientConnector clientConnector)
	{
		// Only the config is kept; the connector itself is not stored.
		config = (HTTPProtocolConfig) clientConnector.getConfig();
	}

	/** * 启动服务 */
	public void start() {
		// Repeated start calls do nothing while started.
		if (isStarted()) {
			return;
		}

		// create HTTP protocol parameters
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, config.getAdvancedParams().getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(params, config.getAdvancedParams().getReadTimeout());
		HttpConnectionParams.setTcpNoDelay(params, config.getAdvancedParams().isTcpNoDelay());
		HttpConnectionParams.setLinger(params, config.getAdvancedParams().getSoLinger());
		ConnManagerParams.setMaxTotalConnections(params, config.getAdvancedParams().getMaxConnCount());
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(config.getAdvancedParams().getConnPerHostCount()));
		SchemeRegistry sr = new SchemeRegistry();
		
		// Only the scheme of the configured URI is registered; a failure to create it is logged
		// and start carries on.
		URI curUri = URI.create(config.getCommonConfig().getURI());
		String curScheme = curUri.getScheme();
		
		try {
			sr.register(HttpSchemeSimpleFactory.getInstance().createScheme(curScheme, config.getSecurity()));
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		
		// The thread-safe manager lets concurrent send calls share one client and its pool.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, sr) ;
		httpClient= new DefaultHttpClient(cm, params);
		
		/**
		 * 高级参数redirect为false时禁止地址重定向
		 */
		String redirect = config.getAdvancedParam("redirect") ;
		// Only the literal "false", trimmed and in any case, disables redirects; a missing value
		// or any other value keeps the default strategy.
		boolean _noredirect = (redirect!=null && redirect.trim().equalsIgnoreCase("false"));
		if(_noredirect){
			((DefaultHttpClient)httpClient).setRedirectStrategy(new RedirectStrategy(){
				public boolean isRedirected(HttpRequest arg0,
											HttpResponse arg1, HttpContext arg2)
						throws ProtocolException {
					// Every response is treated as final, so a 3xx status is passed back to the
					// caller.
					return false;
				}
				public HttpUriRequest getRedirect(HttpRequest arg0,
						HttpResponse arg1, HttpContext arg2)
				throws ProtocolException {
					return null ;
				}
				});
		}
		
		uri = config.getCommonConfig().getURI();

		// 监控HTTP空闲线程
		monitorThread = new IdleMonitorThread(cm);
		// A new monitor thread is started on each start, tied to this start's connection manager.
		monitorThread.start();

		if (log.isDebugEnabled()) {
			log.debug("Start HTTP client connector, uri=" + uri);
		}

		isStarted = true;
	}

	/** * 关闭服务 */
	public void stop()
	{
		if (!isStarted()) {
			return;
		}
		/** * 客户端关闭 */
		if (httpClient != null) {
			// Shutting the manager down closes its pooled connections.
			httpClient.getConnectionManager().shutdown();
		}
		if (monitorThread != null) {
			// abort only sets the flag, so the monitor may stay in its current wait of up to 10
			// seconds before it exits.
			monitorThread.abort();
		}
		if (log.isDebugEnabled()) {
			log.debug("Stop HTTP cleint connector, uri=" + uri);
		}

		isStarted = false;
	}

	/** * 检查服务是否启动 */
	public boolean isStarted() {
		return isStarted;
	}

	/** * 同步请求响应 */
	public Object receive(IBaseContext context) throws IOException {
		// The synchronous reply is returned by send, so there is nothing to collect here.
		return null;
	}

	/** * 同步请求 */
	public Object send(IBaseContext context) throws IOException {
		// Before start, error ESB-E-000043 is put in the context and the call throws.
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}

		Object obj = ContextDataHelper.drawOriginalObject(context);

		//将utf-8编码的消息内容转换为请求编码  
		//填充的内容必需与encoding相对应。如utf-8，则填充的内容也必须是用utf-8编码               
		String encoding = config.getReqConfig().getEncoding();
		// Under TOBYTES with transferEncoding true, the message is taken as utf-8 bytes and
		// re-encoded into the request encoding; otherwise, byte[] input with a non-utf-8 request
		// encoding is decoded into a String.
		if (config.getReqConfig().getAction() == HTTPConstants.DEFAULT_ACTION_TOBYTES) {
			String isTransfer = config.getAdvancedParam("transferEncoding");
			isTransfer = (isTransfer == null) ? "false" : isTransfer;
			if (isTransfer.equalsIgnoreCase("true")) {

				try {
					obj = new String((byte[]) obj, "utf-8").getBytes(encoding);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else {
			if (obj instanceof byte[] && !encoding.equalsIgnoreCase("utf-8")) {
				try {
					obj = new String((byte[]) obj, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		}

		// writeAndRead takes the payload wrapped in an array.
		Object[] objs = { obj };

		Object result = null;
		// A read timeout sets ESB-E-000052 in the context before it is rethrown; other
		// IOExceptions pass through without an error code.
		try {
			/**
			 * 同步发送至远端
			 */
			context.setDelocalizedValue("HTTP_RESPONSE", "true");

			//新建Localized属性，用于向HTTP transport说明需要接受HTTP响应   
			result = HTTPDataHandler.writeAndRead(httpClient, objs, config, context);
		} catch (SocketTimeoutException se) {
			AdaptorHelper.setError(context, "ESB-E-000052", "HTTP response times out!");
			throw se;
		}

		/**
		 * 根据响应类型来转换响应参数
		 */
		encoding = config.getRespConfig().getEncoding();

		// The response is converted by the same rules as the async proxy: TOSERIALIZE yields an
		// object, TOSTRING yields a String, and transferEncoding re-encodes the bytes to utf-8.
		if (ObjectHelper.isSerializableByte((byte[]) result)) {

			if (config.getRespConfig().getAction() == HTTPConstants.DEFAULT_ACTION_TOSERIALIZE) {
				result = (result != null) ? ObjectHelper.byteArrayToObject((byte[]) result) : result;
			}
		} else {
			if (config.getRespConfig().getAction() == HTTPConstants.DEFAULT_ACTION_TOSTRING) {
				result = (result != null) ? new String((byte[]) result, encoding) : result;
			} else {
				String transfer = config.getAdvancedParam("transferEncoding");
				transfer = (transfer == null) ? "false" : transfer;
				if (transfer.equalsIgnoreCase("true")) {
					result = result != null ? new String((byte[]) result, encoding).getBytes("utf-8") : result;

				}
			}
		}
		// The default is applied after the conversion, so message_encoding in the context is never
		// blank.
		encoding = (encoding != null && encoding.trim().length() > 0) ? encoding : "utf-8";
		((ITransferableContext) context).setDelocalizedValue("message_encoding", encoding, PropertyType.RGLOBALVAR);
		if (log.isDebugEnabled()) {
			
			log.debug("HTTPClient has received response message:\n"+ LogHelper.format2String(result));
		}
		
		return result;
	}
	
	/**
	 * Every clearInterval milliseconds it closes expired connections and connections idle longer
	 * than idleTime seconds, until abort is called.
	 */
	private class IdleMonitorThread extends Thread 
	{

		private ClientConnectionManager ccm = null;
		/** * 停止标志 */
		private boolean stopped = false;
		/** * 间隔时间毫秒 */
		private int clearInterval = 10000;
		/** * 空闲时间秒 */
		private int idleTime = 5;
		/**
		 * IdleMonitorThread.
		 * 
		 * @param ccm
		 *            ClientConnectionManager
		 * @param clearInterval
		 *            消息清理间隔
		 * @param idleTime
		 *            空闲时间
		 */
		IdleMonitorThread(ClientConnectionManager ccm, int clearInterval,
				int idleTime) {
			super();
			this.ccm = ccm;
			this.clearInterval = clearInterval;
			this.idleTime = idleTime;
		}

		/**
		 * IdleMonitorThread.
		 * 
		 * @param ccm
		 *            ClientConnectionManager
		 */
		IdleMonitorThread(ClientConnectionManager ccm) {
			// The defaults give a 10-second sweep interval and a 5-second idle limit.
			this(ccm, 10000, 5);
		}

		/**
		 * Run.
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			while (!stopped) {
				// Locks on the outer httpClient, so the cleanup cannot overlap other code that
				// synchronizes on the same client.
				synchronized (httpClient) {
					ccm.closeExpiredConnections();
					ccm.closeIdleConnections(idleTime, TimeUnit.SECONDS);
				}
				try {
					synchronized (this) {
						// Waits on its own monitor, and nothing notifies it, so each pass always
						// waits the full interval.
						wait(clearInterval);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the thread by throwing instead of returning quietly.
					throw new RuntimeException(
							"HTTP idle monitor thread is interrupted unexpectly",
							e);
				}
			}
		}

		/**
		 * Abort.
		 */
		void abort() {
			// The loop checks this flag only between waits.
			stopped = true;
		}
	}
}
