/*
 * Wraps a servlet request so the request readers share one buffered body stream; the other methods
 * pass straight through to the request.
 */
package com.dc.esb.container.protocol.http.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class BufferServletRequest {

	private HttpServletRequest request;
	private BufferedInputStream in;
	
	public BufferServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public int getContentLength() {
		return this.request.getContentLength();
	}

	public InputStream getInputStream() throws IOException {
		// Created on first use and then reused, so bytes buffered by one reader are not lost to
		// the next.
		if (this.in == null) {
			this.in = new BufferedInputStream(this.request.getInputStream());
		}
		return this.in;
	}

	public String getHeader(String name) {
		return this.request.getHeader(name);
	}
	
	public HttpServletRequest getRequest() {
		return this.request;
	}

	public Object getQueryString() {
		return this.request.getQueryString();
	}

}
