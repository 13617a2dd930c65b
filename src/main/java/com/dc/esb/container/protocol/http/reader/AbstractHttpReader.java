/*
 * Turns raw HTTP body bytes into a message: readByLength and readByChunked collect the bytes from
 * a stream, and toAction converts them by an action code for the subclasses.
 */
package com.dc.esb.container.protocol.http.reader;

import com.dc.esb.container.util.common.ObjectHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractHttpReader {
	
	/**
	 * Action 1 keeps the bytes, 2 decodes them with the encoding, and 3 deserializes them when
	 * ObjectHelper sees a serialized object and otherwise keeps them; any other code gives null.
	 */
	protected Object toAction(byte[] content, int action, String encoding) throws IOException {
		Object result = null;
		switch(action) {
		case 1:
			result = content;
			break;
		case 2:
			result = new String(content, encoding);
			break;
		case 3:
			if (ObjectHelper.isSerializableByte(content)) {
				result = ObjectHelper.byteArrayToObject(content);
			} else {
				result = content;
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	protected byte[] readByChunked(InputStream input) throws IOException {
		int b;
		ByteArrayOutputStream lenTemp = new ByteArrayOutputStream();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		while((b = input.read()) != -1) {
			// A CR then LF ends a size line; its hex digits give the chunk size, e.g. "1a" is 26
			// bytes, and a size of 0 ends the body.
			if (b == 13 && (b = input.read()) == 10) {
				String lenStr = new String(lenTemp.toByteArray());
				int chunkLen = Integer.parseInt(lenStr, 16);
				lenTemp.reset();
				if (chunkLen > 0) {
					byte[] bytes = new byte[chunkLen];
					new DataInputStream(input).readFully(bytes);
					content.write(bytes);
					// skip the CRLF that ends the chunk data
					input.skip(2);
				} else {
					break;
				}
			} else {
				lenTemp.write((byte)b);
			}
		}
		return content.toByteArray();
	}
	
	protected byte[] readByLength(InputStream input, int length) throws IOException {
		byte[] buffer = new byte[length];
		DataInputStream din = new DataInputStream(input);
		din.readFully(buffer);
		// Closing the DataInputStream also closes the wrapped input stream, so nothing more can be
		// read from it.
		din.close();
		return buffer;
	}

}
