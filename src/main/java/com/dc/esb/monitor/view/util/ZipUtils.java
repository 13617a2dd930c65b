package com.dc.esb.monitor.view.util;

import com.dc.esb.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip (entries relative to the folder, "/" separated) and reads one text
 * entry of a zip back.
 */
public class ZipUtils {

	public static void createZip(String sourceDir, String zipPath) {
		File source = new File(sourceDir);
		File zip = new File(zipPath);
		if (zip.getParentFile() != null) {
			zip.getParentFile().mkdirs();
		}
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// The empty prefix leaves out the source folder's own name: src/a/b.txt becomes
			// a/b.txt.
			addEntries(source, "", zos);
		} catch (IOException e) {
			throw new IllegalStateException("cannot zip " + sourceDir + " into " + zipPath, e);
		}
	}

	private static void addEntries(File dir, String prefix, ZipOutputStream zos) throws IOException {
		File[] children = dir.listFiles();
		// A missing source, or a source that is a plain file, yields an empty zip.
		if (children == null) {
			return;
		}
		for (File child : children) {
			String entryName = prefix + child.getName();
			if (child.isDirectory()) {
				// Folders get no entry of their own, so an empty folder does not appear in the
				// zip.
				addEntries(child, entryName + "/", zos);
			} else {
				try (InputStream in = new FileInputStream(child)) {
					ZipUtil.saveIntoZip(in, zos, entryName);
				}
			}
		}
	}

	/**
	 * The entry's text (UTF-8), or null when the zip or the entry is not there.
	 */
	public static String zipFileRead(String zipPath, String entryName) {
		// A missing zip gives null instead of an exception.
		if (!new File(zipPath).isFile()) {
			return null;
		}
		try (ZipFile zip = new ZipFile(zipPath)) {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null) {
				return null;
			}
			try (InputStream in = zip.getInputStream(entry)) {
				// Decoded as UTF-8, whatever the entry's actual encoding.
				return new String(ZipUtil.readBytesFromStream(in), "UTF-8");
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + entryName + " of " + zipPath, e);
		}
	}
}
