/*
 * Sends HTTP GET or POST requests asynchronously through an Apache HttpAsyncClient and later
 * returns the response that matches a context's recoverChain value. start builds and tunes the
 * client, and it must run before send, which otherwise fails. send builds the request from the
 * context and config in createRequest, then registers an AsyHttpResponseCallback that shares the
 * responseCaceh map and is keyed by recoverChain, and returns null at once. receive takes the
 * stored response out of that map with the same key, reads it, copies its headers into the context
 * and converts the body by the configured action and encoding. stop shuts the client down and
 * clears the started flag.
 */
package com.dc.esb.container.protocol.http.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.http.HTTPBaseConfig;
import com.dc.esb.container.protocol.http.HTTPConstants;
import com.dc.esb.container.protocol.http.HTTPDataHandler;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.protocol.http.HTTPTransfer;
import com.dc.esb.container.protocol.http.writer.PostMethodWriter;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.nio.client.DefaultHttpAsyncClient;
import org.apache.http.impl.nio.conn.PoolingClientAsyncConnectionManager;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.params.CoreConnectionPNames;

public class PAsynHTTPConsumerProxy implements ConnectorProxy 
{

	/**
	 * Passed to every AsyHttpResponseCallback that send creates, together with the shared response
	 * map.
	 */
	private IClientConnector clientConnector;
	/** * 系统日志 */
	private static final MyLog log = MyLogHelper.getFactory().getLog(PAsynHTTPConsumerProxy.class);
	
	/** * 保存响应对象 */
	private Map<String, HttpResponse> responseCaceh = new ConcurrentHashMap<String, HttpResponse>();

	/** * HTTP配置信息 */

	private HTTPProtocolConfig config;
	/** * 是否启动服务 */
	private boolean isStarted = false;
	/** * HTTPClient */
	private HttpAsyncClient httpclient;
	/** * httpclient URI */
	private String uri = "";
	
	/**
	 * HTTP连接客户端构造方法
	 */
	public PAsynHTTPConsumerProxy(IClientConnector clientConnector)
	{
		this.clientConnector = clientConnector;
		// The connector's config must be an HTTPProtocolConfig, or this cast throws
		// ClassCastException.
		config = (HTTPProtocolConfig) clientConnector.getConfig();
	}
	
