/*
 * Sends a message as an HTTP GET through the shared client. The body becomes the query string,
 * appended to a URL taken from the context's httpurl or else from the config URI. Context values
 * also supply a wildcard path suffix, request headers and cookies. The constructor's config, if
 * given, switches on query re-encoding and the dropping of conditional cache headers.
 */
package com.dc.esb.container.protocol.http.writer;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.HTTPBaseConfig;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.protocol.http.HTTPTransfer;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 以Get方式发出请求报文的Writer。
 */
public class GetMethodWriter    extends RequestWriter        
{    
	private static MyLog log = MyLogHelper.getFactory().getLog(GetMethodWriter.class);
		   
	private HTTPProtocolConfig config = null; 
    public GetMethodWriter(HttpClient client)
    {   
    	super(client);
    }    
    
    public GetMethodWriter(HttpClient client, HTTPProtocolConfig config)
    {   
    	super(client);
    	this.config = config;
    }    

    /**
     * Passes a null context, which the three-argument form reads on its first line.
     */
    @Override
    public HttpResponse write(Object obj, HTTPBaseConfig config) throws Exception
	{
		return write(obj, config, null);
	}
    @Override
    public HttpResponse write(Object obj, HTTPBaseConfig config, IBaseContext ctx) throws Exception
    {  
		// ctx must be non-null. An empty or blank httpurl falls back to the parameter config's
		// URI.
		String url = ctx.getDelocalizedValue("httpurl");
	    String queryString = "";
	    // A byte[] body is decoded with the config encoding and anything else goes through
	    // toString; a null body leaves the query empty, so no ? is appended.
	    if (obj != null)
			if (obj instanceof byte[])
			{
				queryString = new String((byte[])obj, config.getEncoding());
			}
			else
			{
				queryString = obj.toString();
			}
	    log.info("Current queryString is [" + queryString + "]");
	    String baseUri = url!=null && url.trim().length() >0 ? url : config.getURI();
	    
	    if(baseUri.endsWith("*")){//匹配模式通配
	    	String ctxKey = "httpMatchUrl";
	    	String urlCtx = ctx.getDelocalizedValue(ctxKey);
	    	if(urlCtx != null && urlCtx.trim().length() > 0){
	    		baseUri = baseUri.substring(0, baseUri.lastIndexOf('/') + 1);
	    		baseUri = baseUri + urlCtx;
	    	}
	    	
	    }
	    
	    if (log.isDebugEnabled())
	    {
	    	log.debug("接出协议地址为:"+baseUri); 
	    }	    
	    //Get方式访问，格式化url而已
	    String format_url =  this.config == null ? null : this.config.getAdvancedParam("format_url");
	    // format_url is read from the constructor's config, not the parameter. Splitting on = must
	    // give an even, non-zero count: a=1=b=2 gives pairs a/1 and b/2, each value is URL-decoded
	    // and the list is re-encoded as a=1&b=2, while a=1&b=2 splits into three parts and is left
	    // as is.
	    if(format_url!=null && format_url.equals("true")){
	    	String[] queryStrArr=queryString.split("=");
	    	if(queryStrArr.length>0&&queryStrArr.length%2==0){
	    		List<NameValuePair> listparam=new ArrayList<NameValuePair>();
	    		for(int i=0;i<queryStrArr.length;i++,i++)
	    			listparam.add(new BasicNameValuePair(queryStrArr[i], URLDecoder.decode(queryStrArr[i+1], config.getEncoding())));
	    		queryString= URLEncodedUtils.format(listparam, config.getEncoding());
	    	}
	    }
	    
	    String     uri  = "".equals(queryString) ? baseUri : baseUri.concat("?").concat(queryString);    
	    HttpResponse response = null;
	    // URI.create throws IllegalArgumentException if the query holds characters not allowed in
	    // a URI.
	    URI requestURI=URI.create(uri);
	    HttpGet get = new HttpGet(requestURI);
	    
	    String headers = ctx.getDelocalizedValue("HTTP_HEADERS");
	    if (headers != null) {
			// 传递HTTP头
			String headerToString = headers;
			Map header = HTTPTransfer
			    .stringToMap(headerToString);
			    String advancedParam = this.config == null ? null : this.config.getAdvancedParam("no_client_cache");
			    // no_client_cache removes If-Modified-Since and If-None-Match, so the caller's
			    // conditional headers are not passed on.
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
				get.addHeader(key, value);
			}
		}
	    HttpContext localContext = new BasicHttpContext();
	    /**
	     * 传递HTTP Cookie
	     */
	    String http_cookie = ctx.getDelocalizedValue("HTTP_COOKIES");
	    if(http_cookie!= null){
	    	Map cookie = HTTPTransfer.stringToMap(http_cookie);
	    	BasicCookieStore cookieStore = new BasicCookieStore();
	    	// Cookies are bound to the request URI's host and given to the client through the
	    	// context attribute http.cookie-store.
	    	HTTPTransfer.setRequestCookie(cookieStore,cookie,requestURI.getHost());
	    	localContext.setAttribute("http.cookie-store", cookieStore);
	    }
        HttpClient httpClient = getClient();
        response = httpClient.execute(get,localContext);
        return response;
    }    
}
