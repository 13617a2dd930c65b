/*
 * Base for the request readers, holding the wrapped request they read from.
 */
package com.dc.esb.container.protocol.http.reader;

import com.dc.esb.container.protocol.http.server.BufferServletRequest;

import java.io.IOException;

public abstract class RequestReader extends AbstractHttpReader implements HttpReader {
	
	protected BufferServletRequest request;
	
	public RequestReader(BufferServletRequest request) {
		this.request = request;
	}
	
	public BufferServletRequest getRequest() {
		return this.request;
	}
	
	protected byte[] readContent() throws IOException {
		byte[] result = new byte[0];
		// A positive Content-Length reads exactly that many bytes; otherwise a chunked
		// Transfer-Encoding is decoded; a body with neither gives an empty array, not null.
		if (this.getRequest().getContentLength() > 0) {
			result = super.readByLength(this.getRequest().getInputStream(), 
					this.getRequest().getContentLength());
		} else if ("chunked".equalsIgnoreCase(this.getRequest().getHeader("Transfer-Encoding"))) {
			result = super.readByChunked(this.getRequest().getInputStream());
		}
		return result;
	}

}
