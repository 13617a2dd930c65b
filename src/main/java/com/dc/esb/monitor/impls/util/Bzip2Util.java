package com.dc.esb.monitor.impls.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.bzip2.CBZip2OutputStream;

/**
 * Compresses the message collector's reports as text: the UTF-8 bytes bzip2-compressed, then
 * Base64, and back.
 */
public class Bzip2Util {

	public String compress(String text) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The Ant streams leave out the two-byte "BZ" signature, so this output is read back
			// by extract and not by a bzip2 tool.
			CBZip2OutputStream bz = new CBZip2OutputStream(out);
			bz.write(text.getBytes("utf8"));
			// Only close writes the last block; reading out before it gives truncated data.
			bz.close();
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String extract(String compressed) {
		try {
			CBZip2InputStream bz = new CBZip2InputStream(
					new ByteArrayInputStream(Base64.getDecoder().decode(compressed.trim())));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = bz.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			bz.close();
			return new String(out.toByteArray(), "utf8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
