/*
 * Holds the HttpClient that the GET and POST writers execute their requests on; subclasses supply
 * both write methods.
 */
package com.dc.esb.container.protocol.http.writer;

import org.apache.http.client.HttpClient;

/**
 * Request请求报文写入器
 */
public abstract class RequestWriter extends AbstractHttpWriter implements HttpRequestWriter   
{

	protected HttpClient    client;

	public RequestWriter(HttpClient client)
	{
		this.client = client;
	}

	
	public HttpClient getClient()
	{
		return client;
	}
}
