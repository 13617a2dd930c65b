package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.util.file.FileOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers of the console and the container loaders: delete a tree, copy files and folders,
 * read and save whole files, and unpack zip and jar archives.
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * Deletes the file, or the folder with everything in it. True when nothing is left at the
	 * path, so a path that does not exist also gives true.
	 */
	public static boolean deleteAll(File file) {
		if (file == null) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		return file.delete() || !file.exists();
	}

	/**
	 * Copies one file to the target file, replacing it; the target's folder is created if needed.
	 * Its callers (the sar parsers, the global resource handler) catch no checked exception, so a
	 * failed copy is an unchecked UncheckedIOException.
	 */
	public static void copyFile(File source, File target) {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * Copies the folder and everything below it to the target folder.
	 */
	public static void copyDirectory(File source, File target) {
		if (!target.exists() && !target.mkdirs()) {
			throw new java.io.UncheckedIOException(new IOException("cannot create " + target));
		}
		File[] children = source.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			File to = new File(target, child.getName());
			if (child.isDirectory()) {
				copyDirectory(child, to);
			} else {
				copyFile(child, to);
			}
		}
	}

	public static byte[] readFile(String path) throws IOException {
		return FileOperation.readFile(path);
	}

	/**
	 * Writes the bytes to the path, creating its folder, and returns the file.
	 */
	public static File saveFile(byte[] content, String path) throws IOException {
		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(content);
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * Unpacks the zip archive into the folder destDir; a failure is an unchecked
	 * UncheckedIOException, as the callers catch none.
	 */
	public static void unZipFiles(File destDir, File zip) {
		try {
			expand(zip, destDir);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * Unpacks the jar into the folder dir.
	 */
	public static void jarExpand(File jar, File dir) throws IOException {
		expand(jar, dir);
	}

	private static void expand(File archive, File dir) throws IOException {
		ZipFile zip = new ZipFile(archive);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File to = new File(dir, entry.getName());
				String base = dir.getCanonicalPath();
				String target = to.getCanonicalPath();
				if (!target.equals(base) && !target.startsWith(base + File.separator)) {
					throw new IOException("entry outside the destination folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					to.mkdirs();
					continue;
				}
				to.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
