package com.dc.esb.monitor.impls.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip held in memory (a resource archive fetched from the console) into a folder.
 */
public class FileZipUtils {

	public static void unzip(byte[] zip, String destDir) throws IOException {
		File dest = new File(destDir);
		// The trailing separator makes a sibling folder that shares the prefix, such as out2
		// beside out, fail the check.
		String destPath = dest.getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
			byte[] buf = new byte[4096];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dest, entry.getName());
				// An entry resolving outside the folder, such as ../x, stops the unpacking. Files
				// already written stay.
				if (!file.getCanonicalPath().startsWith(destPath)) {
					throw new IOException("zip entry outside the folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made here because an archive need not list directory entries
				// before its files. This also creates the destination itself.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int n;
					// read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
