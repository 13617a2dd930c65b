/*
 * Sends a message as an HTTP POST through the shared client. write resolves the URL as the GET
 * writer does, copies context headers and cookies through the three static helpers, builds the
 * body from the message and adds config headers last. A stored-input message is streamed from the
 * InputStore, and its reference and store are released once execute ends.
 */
package com.dc.esb.container.protocol.http.writer;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.common.interfs.InputStore;
import com.dc.esb.container.protocol.http.HTTPBaseConfig;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.protocol.http.HTTPTransfer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 以Post方式发出请求报文的Writer。
 */
public class PostMethodWriter extends RequestWriter
{   
	private static MyLog log = MyLogHelper.getFactory().getLog(PostMethodWriter.class);

	private HTTPProtocolConfig config = null; 
	public PostMethodWriter(HttpClient client)
	{   
		super(client);
	}    
	public PostMethodWriter(HttpClient client, HTTPProtocolConfig config)
	{   
		super(client);
		this.config = config;
	}    
	
	/**
	 * Returns an empty context when HTTP_COOKIES is absent; otherwise the parsed cookies are bound
	 * to host and exposed under http.cookie-store.
	 */
	public static HttpContext makeHttpContext(IBaseContext ctx, String host) {
		HttpContext localContext = new BasicHttpContext();
		/**
		 * 传递HTTP Cookie
		 */
		String http_cookie = ctx.getDelocalizedValue("HTTP_COOKIES");
		if (http_cookie != null) {
			Map cookie = HTTPTransfer.stringToMap(http_cookie);
			BasicCookieStore cookieStore = new BasicCookieStore();
			HTTPTransfer.setRequestCookie(cookieStore, cookie, host);
			localContext.setAttribute("http.cookie-store", cookieStore);
		}
		return localContext;
	}
	
	public static String matchReqUrl(IBaseContext ctx, String uri)
	{   
		if (uri.endsWith("*")) {// 匹配模式通配
			String ctxKey = "httpMatchUrl";
			String urlCtx = ctx.getDelocalizedValue(ctxKey);
			if (urlCtx != null && urlCtx.trim().length() > 0) {
				uri = uri.substring(0, uri.lastIndexOf('/') + 1);
				uri = uri + urlCtx;
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("接出协议地址为:" + uri);
		}
		return uri;
	}
	
	public static void  deliveryHeaders(IBaseContext ctx, HttpPost post, HTTPProtocolConfig config)
	{
		String headers = ctx.getDelocalizedValue("HTTP_HEADERS");
		if (headers != null) {
			// 传递HTTP头
			String headerToString = headers;
			Map header = HTTPTransfer.stringToMap(headerToString);
			
			// Uses the constructor's config, which writers made with the one-argument constructor
			// leave null.
			String advancedParam = config == null ? null : config.getAdvancedParam("no_client_cache");
			// Removing the two conditional headers keeps the caller's cache validators from
			// reaching the target.
			if(advancedParam != null && "true".equals(advancedParam)){
				header.remove("If-Modified-Since");
				header.remove("If-None-Match");
			}
			Set set = header.entrySet();
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				// Content-Length不随头传递，由请求实体决定
				if (!key.equalsIgnoreCase("Content-Length")) {
					post.addHeader(key, value);
				}
			}
		}
	}
	 
	@Override
	public HttpResponse write(Object obj, HTTPBaseConfig config)
	throws Exception
	{
		// Passes a null context, which the three-argument form reads on its first line.
		return write(obj, config, null);
	}
	
	@Override
	public HttpResponse write(Object obj, HTTPBaseConfig config, IBaseContext ctx)
	throws Exception
	{ 
		String url = ctx.getDelocalizedValue("httpurl");
		// An empty or blank httpurl falls back to the parameter config's URI.
		String uri = url != null && url.trim().length() > 0 ? url : config.getURI();
		
		uri = matchReqUrl(ctx, uri);
		
		HttpPost    post = new HttpPost(uri);    
		deliveryHeaders(ctx, post, this.config);
		// The host comes from the resolved URI, so cookies follow any httpurl or wildcard rewrite.
		HttpContext localContext = makeHttpContext(ctx, post.getURI().getHost());

		InputStore store = null;
		String refid = null;
		Object entity = null;
		// A null message is only logged; the entity stays null and the POST is sent without a
		// body.
		if (obj == null)
		{
			log.error("Current message is null, will be write empty message to remote server.");
		}
		else if (obj instanceof InputStore)
		{
			store = (InputStore)obj;
			// The reference ID is read before the context value is overwritten with the string
			// null, so later readers of the context no longer see it.
			refid = ctx.getDelocalizedValue("inputReferenceID");
			//清空refid
			((ITransferableContext)ctx).setDelocalizedValue(
				"inputReferenceID", "null", PropertyType.RGLOBALVAR);
			
			InputStream in = store.read(refid);
			// Length -1 marks the stream length as unknown.
			entity = new InputStreamEntity(in, -1L);
		}
		else
		{
			// 不分块，显式设置内容长度
			entity = new BasicHttpEntity();
			((BasicHttpEntity)entity).setChunked(false);
			// Byte bodies are sent unchunked with an exact Content-Length, matching
			// deliveryHeaders dropping any incoming one.
			byte[] content = toBytes(obj, config.getEncoding());
			((BasicHttpEntity)entity).setContentLength(content.length);
			((BasicHttpEntity)entity).setContent(new ByteArrayInputStream(content));
		}
		
		post.setEntity((HttpEntity)entity);  

		//设置头信息        
		if (config.getHeaders() != null && !config.getHeaders().isEmpty())
		{
			// Config headers are added after context headers with addHeader, so a name present in
			// both is sent twice.
			for (Iterator<Map.Entry<String, String>> iter = config.getHeaders()
				.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry<String, String> entry = iter.next();
				post.addHeader(entry.getKey(), entry.getValue());
			}
		}
		if(log.isDebugEnabled()){
			//遍历请求头
			Header[] postHeads= post.getAllHeaders();
			StringBuilder builder  = new StringBuilder();
			builder.append("http请求头：\n");
			for (Header header : postHeads) {
				builder.append("headerKey:"+header.getName()+",headerValue:"+header.getValue()+"\n");
			}
			log.debug(builder.toString());
		}
		HttpResponse response;
		try {
			response = getClient().execute(post, localContext);
		} finally {
			// The stored input is released after execute returns or throws.
			if (store != null){
				if (refid != null){
					store.deleteRecerence(refid);
				}
				store.close();
			}
		}
		return response;
    }    
}
