package com.dc.esb.container.protocol.http.writer;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.http.HTTPBaseConfig;

import org.apache.http.HttpResponse;

/**
 * Request方式请求报文
 *
 * 说明：
 * 	对于http client request而言，有多种格式：
 * 	post, get, delete, put等
 * 	其中，最重要的是post和get
 *
 * 	对此，可以采用策略进行处理
 */

public interface HttpRequestWriter
{
	/**
	 * 发送请求报文。注意，此处对应的URI信息来自于原来的呼叫！不能像cache那样进行处理
	 * @param data 发送的数据
	 * @param config 建立好的Configuration对象
	 * @return HttpResponse
	 * @throws java.lang.Exception 
	 */
	public HttpResponse write(Object data, HTTPBaseConfig config) throws Exception;
	/**
	 * ctx supplies the URL override, headers and cookies. Implementations read it without a null
	 * check.
	 */
	public HttpResponse write(Object data, HTTPBaseConfig config, IBaseContext ctx) throws Exception;
}
