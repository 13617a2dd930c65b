package com.dc.esb.monitor.view.dualAsyn.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Serializes what the dual-async console notifies its nodes of (protocols, bindings) into the
 * message body; the node reads it back through Java serialization.
 */
public class DualConsoleObject2Byte {

	public static byte[] Object2BytesArray(Object obj) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		} catch (IOException e) {
			// A non-serializable object fails here as an unchecked exception, so callers need not
			// declare IOException.
			throw new IllegalStateException("cannot serialize " + obj, e);
		}
		// Read after the stream is closed, so its buffered data has been flushed in.
		return bytes.toByteArray();
	}
}
