/*
 * Encodes and decodes the length-prefixed framing used on the flow-control TCP link. sendMessage
 * builds a whole frame in memory (a 4-byte parameter count, then for each parameter a 4-byte
 * length and its bytes) and writes it to the stream in one call. The read helpers take the same
 * frame apart piece by piece, called in the order readParameterCount, readParameterLength,
 * readParameter. Every read blocks until exactly the requested number of bytes has arrived.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.proxyservice.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.SocketException;
import java.util.List;

public class MessageUtil {

	private static MyLog log = MyLogHelper.getFactory().getLog(MessageUtil.class);

	private static final int int_length = 4;

	/**
	 * Byte arrays go as-is, Strings as platform-default-charset bytes and serializable values as
	 * Java serialization output; socket and I/O errors are logged or printed and swallowed, so
	 * callers never see a failed send.
	 */
	public static void sendMessage(OutputStream os, Object... objects) {
		try {
			
			int paramsCount = objects.length;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			writeInt(baos, paramsCount);

			for (int i = 0; i < paramsCount; i++) {
				Object obj = objects[i];

				if (obj instanceof byte[]) {
					byte[] bs = (byte[]) obj;
					writeInt(baos, bs.length);
					baos.write(bs);
				}

				else if (obj instanceof String) {
					byte[] bs = ((String) obj).getBytes();
					writeInt(baos, bs.length);
					baos.write(bs);
				}

				else if (obj instanceof Serializable || isBaseType(obj)) {
					ByteArrayOutputStream bbs = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(bbs);
					oos.writeObject(obj);
					oos.flush();
					byte[] bs = bbs.toByteArray();
					oos.close();
					writeInt(baos, bs.length);
					baos.write(bs);
				}
			}
			baos.flush();
			// Buffering first means the frame reaches the stream as one write rather than piece by
			// piece.
			os.write(baos.toByteArray());
			os.flush();
			
		}
		catch (SocketException e) {
			if (log.isErrorEnabled()){
				log.error("与流控服务器连接中断");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	private static void writeInt(OutputStream os, int count) throws IOException {
		byte[] intHead = new byte[int_length];
		for (int i = 0; i < int_length; i++) {
			// Most significant byte first: for 258, i = 0..3 gives shifts 24, 16, 8, 0 and bytes
			// 0, 0, 1, 2.
			intHead[i] = (byte) (count >> (3 - i) * 8);
		}
		os.write(intHead);
	}
	
	public static boolean isBaseType(Object o) {
		// Compares the runtime class name with primitive type names.
		String name = o.getClass().getName();

		if ("int".equals(name)   || "long".equals(name)  ||
			"double".equals(name) || "float".equals(name) ||
			"char".equals(name)   || "byte".equals(name)){
			return true;
		}
		else {
			return false;
		}
	}
	
	public static byte[] readParameter(InputStream is, int paramLength) throws Exception {
		// Throws NullPointerException for a null stream and also for a negative length; a length
		// of 0 returns an empty array without reading.
		if (is == null || paramLength < 0) {
			throw new NullPointerException("client is null");
		}
		byte[] buf = new byte[paramLength];
		buf = readFullBufer(is, buf);
		return buf;
	}
	
	public static int readParameterLength(InputStream is) throws Exception {
		if (is == null) {
			throw new NullPointerException("client is null");
		}
		return readHelper(is);
	}

	public static int readParameterCount(InputStream is) throws Exception {
		if (is == null) {
			throw new NullPointerException("client is null");
		}
		return readHelper(is);
	}
	
	
	/**
	 * Reads exactly four bytes and decodes them with ByteUtils.readInt.
	 */
	public static int readHelper(InputStream is) throws Exception{
		
		int num;

		byte[] buf = new byte[int_length];
		buf = readFullBufer(is,buf);
		num = ByteUtils.readInt(buf);
		return num;
	}

	public static byte[] readFullBufer(InputStream is, byte[] buf) throws IOException {
		int length = buf.length;
		// read may return fewer bytes than asked, so the loop resumes at offset n until the buffer
		// is full; end-of-stream before that raises EOFException and the partial data is dropped.
		for (int n = 0; n < length;) {
			int count = is.read(buf, 0 + n, length - n);
			if (count < 0) {
				throw new EOFException();
			}
			n += count;
		}
		return buf;

	}
	
	/**
	 * Each element must be a byte array; recognized serialized objects are logged by size only,
	 * everything else as text.
	 */
	public static void handleParams(List params) {
		for (int i = 0; i < params.size(); i++) {
			byte[] bs = (byte[])params.get(i);
			if (log.isWarnEnabled()) {
				if (ObjectHelper.isSerializableByte(bs)) {
					log.warn("serialized object --> " + bs.length + " bytes");
				}
				else {
					log.warn(new String(bs));
				}
			}
		}
	}
}
