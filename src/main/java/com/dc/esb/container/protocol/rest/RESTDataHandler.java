/*
 * Converts between HTTP traffic and the objects the container works with for REST. On the server
 * side, readRequest turns an incoming request into parameter strings (GET, DELETE) or body bytes
 * converted by the configured action (POST, PUT), and writeResponse encodes the reply. On the
 * client side, writeRequest sends the objects as a form or a stream depending on the configured
 * trans mode. writeAndRead instead picks the transport from the REST parameter's operation type,
 * appends the parameter's path to the configured URI, and reads the reply through readResponse,
 * which accepts only status 200. Each client call aborts its request in a finally block while
 * holding the client's lock.
 */
package com.dc.esb.container.protocol.rest;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicNameValuePair;

public class RESTDataHandler {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(RESTDataHandler.class);
	
	/**
	 * byte[] is written as is, a String is encoded with the response encoding, any other
	 * Serializable is serialized with ObjectHelper; anything else, null included, throws
	 * IOException before anything is written.
	 */
	public static void writeResponse(HttpServletResponse response,Object obj,RESTProtocolConfig config) throws IOException{		
		RESTBaseConfig bc = config.getRespConfig();
		String encoding = bc.getEncoding();
		byte[] bytes = null;
		
		if(obj instanceof byte[])
			bytes = (byte[])obj;
		else if(obj instanceof String)
			bytes = ((String)obj).getBytes(encoding);
		else if(obj instanceof Serializable)
			bytes = ObjectHelper.objectToByteArray(obj);
		else
			throw new IOException("Invalid data type: " + obj);
		
		String contentType = bc.getContentType();
		// Content type is set only when configured, while the character encoding is set on every
		// call.
		if(contentType != null){
			response.setContentType(contentType);
		}
		response.setCharacterEncoding(bc.getEncoding());
		response.getOutputStream().write(bytes);
	};
	
	public static Object readRequest(BufferServletRequest request,RESTProtocolConfig config) throws IOException{
		
		RESTBaseConfig bc = config.getReqConfig();
		String tmode = bc.getTransMode();
		// The method name is lowercased before it is compared with the RESTConstants method names.
		String method = request.getRequest().getMethod().toLowerCase();

		if(RESTConstants.GET.equals(method) || RESTConstants.DELETE.equals(method)){
			request.getRequest().setCharacterEncoding(bc.getEncoding());
			String[] params = byForm(request.getRequest());
			// No parameters give null, one parameter gives a plain String, more give an array; for
			// example ?a=1 returns "1" while ?a=1&b=2 returns both values in the map's key order.
			if(params == null)
				return params;
			if(params.length == 1)
				return params[0];
			return params;				
		}
		else if(RESTConstants.POST.equals(method) || RESTConstants.PUT.equals(method)){
			
			byte[] bytes = byStream(request);
			// A null or empty body is returned without applying the configured action.
			if(bytes==null || bytes.length==0)
				return bytes;
			
			// An action matching none of these cases leaves the switch and reaches the IOException
			// below, as does any method other than GET, DELETE, POST or PUT.
			switch(bc.getAction()){
			case RESTConstants.DEFAULT_ACTION_TOBYTES:return bytes;
			case RESTConstants.DEFAULT_ACTION_TOSTRING:return new String(bytes,bc.getEncoding());
			case RESTConstants.DEFAULT_ACTION_TOSERIALIZE:
				if(ObjectHelper.isSerializableByte(bytes))
					return ObjectHelper.byteArrayToObject(bytes);
				else return bytes;
			}
		} 
		
		throw new IOException("Invalid transfer mode: " + tmode + ", HTTP read request failed!");
	}

	
	public static HttpResponse writeRequest(HttpClient httpClient,Object[] objs,RESTProtocolConfig config) throws IOException{
		
		HttpResponse response = null;
		String tmode = config.getReqConfig().getTransMode();
		// Mode 1 takes the URI from the request config; every other mode takes it from the common
		// config.
		String uri = config.getMode()!=1 ?
				config.getCommonConfig().getURI():
				config.getReqConfig().getURI();
		String encoding = config.getReqConfig().getEncoding();
		String method = config.getReqConfig().getMethod();

		// Stream mode accepts only POST; in any other mode the objects become form fields,
		// appended as a query string for GET and posted url-encoded for every other method.
		if(RESTConstants.DEFAULT_STREAM_TMODE.equals(tmode)){
		
			if(RESTConstants.POST.equals(method)){
				HttpPost httppost = new HttpPost(uri);
				httppost.setEntity(getStreamEntity(objs, encoding));

				try{
					response = httpClient.execute(httppost); 
			    } finally{
			    	// abort runs after execute whether or not it succeeded, synchronized on the
			    	// shared client; the response is still returned to the caller afterwards.
			    	synchronized (httpClient) {
		    			httppost.abort();
					}
			    }				
			}else 
				throw new IOException("The method should only be [post] on Stream TransMode");			
		}else{
			
			List<NameValuePair> form = getForm(objs, encoding);
			if(RESTConstants.GET.equals(method)){
				StringBuffer sr = new StringBuffer(uri);
				sr.append("?" + URLEncodedUtils.format(form, encoding));
				HttpGet httpget = new HttpGet(sr.toString());
				try{
					response = httpClient.execute(httpget);
				} finally{
					synchronized (httpClient) {
						httpget.abort();
					}
				}
			}
			else{
				HttpPost httppost = new HttpPost(uri);
				httppost.setEntity(getFormEntity(objs, encoding));
				
				try{
					response = httpClient.execute(httppost);
			    } finally{
			    	synchronized (httpClient) {
		    			httppost.abort();
					}
			    }
			}
		}
		return response;
	}
	
