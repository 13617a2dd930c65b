/*
 * Writes configuration content to a backup copy. The given path is rewritten to the same file name
 * inside an autobak subdirectory of its parent, which is created when needed, and the bytes
 * overwrite any earlier copy. The stream variant first reads the whole stream into memory and
 * leaves the stream open for its caller.
 */
package com.dc.esb.dualasyn.admin;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 保存配置
 * 
 */
public class ConfigSave {

	private static MyLog log = MyLogHelper.getFactory().getLog(ConfigSave.class);

	/**
	 * 读取输入流内容，调用save保存。使用外部提供的in输入流。
	 * 
	 * @param fullpath -
	 *            路径
	 * @param in -
	 *            输入流
	 * @throws IOException -
	 *             IO错误
	 */
	public static void save(String fullpath, InputStream in) throws IOException {
		byte[] content = read(in);
		save(fullpath, content);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int count = 0;
			byte[] buffer = new byte[512];
			// Copies in 512-byte chunks until read reports end of stream with -1.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return out.toByteArray();
	}

	/**
	 * 将内容保存到同目录下autobak子目录中的同名文件
	 * 
	 * @param fullpath -
	 *            路径
	 * @param body -
	 *            文件内容
	 * @throws IOException -
	 *             IO错误
	 */
	public static void save(String fullpath, byte[] body) throws IOException {
		fullpath = getBakFilePath(fullpath);
		if (log.isInfoEnabled())
			log.info("begin to save content to file " + fullpath);
		File f = new File(fullpath);

		// mkdirs runs only when the backup file is missing; an existing file is simply truncated
		// by FileOutputStream.
		if (!f.exists()) {
			f.getParentFile().mkdirs();
		}

		OutputStream out = new FileOutputStream(f);
		try {
			out.write(body);
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
		if (log.isInfoEnabled())
			log.info("save to content to file " + fullpath + " finish.");
	}

	private static String getBakFilePath(String fullpath) {
		int lastSplit = fullpath.lastIndexOf(File.separator);
		String parent = fullpath.substring(0, lastSplit);
		// fileName keeps the leading separator, so "/etc/app/a.xml" gives parent "/etc/app" and
		// "/a.xml", and the result is "/etc/app/autobak/a.xml". A path with no platform separator
		// makes substring(0, -1) throw.
		String fileName = fullpath.substring(lastSplit);
		StringBuilder b = new StringBuilder();
		b.append(parent).append(File.separator).append("autobak").append(
				fileName);
		return b.toString();
	}

	public static void main(String[] args) throws IOException {
		String fullpath = "E:\\pm\\build\\SmartESB_PatchLine\\Code\\DualAsyn\\Config\\conf\\mxsd_client.xml";
		save(fullpath, "hh".getBytes());
		System.out.println(getBakFilePath(fullpath));
	}
}
