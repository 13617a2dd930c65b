package com.dc.esb.container.log4j.extended;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The log lines of one transaction, kept in memory and written to the transaction's own file
 * (appended) when the transaction ends and flush is called.
 */
public class TransRollingFileBuffer {

	private final String filename;

	private final StringBuffer content = new StringBuffer();

	public TransRollingFileBuffer(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public void write(String text) {
		content.append(text);
	}

	public synchronized void flush() {
		if (content.length() == 0)
			return;
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(filename, true), "UTF-8");
			writer.write(content.toString());
			content.setLength(0);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