	public static Object readResponse(HttpResponse response,RESTProtocolConfig config) throws IOException{
		int statusCode = response.getStatusLine().getStatusCode();	
		// Any status other than 200, including other 2xx codes, throws with the code in the
		// message.
		if(statusCode!=200){
			String errMsg = "Return status code is " + statusCode;			
			throw  new IOException(errMsg + ", HTTP read response failed");
		}
		
		HttpEntity entity = response.getEntity();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = entity.getContent();
		if(is == null) 
			throw new IOException( "No response received, HTTP read response failed ");
		try {
			int len = -1;
			// The body is copied through an 8 KB buffer, and the stream is closed even when a read
			// fails.
			byte[] cache = new byte[8 * 1024];
			while ((len = is.read(cache)) != -1) {
				baos.write(cache, 0, len);
			}
		} finally {
			is.close();
		}
		
		byte[] bytes = baos.toByteArray();
		// An empty body comes back as an empty array whatever the action.
		if(bytes.length==0)
			return bytes;

		// Unlike readRequest, an unknown action here falls through and returns the raw bytes.
		switch(config.getRespConfig().getAction()){
		case RESTConstants.DEFAULT_ACTION_TOBYTES:return bytes;
		case RESTConstants.DEFAULT_ACTION_TOSTRING:return new String(bytes,config.getRespConfig().getEncoding());
		case RESTConstants.DEFAULT_ACTION_TOSERIALIZE:
			if(ObjectHelper.isSerializableByte(bytes))
				return ObjectHelper.byteArrayToObject(bytes);
			else return bytes;
		}		
		return bytes;
	}
	
