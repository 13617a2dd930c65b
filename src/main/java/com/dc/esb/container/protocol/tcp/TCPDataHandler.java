package com.dc.esb.container.protocol.tcp;

import com.dc.esb.container.util.common.ObjectHelper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Reads and writes one TCP message by the framing policy of the configuration: the server side
 * reads by the request policy and writes by the response policy, the client side the other way.
 * <ul>
 * <li>length:unknown - the message runs to the end of the stream (the writer shuts its output)
 * <li>length:n - an n-byte prefix (decimal digits, or the configured length codec) gives the body length
 * <li>length:hl=h,dl=d - an h-byte head whose first d bytes give the length of the body after the head
 * <li>length:s=a,e=b - bytes a to b of the message give the length of what follows byte b
 * <li>sign:x - the message ends with the string x
 * </ul>
 */
public class TCPDataHandler {

	private static final String UNKNOWN = "length:unknown";

	private TCPProtocolConfig config;

	private boolean closedFlag = false;

	public TCPDataHandler(TCPProtocolConfig config) {
		this.config = config;
	}

	private TCPBaseConfig readConfig() {
		return config.getServerSide() ? config.getReqConfig() : config.getRespConfig();
	}

	private TCPBaseConfig writeConfig() {
		return config.getServerSide() ? config.getRespConfig() : config.getReqConfig();
	}

	/** True once a read met the end of the stream before a message began. */
	public boolean isClosedFlag() {
		return closedFlag;
	}

	public byte[] read(Socket socket) throws IOException {
		return read(socket.getInputStream());
	}

	public byte[] read(SocketChannel sc, ByteBuffer buffer) throws IOException {
		return read(new ChannelInputStream(sc, buffer));
	}

	/** Reads what one read call of the socket gives, at most bufferSize bytes. */
	public byte[] readByOnce(Socket socket, int bufferSize) throws IOException {
		byte[] buf = new byte[bufferSize];
		int n = socket.getInputStream().read(buf);
		if (n < 0) {
			closedFlag = true;
			return null;
		}
		byte[] ret = new byte[n];
		System.arraycopy(buf, 0, ret, 0, n);
		return ret;
	}

