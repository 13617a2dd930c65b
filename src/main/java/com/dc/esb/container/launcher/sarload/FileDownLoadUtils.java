package com.dc.esb.container.launcher.sarload;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Requests to the console at its address "host:port" (esb.console.vipAddr), over one TCP
 * connection each: the request JSON is written in UTF-8 and the output shut down, then the reply
 * is read to its end.
 */
public class FileDownLoadUtils {

	private static final MyLog log = MyLogHelper.getFactory().getLog(FileDownLoadUtils.class);

	/**
	 * Returns the console's reply, or null when the console cannot be reached.
	 */
	public static byte[] sendCommand(String vipAddr, JSONObject json) {
		Socket socket = null;
		try {
			socket = request(vipAddr, json);
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			copy(socket.getInputStream(), reply);
			return reply.toByteArray();
		} catch (Exception e) {
			log.error("调用控制台[" + vipAddr + "]失败:" + json, e);
			return null;
		} finally {
			close(socket);
		}
	}

	/**
	 * The reply opens with a status line as BuildResultHelper writes it; with resultCode 0 any
	 * bytes after it are the node's new archive, written to destFile, and none means the local
	 * archive is current. Another code means the console holds nothing for the node, so the local
	 * files are to be cleared. An unreachable console leaves the local files alone.
	 */
	public static ResultBean downLoadFile(String vipAddr, File destFile, JSONObject reqBody) {
		ResultBean result = new ResultBean();
		Socket socket = null;
		try {
			socket = request(vipAddr, reqBody);
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1 && b != '\n') {
				line.write(b);
			}
			JSONObject status = new JSONObject(new String(line.toByteArray(), "UTF-8"));
			if (status.getInt("resultCode") != BuildResultHelper.SUCCESS) {
				result.setLocalClear(true);
				return result;
			}
			int first = in.read();
			if (first != -1) {
				OutputStream out = new FileOutputStream(destFile);
				try {
					out.write(first);
					copy(in, out);
				} finally {
					out.close();
				}
				result.setLocalClear(true);
			}
			result.setStatus(true);
		} catch (Exception e) {
			log.error("从控制台[" + vipAddr + "]下载" + destFile.getName() + "失败", e);
		} finally {
			close(socket);
		}
		return result;
	}

	private static Socket request(String vipAddr, JSONObject body) throws IOException {
		int colon = vipAddr.lastIndexOf(':');
		Socket socket = new Socket(vipAddr.substring(0, colon), Integer.parseInt(vipAddr.substring(colon + 1).trim()));
		OutputStream out = socket.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.flush();
		socket.shutdownOutput();
		return socket;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	private static void close(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
