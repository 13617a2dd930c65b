/*
 * Stand-alone program that posts a fixed text body to a local port with the asynchronous client
 * and no callback. It neither waits for the response nor shuts the client down.
 */
package com.dc.esb.container.protocol.http.client;

import java.io.ByteArrayInputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.nio.client.DefaultHttpAsyncClient;
import org.apache.http.nio.reactor.IOReactorException;

public class HttpAsynTest {
	public static void main(String[] args) {
		try {
			BasicHttpEntity entity = new BasicHttpEntity();
			// Sends a Content-Length header equal to the byte count instead of chunked encoding.
			entity.setChunked(false);
			byte[] content = "eeeeeeeeeeeeeeeeee".getBytes();
			entity.setContentLength(content.length);
			entity.setContent(new ByteArrayInputStream(content));

			HttpPost post = new HttpPost("http://127.0.0.1:19906/aaa");
			post.setEntity(entity);

			DefaultHttpAsyncClient httpclient = new DefaultHttpAsyncClient();
			httpclient.start();
			// The null callback means the outcome is seen only through the returned future, which
			// is discarded here.
			httpclient.execute(post, null);

		} catch (IOReactorException e) {
			e.printStackTrace();
		}

	}
}
