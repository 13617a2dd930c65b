package com.dc.esb.monitor.impls.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;

/**
 * A serialized object read back from a message body. Unchecked: the invokers catch nothing here,
 * a body that does not read back fails their invocation.
 */
public class Object2Bytes {

	public static Object bytesArray2Object(byte[] bytes) {
		try {
			// Bytes that do not start with a serialization stream header fail here as an
			// IOException.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			// A class in the stream that cannot be loaded here also fails the invocation,
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
