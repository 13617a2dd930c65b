/*
 * Splits an input stream into byte chunks: call init once, call next repeatedly, then call
 * releaseResource.
 */
package com.dc.esb.filetransfer.interfaces;

import java.io.IOException;
import java.io.InputStream;

public interface IFileSplitProcessor {
	public void init(InputStream inputStream, String parameter);
	public byte[] next() throws IOException;
	void releaseResource();
}
