/*
 * Stand-in for the metadata governance product's XML reader base (com.dc.governance, served by no
 * registry): it reads the encoding that a document's <?xml ...?> prolog declares.
 */
package com.dc.governance.metadata.impls.runtime;

import java.io.IOException;
import java.io.InputStream;

public class XMLReader {
	protected String encoding = "UTF-8";

	/**
	 * Takes the encoding from the prolog, if there is one, and leaves the stream where it was.
	 */
	protected void readEncoding(InputStream in) throws IOException {
		in.mark(256);
		byte[] head = new byte[256];
		int n = in.read(head);
		in.reset();
		if (n <= 0) {
			return;
		}
		String prolog = new String(head, 0, n, "ISO-8859-1");
		if (!prolog.startsWith("<?xml")) {
			return;
		}
		int end = prolog.indexOf("?>");
		int at = prolog.indexOf("encoding=");
		if (at > 0 && (end < 0 || at < end)) {
			char quote = prolog.charAt(at + 9);
			int close = prolog.indexOf(quote, at + 10);
			if (close > 0) {
				encoding = prolog.substring(at + 10, close);
			}
		}
	}
}
