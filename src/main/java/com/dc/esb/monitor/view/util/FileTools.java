package com.dc.esb.monitor.view.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * File helpers of the resource package builders: write a text, bytes or an XML document to a
 * path (creating its folders), read a file's bytes, remove a folder with its content.
 */
public class FileTools {

	public static void saveFile(String content, String path) {
		try {
			// Only the encoding lookup throws IOException here; write failures already arrive as
			// IllegalStateException.
			saveFile(content.getBytes("utf-8"), path);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void saveFile(byte[] content, String path) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			// The result of mkdirs is not checked; a folder that cannot be made shows up as the
			// write failing.
			file.getParentFile().mkdirs();
		}
		// An existing file is truncated and overwritten.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(content);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + path, e);
		}
	}

	public static void saveXmlFile(Document doc, String dir, String fileName) {
		saveXmlFile(doc, dir + File.separator + fileName);
	}

	public static void saveXmlFile(Document doc, String path) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// An existing file is overwritten.
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new IllegalStateException("cannot write " + path, e);
		}
	}

	public static byte[] getFileContent(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + path, e);
		}
	}

	public static void deleteDir(File dir) {
		// listFiles gives null for a plain file or an unreadable folder, which ends the recursion
		// there.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		// Failures are not reported; a folder with a child that could not be deleted stays.
		dir.delete();
	}
}
