package com.dc.esb.container.protocol.ftp.fileProcess.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts a stream into pieces that each end with the split string (kept in the piece, as an end tag
 * such as "&lt;/Invoice&gt;" is); what is left after the last split string is the last piece
 * unless it is only white space.
 */
public class FileSplit {

	private InputStream in;
	private byte[] sign;

	public void init(InputStream inputStream, String splitString) {
		this.in = inputStream;
		// getBytes() uses the platform default charset, so the bytes matched are the split string
		// in that charset, not in the encoding of the file.
		this.sign = splitString.getBytes();
	}

	/** The next piece, or null at the end of the stream. */
	public byte[] next() throws IOException {
		// After destroy(), or before init(), every call returns null.
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b;
		int matched = 0;
		while ((b = in.read()) != -1) {
			bos.write(b);
			if (b == (sign[matched] & 0xff)) {
				matched++;
			} else {
				// On a mismatch the count starts again, and counts this byte as the first of a new
				// match when it equals the first split byte.
				matched = b == (sign[0] & 0xff) ? 1 : 0;
			}
			if (matched == sign.length) {
				return bos.toByteArray();
			}
		}
		byte[] rest = bos.toByteArray();
		// An empty remainder, or one of only white space, ends the stream with null instead of a
		// last piece.
		return new String(rest).trim().length() == 0 ? null : rest;
	}

	public void destroy() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// closing only
			}
			in = null;
		}
	}
}
