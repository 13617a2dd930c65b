/*
 * Moves HTTP headers and cookies between servlet requests and responses and Apache HttpClient
 * asynchronous request and response objects. Incoming servlet headers and cookies are read into
 * maps and then applied to an outgoing request producer and cookie store. A backend HttpResponse's
 * headers are gathered into a map or string and written back onto a servlet response. Repeated
 * headers share one map entry whose values are joined by CRLF plus "Name:", a format that
 * setResponseHeader splits apart again, while mapToString and stringToMap convert a whole map to
 * and from CRLF-separated "name:value" lines.
 */
package com.dc.esb.container.protocol.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;

/**
 * 
 * 工具类
 * 
 *
 */
public class HTTPTransfer {
	/**
	 * Carriage return plus line feed; separates folded header values and the lines produced by
	 * mapToString.
	 */
	private static final String HEADER_SPLIT_REGEX = new String(new byte[]{
	        '\r', '\n'
    });

	private static final String KV_SPLIT_REGEX = ":";
	
	/**
	 * Returns name-to-value pairs of every incoming header except Host and Content-Length,
	 * compared case-insensitively.
	 */
	public static Map copyRequestHeader(HttpServletRequest request){
		Map map = new HashMap();
		String name = null;
		String value = null;
		Enumeration req_headers = request.getHeaderNames();
		while(req_headers.hasMoreElements()){
			name = (String) req_headers.nextElement();
			// 过滤Host
			if (! "host".equalsIgnoreCase(name)
				&& ! "Content-Length".equalsIgnoreCase(name)) {
				// getHeader gives only the first value of a header that was sent several times.
				value = request.getHeader(name);
				map.put(name, value);
			}
		}
		return map;
	}
	
	/**
	 * Folds repeated headers into one entry, then renders the map with mapToString.
	 */
	public static String copyResponseHeader(HttpResponse response){
		Map map = new HashMap();
		String key = null;
		String value = null;
		Header[] respHeader = response.getAllHeaders();
		for (Header header : respHeader) {
			key = header.getName();
			value = header.getValue();
			if (map.containsKey(key)) {
				// Example: two Set-Cookie headers "a" and "b" give the value "a\r\nSet-Cookie:b",
				// so the rendered text reads as separate "Set-Cookie:" lines.
				value = map.get(key) + HEADER_SPLIT_REGEX + key + KV_SPLIT_REGEX + value;
			}
			map.put(key, value);
		}
		return mapToString(map);
	}
	
	/**
	 * Returns cookie names mapped to values; an absent or empty cookie array gives an empty map,
	 * and a repeated name keeps the last value.
	 */
	public static Map<String, String> copyRequestCookie(HttpServletRequest request){
		// 复制请求Cookie
		Cookie[] cookies =  request.getCookies();
		Map<String, String> cookie = new HashMap<String, String>();
		String name = null;
		String value = null;
		// 利用循环将cookies中的所有cookie取出来
		if (cookies != null && cookies.length != 0) {
			for(int i = 0; i < cookies.length; i++){
				name = cookies[i].getName();
				value = cookies[i].getValue();
				cookie.put(name,value);
			}
		}
		return cookie;
	}
	
