package com.dc.esb.container.util.file;

import java.io.File;
import java.io.IOException;

/**
 * Writes and deletes the files that the console sends to a node, through FileOperation.
 * Failures are printed and reported by the return value, as the callers go on either way.
 */
public class FilesUtils {

	/** Writes the bytes to the file (replacing it), creating its folders first. */
	public static boolean CreateFiles(String fileName, byte[] content) {
		File file = new File(fileName);
		// A bare file name has no parent folder, so there is nothing to create.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try {
			// Only IOException becomes false; runtime exceptions reach the caller.
			FileOperation.writeFile(fileName, content);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * False only when FileOperation.deleteFile throws IOException.
	 */
	public static boolean DeleteFile(String fileName) {
		try {
			FileOperation.deleteFile(fileName);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