	/** * 启动服务 */
	@Override
	public void start() throws ConnectException 
	{
		// A second start while running does nothing, so the existing client and its pool are kept.
		if (isStarted()) {
			return;
		}
		try {
			// A new client is created on each start after a stop, because stop shuts the previous
			// one down.
			httpclient = new DefaultHttpAsyncClient();
		} catch (IOReactorException e) {
			log.error("create HttpAsyncClient failed, uri=" + uri, e);
		}
		/** * 设置httpclient的相关参数 */
		uri = config.getCommonConfig().getURI();
		
		// Timeouts, TCP_NODELAY, linger and pool limits come from the advanced params; socket
		// buffer size is fixed at 8 KB and the stale-connection check is on.
		httpclient.getParams()
				.setIntParameter(
						CoreConnectionPNames.SO_TIMEOUT,
						config.getAdvancedParams().getReadTimeout())
				.setIntParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT,
								config.getAdvancedParams().getConnectionTimeout())
				.setBooleanParameter(
						CoreConnectionPNames.TCP_NODELAY,
								config.getAdvancedParams().isTcpNoDelay())
				.setIntParameter(
						CoreConnectionPNames.SO_LINGER,
								config.getAdvancedParams().getSoLinger())
				.setIntParameter(
						"http.conn-manager.max-total",
								config.getAdvancedParams().getMaxConnCount())
				.setParameter(
						"http.conn-manager.max-per-route",
						new ConnPerRouteBean(config.getAdvancedParams()
								.getConnPerHostCount()))
		  .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
	      .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true);

		// Both the per-route default and the total pool size are set to maxConnCount, so with 50 a
		// single host may hold all 50 connections.
		int connCount = config.getAdvancedParams().getMaxConnCount();
		((PoolingClientAsyncConnectionManager) httpclient.getConnectionManager())
						.setDefaultMaxPerRoute(connCount);
		((PoolingClientAsyncConnectionManager) httpclient.getConnectionManager())
				.setMaxTotal(connCount);
		// The client has to be started before execute in send can dispatch requests.
		httpclient.start();
		
		if (log.isDebugEnabled()) {
			log.debug("Start HTTP AsyncClient connector, uri=" + uri);
		}
		// The flag is set only after the client has started, so a send during start-up is still
		// rejected.
		isStarted = true;
	}

	/** * 关闭服务 */
	@Override
	public void stop() throws ConnectException
	{
		// Stopping a proxy that is not started does nothing.
		if (!isStarted()) 
		{
			return;
			}
		if (httpclient != null) 
		{
			try {
				// An interrupted shutdown is printed and not rethrown, and the flag is still
				// cleared below.
				httpclient.shutdown();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			}	
		if (log.isDebugEnabled()) 
		{
			log.debug("Stop HTTP AsyncClient connector, uri=" + uri);
			}
		isStarted = false;
	}

	/** * 检查服务是否启动 */
	@Override
	public boolean isStarted() {
		return isStarted;
	}

	/** * 异步请求响应，先从hashmap中根据recoverChain获取响应对象，再解析 */
	@Override
	public Object receive(IBaseContext context) throws IOException {
		// This must be the same recoverChain that send gave to the callback, or no stored response
		// is found.
		String key = context.getDelocalizedValue("recoverChain");
		log.debug("HTTPClient has received response, recoverChain is :[" + key
				+ "]");
		Object result = null;
		try {
			// remove rather than get, so each response can be received once; a second receive with
			// the same key finds null and returns null.
			HttpResponse response = responseCaceh.remove(key) ;
			if (response == null ) {
				log.error("received response  is null !! recoverChain :["+key+"]");
				return result ; 
			}
			// Runs only for a response that was present, so the header copy below always has a
			// response to read.
			result = HTTPDataHandler.readResponse(response, config, context);

			if (log.isDebugEnabled()) {
				log.debug("HTTPClient has received response message:\n"
						+ LogHelper.format2String(result, config.getRespConfig()
								.getEncoding()));
			}

			// 接出http的响应头
			String str = HTTPTransfer.copyResponseHeader(response);
			if (log.isDebugEnabled()) {
				log.debug("接出http响应头：" + str);
			}
			((ITransferableContext) context).setDelocalizedValue("HTTP_HEADERS",
					str, PropertyType.RGLOBALVAR);
		} catch (IOException e) {
			// Read failures are logged with the key and rethrown unchanged.
			log.error("read HTTP response failed, recoverChain :[" + key + "]", e);
			throw e;
		}
		String encoding = config.getRespConfig().getEncoding();
		// A null or blank response encoding falls back to utf-8, and that value is stored in the
		// context as message_encoding.
		encoding = (encoding != null && encoding.trim().length() > 0) ? encoding
				: "utf-8";

		((ITransferableContext) context).setDelocalizedValue(
				"message_encoding", encoding, PropertyType.RGLOBALVAR);
		// Bytes holding a serialized Java object become an object only when the action is
		// TOSERIALIZE; other bytes become a String under TOSTRING, or, when transferEncoding is
		// true, are decoded with the response encoding and re-encoded as utf-8 (for example GBK
		// bytes become utf-8 bytes).
		if (ObjectHelper.isSerializableByte((byte[]) result)) {

			if (config.getRespConfig().getAction() == HTTPConstants.DEFAULT_ACTION_TOSERIALIZE) {
				result = ObjectHelper.byteArrayToObject((byte[]) result);
			}
		} else {
			if (config.getRespConfig().getAction() == HTTPConstants.DEFAULT_ACTION_TOSTRING) {
				result = (result != null) ? new String((byte[]) result,
						encoding) : result;
			} else {
				String transfer = config.getAdvancedParam("transferEncoding");
				transfer = (transfer == null) ? "false" : transfer;
				if (transfer.equalsIgnoreCase("true")) {
					result = (result != null) ? new String((byte[]) result,
							encoding).getBytes("utf-8") : result;
				}
			}
		}
		return result;
	}

	// 将请求内容转化为字节流

	protected byte[] toBytes(Object content, String encoding, boolean flag)
			throws IOException {

		// When flag is true, byte[] content is read as utf-8 and re-encoded into the target
		// encoding; Strings are encoded directly and other Serializable objects are serialized;
		// anything else, including null, ends in the IOException.
		byte[] bytes = null;

		if (content instanceof byte[]) {
			if (!flag) {
				return (byte[]) content;
			}

			bytes = new String((byte[]) content, "utf-8").getBytes(encoding);
		} else if (content instanceof String) {
			bytes = ((String) content).getBytes(encoding);
		} else if (content instanceof Serializable) {
			bytes = ObjectHelper.objectToByteArray(content);
		} else {
			throw new IOException("Invalid data type: " + content);
		}
		return bytes;

	}

	/** * 请求方法 调用异步请求时也调用这个方法，callback放在这个方法中 */
	@Override
	public Object send(IBaseContext context) throws IOException {
		// Calls made before start put error ESB-E-000043 in the context and throw.
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		String recoverChain = context
				.getDelocalizedValue("recoverChain");

		HttpUriRequest  reqUri = createRequest(context);

		// The callback keeps the key and the shared map, so the response it receives can later be
		// picked up by receive.
		AsyHttpResponseCallback callback = new AsyHttpResponseCallback(
				recoverChain, clientConnector,responseCaceh);
		callback.setRequestUrl(reqUri.getURI());
		// The HTTP context is built for the request's host; the result arrives through the
		// callback, not through the return value.
		httpclient.execute(reqUri, PostMethodWriter.makeHttpContext(context, reqUri.getURI().getHost()),
				callback);

		return null;
	}


	/** * 根据请求参数构造HTTPClient URI */
	
	private HttpUriRequest createRequest(IBaseContext context)
			throws IOException {
		

		// A non-blank httpurl in the context replaces the configured URI, and matchReqUrl then
		// adapts it to the context.
		String requrl = context.getDelocalizedValue("httpurl");

		Object obj = ContextDataHelper.drawOriginalObject(context);

		HTTPBaseConfig httpConfig = config.getCommonConfig();
		String method = config.getReqConfig().getMethod();
		String uri = httpConfig.getURI();
		// 请求地址可由上下文中的httpurl动态替换
		uri = (requrl != null && requrl.trim().length() > 0) ? requrl : uri;
		uri = PostMethodWriter.matchReqUrl(context, uri);

		// For GET the message becomes the query string; byte[] is decoded with the common config
		// encoding, and an empty string adds no "?".
		if ("get".equalsIgnoreCase(method)) {

			if (obj == null) {
				log.error("Current message is null, will be write empty message to remote server.");
			}
			{

				String queryString = "";

				if (obj != null) {
				if (obj instanceof byte[])
				queryString = new String((byte[]) obj, httpConfig.getEncoding());
				else
				queryString = obj.toString();
				}

				log.info("Current queryString is [" + queryString + "]");

				// 此处新传过来的queryString不能进行encoding编码(有可能已经被编码)
				uri = "".equals(queryString) ? uri : uri.concat("?").concat(
				queryString);

				// The query is not encoded here, so characters that URI.create rejects raise
				// IllegalArgumentException.
				URI _uri = URI.create(uri);
				HttpGet get = new HttpGet(_uri);

				// 构造HTTP请求头参数
				String headers = context
						.getDelocalizedValue("HTTP_HEADERS");

				// Headers come from the context's HTTP_HEADERS string; with no_client_cache set to
				// "true" the conditional headers are dropped, so the server cannot answer with a
				// not-modified reply.
				if (headers != null) {
					String headerText = headers;
					Map _headers = HTTPTransfer
							.stringToMap(headerText);
					String advancedParam = config
							.getAdvancedParam("no_client_cache");
					if (advancedParam != null && "true".equals(advancedParam)) {
						_headers.remove("If-Modified-Since");
						_headers.remove("If-None-Match");
					}
					Set set = _headers.entrySet();
					Iterator iter = set.iterator();
					while (iter.hasNext()) {
						Map.Entry en = (Map.Entry) iter.next();
						String _key = (String) en.getKey();
						String _value = (String) en.getValue();
						get.addHeader(_key, _value);
					}
				}

				return get;
			}
		} 
		else if ("post".equalsIgnoreCase(method)) 
		{
			// The POST entity is not chunked, and its length is set from the encoded byte count; a
			// null message sends an empty entity.
			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setChunked(false);
			if (obj == null) {
				log.error("Current message is null, will be write empty message to remote server.");
			} else {
				// Only the text "true" (in any case) enables re-encoding utf-8 bytes into the
				// request encoding.
				boolean transferEncoding = Boolean.parseBoolean(config
						.getAdvanced().getProperty("transferEncoding", "false"));
				byte[] content = toBytes(obj, httpConfig.getEncoding(),
						transferEncoding);
				entity.setContentEncoding(httpConfig.getEncoding());
				entity.setContentLength(content.length);
				entity.setContent(new ByteArrayInputStream(content));
			}
			HttpPost post = new HttpPost(uri);
			post.setEntity(entity);
			// Configured headers are added first, and deliveryHeaders then adds the context-driven
			// ones.
			if (httpConfig.getHeaders() != null
					&& !httpConfig.getHeaders().isEmpty()) {
				Iterator<Map.Entry<String, String>> iter = httpConfig.getHeaders().entrySet().iterator();
	            while (iter.hasNext()) 
	            {
	                Map.Entry<String, String> entry = iter.next();
	                post.addHeader(entry.getKey(), entry.getValue());
	            }
			}

			PostMethodWriter.deliveryHeaders(context, post, config);

			return post;
		}

		// Any other method name, such as PUT, is rejected.
		throw new IOException("Unsupported HTTP method: " + method);
	}
}
