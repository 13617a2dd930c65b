package com.dc.esb.rest.test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Helper of the multipart upload tries: a file's text (UTF-8) as a form field.
 */
public class JerseyClient {

	/**
	 * Reads the whole file into memory and decodes it as UTF-8, whatever the platform charset.
	 */
	public static String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
