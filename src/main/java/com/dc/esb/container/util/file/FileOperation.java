/*
 * Static file helpers: copying and deleting go through Ant Copy and Delete tasks, each given a
 * fresh Project, and reading and writing use plain streams. Missing sources in copyDir, copyFile
 * and deleteFile are logged and the method returns without an exception, so callers cannot tell a
 * skipped operation from a finished one.
 */
package com.dc.esb.container.util.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.FileSet;

public class FileOperation {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(FileOperation.class);
	
	public static void copyDir(String srcDir, String toDir) throws IOException {
		File srcFile = new File(srcDir);
		File toFile = new File(toDir);
		if (!srcFile.exists() || !srcFile.isDirectory()) {
			log.error("Directory " + srcFile + " is not found! Copy failed!");
			return;
		}
		// Overwrite is not set here, so Ant's default decides whether existing targets are
		// replaced; copyFile sets it to true.
		Copy copy = new Copy();
		Project p = new Project();
		copy.setTodir(toFile);
		FileSet fs = new FileSet();
		fs.setDir(srcFile);
		fs.setupDirectoryScanner(new DirectoryScanner(), p);
		
		copy.addFileset(fs);
		copy.setProject(p);
		copy.execute();
		
		return;
	}
	
	public static void copyFile(String srcFile, String toDir) throws IOException {
		File srcF = new File(srcFile);
		File toFile = new File(toDir);
		if (!srcF.exists() || srcF.isDirectory()) {
			log.error("File " + srcF + " is not found! Copy failed!");
			return;
		}
		Copy copy = new Copy();
		copy.setProject(new Project());
		copy.setOverwrite(true);
		copy.setFile(srcF);
		copy.setTodir(toFile);
		copy.execute();
		return;
	}
	
	public static void deleteFile(String filepath) throws IOException {
		File file = new File(filepath);
		if (!file.exists() || file.isDirectory()) {
			log.error("File " + file + " is not found! Delete failed!");
			return;
		}
		Delete delete = new Delete();
		delete.setProject(new Project());
		delete.setFile(file);
		delete.execute();
		return;
	}
	
	public static void deleteDir(String dirPath) throws IOException {
		File dir = new File(dirPath);
		// Unlike the other methods, a missing directory only logs a warning and the Delete task
		// still runs.
		if (!dir.exists() || !dir.isDirectory()) {
			log.warn("Directory "+ dirPath + " is not found!");
		}
		Delete delete = new Delete();
		delete.setProject(new Project());
		delete.setDir(dir);
		delete.execute();
		return;
	}
	
	/**
	 * Reads the whole file into memory in 4096-byte chunks; a missing file fails in the
	 * FileInputStream constructor with FileNotFoundException.
	 */
	public static byte[] readFile(String file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] cache = new byte[4096];
		int len = -1;
		try {
			while((len = fis.read(cache)) != -1) {
				baos.write(cache, 0, len);
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
			baos.close();
		}
		return baos.toByteArray();
	}
	
	public static void writeFile(String file, byte[] content) throws IOException {
		// Empty content is rejected, so this method never creates an empty file; otherwise the
		// file is overwritten.
		if (content == null || content.length == 0) {
			throw new IOException("File content is empty, write failed!");
		}
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(content);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	public static void writeFile(String file, String content, String encoding) throws IOException {
		// Without an encoding the platform default charset is used; an unknown one throws
		// UnsupportedEncodingException, which is an IOException.
		if (encoding == null || "".equals(encoding)) {
			writeFile(file, content.getBytes());
		} else {
			writeFile(file,content.getBytes(encoding));
		}
	}
	
	
}
