/*
 * Frames messages for the debug sockets as a four-byte parameter count, then for each parameter a
 * four-byte length and its Java-serialized bytes. Both integer conversions use ByteUtils, so
 * sender and receiver must share that encoding. Reading deserializes through an ObjectInputStream
 * that resolves only the class names in ACCEPTED_CLASSES and throws InvalidClassException for any
 * other.
 */
package com.dc.esb.proxyservice.debug;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.proxyservice.utils.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageUtil {
	private static MyLog log = MyLogHelper.getFactory().getLog(MessageUtil.class);

	/**
	 * Names are compared as ObjectStreamClass.getName gives them, so array types appear in JVM
	 * descriptor form. A list holding an element of any class not listed fails to read.
	 */
	private static final Set<String> ACCEPTED_CLASSES = new HashSet<String>(Arrays.asList("java.lang.String",
			"java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Boolean", "[B",
			"[Ljava.lang.String;", "[Ljava.lang.Object;", "java.util.ArrayList", "java.util.LinkedList",
			"java.util.Vector", "java.util.Arrays$ArrayList"));

	private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!ACCEPTED_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unsupported message parameter type");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Each object gets its own ObjectOutputStream, so every parameter carries its own stream
	 * header and can be read alone. Example: { 1 } writes count 1, then the length of the
	 * serialized Integer, then its bytes.
	 */
	public static void sendMessage(OutputStream os, Object[] objects) throws IOException {
		int paramsCount = objects.length; // 参数个数
		os.write(ByteUtils.writeInt(paramsCount));
		for (int i = 0; i < paramsCount; i++) {
			Object obj = objects[i];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.flush();
			byte[] bs = baos.toByteArray();
			oos.close();
			baos.close();
			os.write(ByteUtils.writeInt(bs.length));// 每一个参数的长度
			os.write(bs);
		}
		os.flush();
	}

	/**
	 * A count of -1 or 0 returns an empty list. A stream ending partway throws EOFException from
	 * readFullBufer.
	 */
	public static List<Object> receiveMessage(InputStream is) throws Exception {
		List<Object> params = new ArrayList<Object>();
		int parameterCount = readParameterLength(is);
		if (parameterCount != -1) {
			for (int i = 0; i < parameterCount; i++) {
				int paramLength = readParameterLength(is);
				Object param = readObject(is, paramLength);
				params.add(param);
			}
		}
		return params;
	}

	/**
	 * 报文参数读取：byte[]: readParameterLength->bytes
	 * 
	 * @param is
	 * @param paramLength
	 *            参数长度
	 * @return
	 * @throws Exception
	 */
	public static byte[] readParameter(InputStream is, int paramLength) throws Exception {
		// A null stream or a length of 0 or less throws NullPointerException, whatever the cause.
		if (is != null && paramLength > 0) {
			byte[] buffer = new byte[paramLength];
			readFullBufer(is, buffer);
			return buffer;
		} else {
			throw new NullPointerException("client is null");
		}
	}

	/**
	 * 读长度：4个字节，转化成整型
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public static int readParameterLength(InputStream is) throws Exception {
		// Always takes exactly four bytes, blocking until they arrive or throwing EOFException at
		// end of stream.
		byte[] buf = new byte[4];
		buf = readFullBufer(is, buf);
		return ByteUtils.readInt(buf);
	}

	/**
	 * Every element must be a byte[], or the cast throws; each is logged as text only at debug
	 * level.
	 */
	public static void handleParams(List params) {
		for (int i = 0; i < params.size(); i++) {
			byte[] bs = (byte[]) params.get(i);
			if (log.isDebugEnabled()) {
				log.debug(new String(bs));
			}
		}
	}

	public static Object readObject(byte[] data) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ObjectInputStream ois = openObjectInput(bais);
		Object rs = ois.readObject();
		ois.close();
		bais.close();
		return rs;
	}

	/**
	 * Repeats read because one call may return fewer bytes than asked. Example: with a 4-byte
	 * buffer, reads of 3 then 1 fill it, and -1 before it is full throws EOFException.
	 */
	public static byte[] readFullBufer(InputStream is, byte[] buf) throws IOException {
		int count;

		int length = buf.length;
		int n = 0;
		while (n < length) {
			count = is.read(buf, 0 + n, length - n);
			if (count < 0) {
				throw new EOFException();
			}
			n += count;
		}
		return buf;
	}

	/**
	 * Reads exactly length bytes before deserializing, so the next parameter's length prefix stays
	 * aligned even if the object uses fewer bytes.
	 */
	public static Object readObject(InputStream is, int length) throws IOException, ClassNotFoundException {
		byte[] buf = new byte[length];
		buf = readFullBufer(is, buf);
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		ObjectInputStream ois = openObjectInput(bais);
		Object rs = ois.readObject();
		ois.close();
		bais.close();
		buf = null;
		return rs;
	}

	public static void main(String... strings) {
		try {
			// Writes a one-parameter message to standard output to show the framing.
			sendMessage(System.out, new Object[] { 1 });
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