	public void writeAndShutdown(Socket socket, Object obj) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(encode(obj));
		out.flush();
		socket.shutdownOutput();
	}

	public void writeAndKeepAlive(Socket socket, Object obj) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(encode(obj));
		out.flush();
	}

	public void writeAndShutdown(SocketChannel sc, ByteBuffer buffer, Object obj) throws IOException {
		writeAndKeepAlive(sc, buffer, obj);
		sc.socket().shutdownOutput();
	}

	public void writeAndKeepAlive(SocketChannel sc, ByteBuffer buffer, Object obj) throws IOException {
		byte[] bytes = encode(obj);
		int pos = 0;
		while (pos < bytes.length) {
			buffer.clear();
			int n = Math.min(buffer.capacity(), bytes.length - pos);
			buffer.put(bytes, pos, n);
			buffer.flip();
			while (buffer.hasRemaining()) {
				sc.write(buffer);
			}
			pos += n;
		}
		buffer.clear();
	}

	byte[] read(InputStream in) throws IOException {
		TCPBaseConfig cfg = readConfig();
		String policy = policyOf(cfg);
		closedFlag = false;
		if (policy.startsWith("sign:")) {
			byte[] sign = policy.substring(5).getBytes(cfg.getEncoding());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				bos.write(b);
				if (bos.size() >= sign.length && endsWith(bos.toByteArray(), sign)) {
					byte[] all = bos.toByteArray();
					byte[] ret = new byte[all.length - sign.length];
					System.arraycopy(all, 0, ret, 0, ret.length);
					return ret;
				}
			}
			return ended(bos);
		}
		if (UNKNOWN.equals(policy) || !policy.startsWith("length:")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return ended(bos);
		}
		String spec = policy.substring(7);
		if (spec.startsWith("hl=") || spec.startsWith("s=")) {
			String[] parts = spec.split(",");
			int a = Integer.parseInt(parts[0].substring(parts[0].indexOf('=') + 1).trim());
			int b = Integer.parseInt(parts[1].substring(parts[1].indexOf('=') + 1).trim());
			boolean hl = spec.startsWith("hl=");
			byte[] head = readFully(in, hl ? a : b);
			if (head == null) {
				return null;
			}
			int len = hl ? parseLength(head, 0, b, cfg) : parseLength(head, a, b - a, cfg);
			byte[] body = readFully(in, len);
			if (body == null) {
				throw new EOFException("stream ended inside a message");
			}
			return join(head, body);
		}
		int prefixLen = Integer.parseInt(spec.trim());
		byte[] prefix = readFully(in, prefixLen);
		if (prefix == null) {
			return null;
		}
		ILengthDecode decode = cfg.getLengthDecode();
		int len = decode != null ? decode.decode(prefix) : parseLength(prefix, 0, prefixLen, cfg);
		byte[] body = readFully(in, len);
		if (body == null) {
			throw new EOFException("stream ended inside a message");
		}
		return body;
	}

	byte[] encode(Object obj) throws IOException {
		TCPBaseConfig cfg = writeConfig();
		byte[] bytes;
		if (obj == null) {
			bytes = new byte[0];
		} else if (obj instanceof byte[]) {
			bytes = (byte[]) obj;
		} else if (obj instanceof String) {
			bytes = ((String) obj).getBytes(cfg.getEncoding());
		} else {
			bytes = ObjectHelper.objectToByteArray(obj);
		}
		String policy = policyOf(cfg);
		if (policy.startsWith("sign:")) {
			return join(bytes, policy.substring(5).getBytes(cfg.getEncoding()));
		}
		if (!policy.startsWith("length:") || UNKNOWN.equals(policy) || policy.contains("=")) {
			// the length of the head-carried policies is part of the message itself
			return bytes;
		}
		int prefixLen = Integer.parseInt(policy.substring(7).trim());
		ILengthEncode encode = cfg.getLengthEncode();
		byte[] prefix;
		if (encode != null) {
			prefix = encode.encode(bytes.length, prefixLen);
		} else {
			String len = String.valueOf(bytes.length);
			if (len.length() > prefixLen) {
				throw new IOException("message length " + len + " does not fit a " + prefixLen + "-byte prefix");
			}
			StringBuilder sb = new StringBuilder();
			for (int i = len.length(); i < prefixLen; i++) {
				sb.append('0');
			}
			prefix = sb.append(len).toString().getBytes("ISO-8859-1");
		}
		return join(prefix, bytes);
	}

	private static String policyOf(TCPBaseConfig cfg) {
		String policy = cfg.getPolicy();
		return policy == null || policy.trim().length() == 0 ? UNKNOWN : policy.trim();
	}

	private static int parseLength(byte[] bytes, int off, int len, TCPBaseConfig cfg) throws IOException {
		String s = new String(bytes, off, len, "ISO-8859-1").trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new IOException("invalid length prefix [" + s + "]");
		}
	}

	/** Null when the stream ends before the first byte; EOFException when it ends later. */
	private byte[] readFully(InputStream in, int len) throws IOException {
		byte[] ret = new byte[len];
		int pos = 0;
		while (pos < len) {
			int n = in.read(ret, pos, len - pos);
			if (n < 0) {
				if (pos == 0) {
					closedFlag = true;
					return null;
				}
				throw new EOFException("stream ended after " + pos + " of " + len + " bytes");
			}
			pos += n;
		}
		return ret;
	}

	private byte[] ended(ByteArrayOutputStream bos) {
		if (bos.size() == 0) {
			closedFlag = true;
			return null;
		}
		return bos.toByteArray();
	}

	private static boolean endsWith(byte[] all, byte[] tail) {
		for (int i = 0; i < tail.length; i++) {
			if (all[all.length - tail.length + i] != tail[i]) {
				return false;
			}
		}
		return true;
	}

	private static byte[] join(byte[] a, byte[] b) {
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/** Reads a socket channel through the pooled buffer. */
	private static class ChannelInputStream extends InputStream {
		private final SocketChannel sc;
		private final ByteBuffer buffer;

		ChannelInputStream(SocketChannel sc, ByteBuffer buffer) {
			this.sc = sc;
			this.buffer = buffer;
			// Bytes left from this channel's last read start the next message; a new or cleared
			// buffer (pooled ones are cleared on return) is emptied first.
			if (buffer.position() == 0 && buffer.limit() == buffer.capacity()) {
				buffer.clear();
				buffer.flip();
			}
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (!buffer.hasRemaining()) {
				buffer.clear();
				int n = sc.read(buffer);
				buffer.flip();
				if (n < 0) {
					return -1;
				}
				if (n == 0) {
					Thread.yield();
				}
			}
			int n = Math.min(len, buffer.remaining());
			buffer.get(b, off, n);
			return n;
		}
	}
}
