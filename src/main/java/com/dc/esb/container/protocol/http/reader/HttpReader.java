/*
 * Contract for objects that read one message under an HTTP configuration.
 */
package com.dc.esb.container.protocol.http.reader;

import com.dc.esb.container.protocol.http.HTTPBaseConfig;

import java.io.IOException;

public interface HttpReader {
	
	Object read(HTTPBaseConfig config) throws IOException;

}