	/**
	 * 设置Request Header
	 * @param producer
	 * @param header
	 */
	public static  void setRequestHeader(HttpAsyncRequestProducer producer, Map header){
		Set set = header.entrySet();
		Iterator  iter = set.iterator();
		while(iter.hasNext()){
			Map.Entry entry =(Map.Entry) iter.next();
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();
			try {
				// generateRequest is called once per entry; an I/O or protocol failure is printed
				// and the loop goes on with the remaining headers.
				producer.generateRequest().addHeader(name, value);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 设置Request Cookie
	 * @param cookieStore
	 * @param cookies
	 * @param host
	 */
	public static void setRequestCookie(BasicCookieStore cookieStore, Map cookies, String host){
		Set set = cookies.entrySet();
		Iterator  iter = set.iterator();
		while(iter.hasNext()){
			Map.Entry entry =(Map.Entry) iter.next();
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();
			BasicClientCookie cookie = new BasicClientCookie(name,value);
			// Scopes each cookie to the given host so the store sends it to that domain.
			cookie.setDomain(host);
			cookieStore.addCookie(cookie);
		}
	}
	
	/**
	 * 设置 Response Header
	 * @param response
	 * @param header
	 */
	public static void setResponseHeader(HttpServletResponse response, Map<String, String> header){
		Set set = header.entrySet();
		Iterator  iter = set.iterator();
		while(iter.hasNext()){
			Map.Entry entry =(Map.Entry) iter.next();
			String name = (String) entry.getKey();
			// Undoes the folding done in copyResponseHeader: "a\r\nSet-Cookie:b" splits into "a"
			// and "b". The name is quoted so regex characters in it match literally.
			String[] values = ((String) entry.getValue()).split(HEADER_SPLIT_REGEX + Pattern.quote(name) + KV_SPLIT_REGEX);
			// setHeader replaces any existing value with the first part; addHeader then appends
			// the rest.
			response.setHeader(name, values[0]);
			for (int i = 1; i < values.length; i++) {
				response.addHeader(name, values[i]);
			}
		}
	}
	
	/**
	 * 设置 Response Cookie
	 * @param response
	 * @param cookie
	 */
	public static void setResponseCookie(HttpServletResponse response, Map<String, String> cookie){
		Set set = cookie.entrySet();
		Iterator  iter = set.iterator();
		while(iter.hasNext()){
			Map.Entry entry =(Map.Entry) iter.next();
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();
			Cookie newCookie = new Cookie(name, value);
			response.addCookie(newCookie);
		}
	}
	/**
	 * 修改原始HttpResponse Header Location上的内容
	 * @param response
	 * @param requestHeader
	 * @param url
	 * @return
	 */
	public static Map<String, String> copyResponseHeader(HttpResponse response,Map<String, String> requestHeader,String url,String appId,String rquestURL){
		// Like the one-argument version but returns the map and rewrites the Location header.
		Map<String, String> map = new HashMap<String, String>();
		String key = null;
		String value = null;
		Header[] headers = response.getAllHeaders();   
		for (Header header : headers) {
			key = header.getName();
			if(!"Location".equals(key)){
				value = header.getValue();
				if (map.containsKey(key)) {
					value = map.get(key) + HEADER_SPLIT_REGEX + key + KV_SPLIT_REGEX + value;
				}
				map.put(key, value);
			}else{
				if(response.getStatusLine().getStatusCode()!=302){
					value = header.getValue();
					String path = "http"+ "://" + requestHeader.get("Host") + "/"+appId;
					String newpath = value.replaceFirst(url, path);
					map.put(key, newpath);
				}else{
					value = header.getValue();
					String refer=rquestURL;	
					String[] arr =  value.split("/");					
						// Limit 2 keeps everything after the first appId match in apparr[1], even
						// when appId appears again; appId is read as a regular expression.
						String[] apparr = value.split(appId, 2);
						String[] referarr = refer.split(appId);
						if(arr!=null && arr.length>=4 
								&& !(refer.equalsIgnoreCase("")) 
								&& arr[3].equalsIgnoreCase(appId) 
								&& apparr!=null
								&& apparr.length>=2
								&& referarr!=null
								&& referarr.length>=1){
							String content = apparr[1];
							String host=referarr[0];
							String newLocation = host + appId + content;
							map.put(key, newLocation);
						}else{
							map.put(key, value);
						}
					}
				}
			}
		return map;
	}
	//map转换成string
	public static String mapToString(Map<String,String> map){
        // Each entry becomes "name:value" followed by CRLF; a null value prints as empty, and a
        // null or empty map gives "".
        StringBuffer buffer=new StringBuffer(16);
        if(map!=null){
            Iterator<Map.Entry<String, String>> iter=map.entrySet().iterator();
            Map.Entry<String, String> entry;
            String name,value;
            while(iter.hasNext()){
                entry=iter.next();
                name=entry.getKey();
                value=entry.getValue();
                buffer.append(name).append(KV_SPLIT_REGEX).append(value==null?"":value.toString());
                buffer.append(HEADER_SPLIT_REGEX);
            }
            // Two deletions remove the final CR and LF, so the text ends right after the last
            // value.
            if(buffer.length()>0)
            	buffer.deleteCharAt(buffer.length()-1).deleteCharAt(buffer.length()-1);//去掉结尾的换行符
        }
        return buffer.toString();
    }
	//string转换成map
	public static Map<String,String> stringToMap(String map ){
        Map<String, String> headers = new HashMap<String, String>();
        if(map!=null&&!"".equals(map)){
            // Each line must contain a colon; the key is the text before the first colon and the
            // value is everything after it, so values may contain colons. A null or empty string
            // yields an empty map.
            String [] entries =map.split(HEADER_SPLIT_REGEX);
            for(String entry:entries){
                int index=entry.indexOf(KV_SPLIT_REGEX);
                // A repeated key keeps the value from its last line.
                headers.put(entry.substring(0,index), entry.substring(index+1));
            }
        }
        return headers;
    }
	/**
	 * Runs the 302 Location rewrite on fixed sample strings and prints the new location, or a
	 * marker string when a check fails. Its split on appId has no limit, so only the text between
	 * the first and second appId matches is kept.
	 */
	public static void main(String[] args) {
		String refer=new String("http://auth.host.example/question/microsurvey/service/MicroSurvey.queryIndex.do");
		String value = new String("https://auth.host.example/sso/login?service=http%3A%2F%2Fauth.host.example%2Fquestion%2Fj_spring_cas_security_check%3Bjsessionid%3DSESSION_ID_PLACEHOLDER&appid=APP_ID_PLACEHOLDER;jsessionid=SESSION_ID_PLACEHOLDER");	
		String value1 = new String("https://auth.host.example");	
		String appId = new String("question");
		String[] arr =  value.split("/");					
		String[] apparr = value.split(appId);
		String[] referarr = refer.split(appId);
		if(arr!=null && arr.length>=4 
				&& !(refer.equalsIgnoreCase("")) 
				&& arr[3].equalsIgnoreCase(appId) 
				&& apparr!=null
				&& apparr.length>=2
				&& referarr!=null
				&& referarr.length>=1){
			String content = apparr[1];
			String host=referarr[0];
			String newLocation = host + appId + content;
			System.out.println(newLocation);
		}else{
			System.out.println("dddddddddddd");
		}
	}
	
}