	/**
	 * Performs one HTTP message exchange for the given REST parameter
	 * and reads the response.
	 * */
	public static Object writeAndRead(HttpClient httpClient,RESTPara restParameter,RESTProtocolConfig config) throws IOException{

		HttpResponse response = null;
		Object result = null;
		String method = restParameter.getOperationType();
		// Wrapping the single parameter in an array makes getForm name it parameter0 and
		// getStreamEntity encode it on its own.
		Object[] objs = {restParameter.getParameter()};
		String tmode = null;
		
		// The operation type alone decides the trans mode: GET and DELETE send a form, POST and
		// PUT send a stream, anything else throws.
		if(RESTConstants.GET.equals(method) || RESTConstants.DELETE.equals(method)){
			tmode = RESTConstants.DEFAULT_FORM_TMODE;
		}
		else if(RESTConstants.POST.equals(method) || RESTConstants.PUT.equals(method)){
			tmode = RESTConstants.DEFAULT_STREAM_TMODE;
		}else 
			throw new IOException("The method should only be one of [get],[post],[put],[delete]");
			
		String uri = config.getMode()!=1 ?
				config.getCommonConfig().getURI():
					config.getReqConfig().getURI();
		// strip a trailing separator before appending the path
		if(uri.endsWith("/") || uri.endsWith("\\"))
			uri = uri.substring(0, uri.length()-1);
		uri += restParameter.getPath();
		String encoding = config.getReqConfig().getEncoding();
		
		if(log.isDebugEnabled())
			log.debug("Start http request to [url=" + uri + ", method=" + method + "]");

		if(RESTConstants.DEFAULT_STREAM_TMODE.equals(tmode)){
		
			if(RESTConstants.POST.equals(method)){
				HttpPost httppost = new HttpPost(uri);
				httppost.setEntity(getStreamEntity(objs, encoding));

				try{
					response = httpClient.execute(httppost);
					// The response is read inside the try, so it is fully consumed before the
					// finally block aborts the request.
					result = readResponse(response,config);
				} finally{
					synchronized (httpClient) {
						httppost.abort();
					}
				}					
			} else if(RESTConstants.PUT.equals(method)){
				HttpPut httpput = new HttpPut(uri);
				httpput.setEntity(getStreamEntity(objs, encoding));

				try{
					response = httpClient.execute(httpput); 
					result = readResponse(response, config);
				} finally{
					synchronized (httpClient) {
						httpput.abort();
					}
			    }								
			}
			else 
				throw new IOException("The method should only be [post] or [put] on Stream TransMode");	
		}else{
			List<NameValuePair> form = getForm(objs, encoding);
			if(RESTConstants.GET.equals(method)){
				StringBuffer sr = new StringBuffer(uri);
				sr.append("?" + URLEncodedUtils.format(form, encoding));
				HttpGet httpget = new HttpGet(sr.toString());
				
				try{
					response = httpClient.execute(httpget);
					result = readResponse(response,config);
				} finally{
					synchronized (httpClient) {
						httpget.abort();
					}
				}
			} else if(RESTConstants.DELETE.equals(method)){
				StringBuffer sr = new StringBuffer(uri);
				sr.append("?" + URLEncodedUtils.format(form, encoding));
				HttpDelete httpdelete = new HttpDelete(sr.toString());
				
				try{
					response = httpClient.execute(httpdelete);
					result = readResponse(response,config);
				} finally{
					synchronized (httpClient) {
						httpdelete.abort();
					}
				}
			}
		}
		if (log.isDebugEnabled())
			log.debug("Receive response from [url=] : " + result);

		return result;
	}
	
	private static String[] byForm(HttpServletRequest request){
		
		Map<String,String[]> map = request.getParameterMap();
		if( map == null || map.size() == 0 )
			return null;

		int i = 0;
		// The array has one slot per key, and getParameter gives only the first value of a key
		// with several values.
		String[] results = new String[map.size()];
		for(String key : map.keySet() )
			results[i++] = request.getParameter(key);
		
		return results;		
	}
	
	private static byte[] byStream(BufferServletRequest request) throws IOException{
		// The whole body is buffered in memory; a failure on close is printed but not thrown, so
		// the bytes already read are still returned.
		byte[] bytes = null;
		InputStream is = null;
		
		try {
			is = request.getInputStream();
			byte[] cache = new byte[8 * 1024];
			int len = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ( ( len = is.read( cache ) ) != -1 ){
				baos.write( cache, 0, len );
			}
			bytes = baos.toByteArray();
			
		} finally{
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bytes;	
	}

	private static List<NameValuePair> getForm(Object[] args, String encoding) 
			throws UnsupportedEncodingException{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for(int i=0;i<args.length;i++){
			// Fields are named parameter0, parameter1 and so on; byte arrays are decoded with the
			// given encoding and other values use toString, so a null element fails with
			// NullPointerException.
			form.add(new BasicNameValuePair("parameter" + i, args[i] instanceof byte[] ? new String((byte[])args[i], encoding) : args[i].toString()));
		}
		return form;
	}
	
	private static UrlEncodedFormEntity getFormEntity(Object[] args, String encoding) 
			throws UnsupportedEncodingException{
		
		List<NameValuePair> form = getForm(args, encoding);
		// The form fields are url-encoded with the same charset used to decode byte-array
		// arguments.
		return new UrlEncodedFormEntity(form,encoding);
	}
	
	private static BasicHttpEntity getStreamEntity(Object[] args, String encoding) 
			throws UnsupportedEncodingException{

		BasicHttpEntity basicEntity = new BasicHttpEntity();			
		byte[] bytes = null;
		// A single argument is sent raw if byte[], encoded if String, or serialized otherwise;
		// several arguments are serialized together as one array.
		if(args.length==1){
			if(args[0] instanceof byte[])
				bytes = (byte[])args[0];
			else if(args[0] instanceof String)
				bytes = ((String)args[0]).getBytes(encoding);
			else
				bytes = ObjectHelper.objectToByteArray(args[0]);				
		}else
			bytes = ObjectHelper.objectToByteArray(args);
		basicEntity.setContent(new ByteArrayInputStream(bytes));
		return basicEntity;
	}
}
