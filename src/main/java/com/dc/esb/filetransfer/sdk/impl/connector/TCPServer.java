/*
 * Accepts connections on one port in a blocking loop and gives each accepted connection its own
 * thread. That thread reads the connection's SocketChannel until end of stream, closes it, and
 * then passes the collected bytes to the listener. stop only clears the flag, which is checked
 * once per loop turn, so the loop ends after the next accept returns.
 */
package com.dc.esb.filetransfer.sdk.impl.connector;

import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.filetransfer.sdk.interfaces.IReceiverListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class TCPServer {
    private ServerSocket serverSocket;
    private boolean isStart = false;
    private IReceiverListener receiverListener;

    public TCPServer(int port,IReceiverListener receiverListener) throws IOException {
        this.serverSocket = TCPSourceHandler.createServerSocket(port);
        this.receiverListener = receiverListener;
    }

    public void start() throws IOException {
        isStart = true;
        while (isStart) {
            Socket socket = TCPSourceHandler.acceptSocket(serverSocket, 0);
            // Socket.getChannel is non-null only for a socket accepted through a
            // ServerSocketChannel. Whether that holds depends on how createServerSocket builds
            // serverSocket.
            SocketChannel channel = socket.getChannel();
            if (channel == null) {
                socket.close();
            }
            new Thread(new TCPStartRunnable(channel)).start();
        }
    }

    public void stop() {
        isStart = false;
    }

    public boolean isStart() {
        return isStart;
    }

    private class TCPStartRunnable implements Runnable {
        SocketChannel channel;

        public TCPStartRunnable(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        public void run() {
            // msg stays null if reading throws, and the listener is then called with null.
            byte[] msg = null;
            ByteBuffer buffer = ByteBuffer.allocate(8192);
            try {
                msg = readMsg(channel,buffer);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The channel is closed before the listener runs, so the listener cannot answer on
                // this connection.
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // Exceptions from the listener are printed and end this connection's thread.
                receiverListener.onMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Fills the 8192-byte heap buffer, flips it so position 0 to limit covers the bytes just
         * read, copies them, and clears it for the next read. The loop stops when read returns -1
         * at end of stream. For example, a 20000-byte message takes at least three reads: 8192,
         * 8192 and 3616.
         */
        private byte[] readMsg(SocketChannel sc, ByteBuffer buffer) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (sc.read(buffer) > 0) {
                buffer.flip();
                baos.write(buffer.array(), 0, buffer.remaining());
                buffer.clear();
            }
            return baos.toByteArray();
        }
    }
}
