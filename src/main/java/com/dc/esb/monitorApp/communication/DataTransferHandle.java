package com.dc.esb.monitorApp.communication;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * One connection between a node and the monitor application. Each message is framed by a 4-byte
 * big-endian length; a one-byte message of 0 is the heartbeat and is skipped by read.
 */
public class DataTransferHandle {

	private final SocketChannel channel;

	public DataTransferHandle(SocketChannel channel) {
		this.channel = channel;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	/**
	 * Synchronized so the length prefix and body from concurrent senders never interleave on the
	 * channel.
	 */
	public synchronized void sendOneWay(byte[] message) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(4 + message.length);
		buf.putInt(message.length);
		buf.put(message);
		buf.flip();
		// A single write may send fewer bytes than remain, so it repeats until the buffer is
		// drained.
		while (buf.hasRemaining()) {
			channel.write(buf);
		}
	}

	public byte[] read() throws IOException {
		while (true) {
			ByteBuffer len = readFully(4);
			// A zero length yields an empty message; a negative length makes ByteBuffer.allocate
			// throw IllegalArgumentException.
			byte[] data = readFully(len.getInt()).array();
			// Only the one-byte 0 frame is skipped; an empty frame is returned to the caller.
			if (!(data.length == 1 && data[0] == 0)) {
				return data;
			}
		}
	}

	private ByteBuffer readFully(int size) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(size);
		while (buf.hasRemaining()) {
			// read answers -1 at end of stream; without this check the loop would spin forever
			// once the peer closes.
			if (channel.read(buf) < 0) {
				throw new EOFException("connection closed");
			}
		}
		buf.flip();
		return buf;
	}
}
