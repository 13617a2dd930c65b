package com.dc.esb.rest.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves an uploaded file under the given path, making its folders. Unchecked: the REST resources
 * call it without catching; a failed read or write is an UncheckedIOException.
 */
public class FileUpload {

	/**
	 * Reads to the end of the stream; the stream is not closed here and stays the caller's.
	 */
	public static byte[] inputStream2ByteArray(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			// Wrapped unchecked so the callers need not declare IOException.
			throw new java.io.UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	public static void saveFile(InputStream in, String filePath) {
		saveFile(inputStream2ByteArray(in), filePath);
	}

	public static void saveFile(byte[] data, String filePath) {
		File file = new File(filePath);
		// A bare file name has no parent. The result of mkdirs is not checked, so a failure shows
		// up when the file is opened.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			// An existing file is overwritten.
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}
