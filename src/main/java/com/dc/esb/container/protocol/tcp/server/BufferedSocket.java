/*
 * Wraps an accepted Socket so that reads and writes go through buffered streams created once,
 * while connection state, address and option getters, and close() are forwarded to the wrapped
 * socket. The inherited Socket part is built unconnected, so methods not overridden here act on
 * that unconnected base rather than the real connection. isLong is a tag that callers can read and
 * has no effect on behavior here.
 */
package com.dc.esb.container.protocol.tcp.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

public class BufferedSocket extends Socket{
	private BufferedInputStream bis = null;
	
	private BufferedOutputStream bos = null;
	
	private boolean isLong = false;
	
	private Socket inner;
	
	/**
	 * A null socket leaves inner and both streams null; state queries then return false and the
	 * stream getters return null. A failure to get the streams becomes an
	 * IllegalArgumentException.
	 */
	public BufferedSocket(Socket socket) {
		try {
			if (socket != null) {
				this.inner = socket;
				this.bis = new BufferedInputStream(socket.getInputStream());
				this.bos = new BufferedOutputStream(socket.getOutputStream());
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Get stream of socket failed!", e);
		}
	}
	
	/**
	 * Same wrapping as the first constructor, plus the isLong tag.
	 */
	public BufferedSocket(Socket socket, boolean isLong) {
		try {
			if (socket != null) {
				this.inner = socket;
			}
			this.bis = new BufferedInputStream(socket.getInputStream());
			this.bos = new BufferedOutputStream(socket.getOutputStream());
			this.isLong = isLong;
		} catch (IOException e) {
			throw new IllegalArgumentException("Get stream of socket failed!", e);
		}
	}
	
	public boolean getIsLong() {
		return this.isLong;
	}
	
	public InputStream getInputStream() {
		return this.bis;
	}

	public OutputStream getOutputStream() {
		return this.bos;
	}
	
	/**
	 * Flushes the buffered bytes and closes the output stream, which for a socket stream also
	 * closes the socket; an IOException is printed, not thrown.
	 */
	public void shutdownOutput() {
		try {
			this.bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The state queries return false when there is no inner socket.
	 */
	public boolean isConnected() {
		return this.inner != null && this.inner.isConnected();
	}
	
	public boolean isBound() {
		return this.inner != null && this.inner.isBound();
	}
	
	public boolean isClosed() {
		return this.inner != null && this.inner.isClosed();
	}
	
	public boolean isInputShutdown() {
		return this.inner != null && this.inner.isInputShutdown();
	}
	
	public boolean isOutputShutdown() {
		return this.inner != null && this.inner.isOutputShutdown();
	}
	
	/**
	 * These getters use inner without a null check, so they need a wrapper built from a real
	 * socket.
	 */
	public InetAddress getInetAddress() {
		return this.inner.getInetAddress();
	}
	
	public SocketChannel getChannel() {
		return this.inner.getChannel();
	}
	
	public boolean getKeepAlive() throws SocketException{
		return this.inner.getKeepAlive();
	}
	
	public InetAddress getLocalAddress() {
		return this.inner.getLocalAddress();
	}
	
	public int getLocalPort() {
		return this.inner.getLocalPort();
	}
	
	public SocketAddress getLocalSocketAddress() {
		return this.inner.getLocalSocketAddress();
	}
	
	public boolean getOOBInline() throws SocketException{
		return this.inner.getOOBInline();
	}
	
	public int getPort() {
		return this.inner.getPort();
	}
	
	public synchronized int getReceiveBufferSize() throws SocketException{
		return this.inner.getReceiveBufferSize();
	}
	
	public SocketAddress getRemoteSocketAddress() {
		return this.inner.getRemoteSocketAddress();
	}
	
	public boolean getReuseAddress() throws SocketException{
		return this.inner.getReuseAddress();
	}
	
	public synchronized int getSendBufferSize() throws SocketException{
		return this.inner.getSendBufferSize();
	}
	
	public int getSoLinger() throws SocketException {
		return this.inner.getSoLinger();
	}
	
	public synchronized int getSoTimeout() throws SocketException {
		return this.inner.getSoTimeout();
	}
	
	public boolean getTcpNoDelay() throws SocketException {
		return this.inner.getTcpNoDelay();
	}
	
	public int getTrafficClass() throws SocketException {
		return this.inner.getTrafficClass();
	}
	
	public Socket getInner() {
		return this.inner;
	}
	
	/**
	 * Closes the inner socket directly without flushing bos, so pending output must be flushed
	 * first, for example through shutdownOutput().
	 */
	public void close() throws IOException {
		if (this.inner != null) {
			this.inner.close();
		}
	}
	
	public String toString() {
		if (this.inner != null) {
			return this.inner.toString();
		} else {
			return super.toString();
		}
	}
}
