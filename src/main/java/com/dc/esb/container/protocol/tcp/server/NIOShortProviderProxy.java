/*
 * Acts as the connector proxy for short TCP connections over NIO channels. A background thread
 * opens the server socket, fills a shared pool of 8192-byte buffers, and for each accepted client
 * stores its channel in a new cached context and passes it to the adaptor frame. receive and send
 * are then called with that context; each borrows one pool buffer for a single read or write and
 * returns it in a finally block. send also shuts down and closes the channel, so each connection
 * carries one request and one response. start waits up to 5 seconds for the accept thread to
 * report the server socket; stop ends the accept loop, clears the pool and closes the server
 * socket.
 */
package com.dc.esb.container.protocol.tcp.server;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.util.common.BlockingPool;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * NIO Short Connector, multiple threads will access "receive(context)" concurrently,
 * so the buffers may be used concurrently; a byte buffer pool is used to acquire and release
 * buffers, the pool is created when the server socket has been started.
 */

class NIOShortProviderProxy implements ConnectorProxy {
    private final static MyLog log = MyLogHelper.getFactory().getLog(ShortProviderProxy.class);

    private final Object lock = new Object();
    /**
     * Lower bound for the buffer pool size; the accept thread uses the larger of this and the
     * configured thread count.
     */
    private static int DEFAULT_BUFF_POOLSIZE = 50;

    private IServerConnector connector = null;
    private TCPProtocolConfig config = null;
    private TCPStartRunnable startRunnable = null;
    private ServerSocket server = null;
    private int mode;
    /**
     * Built by the accept thread only after the server socket has opened, so it is null until
     * then.
     */
    private BlockingPool<ByteBuffer> bufferPool = null;
    private TCPDataHandler handler;

    /**
     * Becomes true only after start() has seen a server socket.
     */
    private boolean isStarted = false;

    NIOShortProviderProxy(IServerConnector connector) {
        this.connector = connector;
        this.config = (TCPProtocolConfig) connector.getConfig();
        this.mode = connector.getProtocolMode();
        this.handler = new TCPDataHandler(config);
    }

    @Override
    public Object receive(IBaseContext context) throws IOException {
        // Before start succeeds, the read is refused: error ESB-E-000042 is recorded on the
        // context, then an IOException is thrown.
        if (!isStarted()) {
            String msg = "协议没有启动，读取数据失败";
            AdaptorHelper.setError(context, "ESB-E-000042", msg);
            throw new IOException(msg);
        }

        // enterFrame stores the channel under this same "SocketChannel" key.
        SocketChannel sc = (SocketChannel) context.getLocalizedValue("SocketChannel");
        // A null buffer from the pool is reported as an IOException in the else branch at the end.
        ByteBuffer buffer = bufferPool.get();
        Object obj = null;

        if (buffer != null) {

            byte[] bytes;
            try {
                bytes = handler.read(sc, buffer);
            } finally {
                buffer.clear();
                bufferPool.put(buffer);
            }

            // Applies the same action rules as the long provider, with one addition for
            // non-serialized bytes under any other action.
            if (ObjectHelper.isSerializableByte(bytes)) {
                if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSERIALIZE) {
                    obj = ObjectHelper.byteArrayToObject(bytes);
                }
            } else {
                if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSTRING) {
                    obj = new String(bytes, config.getReqConfig().getEncoding());
                } else {
                    // When the advanced param transferEncoding is "true" (any case), bytes in the
                    // request encoding are decoded and re-encoded as UTF-8; for example, GBK text
                    // becomes its UTF-8 bytes.
                    String transfer = config.getAdvancedParam("transferEncoding");
                    transfer =  transfer == null ? "false" : transfer;

                    if (transfer.equalsIgnoreCase("true")) {
                        obj = (new String(bytes, config.getReqConfig().getEncoding())).getBytes("utf-8");
                    }
                }
            }

            // The message encoding is recorded on the context before the null check, so it is set
            // even when the read fails; a blank value becomes "utf-8".
            String encoding = config.getReqConfig().getEncoding();
            encoding = (encoding == null || encoding.trim().length() <= 0) ? "utf-8" : encoding;
            ((ITransferableContext) context).setDelocalizedValue("message_encoding", encoding, PropertyType.RGLOBALVAR);

            if (bytes == null) {
                throw new IOException("TCP server read data failed!");
            }

            // Without a conversion, the raw bytes are returned.
            if (obj == null) {
                obj = bytes;
            }
            if (log.isDebugEnabled()) {
                log.debug("Receive " + bytes.length + " bytes...");
            }

            // A second conversion pass: under the string action it also turns bytes that look
            // serialized into a String, which the first pass had left as bytes; under other
            // actions the first pass's result stands.
            if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSERIALIZE) {
                if (ObjectHelper.isSerializableByte(bytes)) {
                    obj = ObjectHelper.byteArrayToObject(bytes);
                }
            } else {
                if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSTRING) {
                    obj = new String(bytes, config.getReqConfig().getEncoding());
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("TCPServer has received request message:\n" + LogHelper.format2String(obj));
            }
        } else {
            throw new IOException("No available byte buffer");
        }
        return obj;
    }

    @Override
    public Object send(IBaseContext context) throws IOException {
        // Sends are refused before start with error ESB-E-000043 recorded on the context.
        if (!isStarted()) {
            String msg = "协议没有启动，发送数据失败";
            AdaptorHelper.setError(context, "ESB-E-000043", msg);
            throw new IOException(msg);
        }

        // same key under which enterFrame stores the channel
        SocketChannel sc = (SocketChannel) context.getLocalizedValue("SocketChannel");
        ByteBuffer buffer = bufferPool.get();
        Object obj =  ContextDataHelper.drawOriginalObject(context);
        String encoding = config.getRespConfig().getEncoding();

        if (buffer != null) {
            try {
                // Under the bytes action with transferEncoding "true", a byte[] response is read
                // as UTF-8 and re-encoded in the response encoding; a response that is not a
                // byte[] passes through unchanged.
                if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOBYTES) {
                    String isTransfer = config.getAdvancedParam("transferEncoding");
                    isTransfer = isTransfer == null ? "false" : isTransfer;

                    if (isTransfer.equalsIgnoreCase("true") && obj instanceof byte[]) {
                        obj = (new String((byte[]) obj, "utf-8")).getBytes(encoding);
                    }
                } else {
                    // Under other actions, a byte[] response is decoded from UTF-8 into a String
                    // when the response encoding is not utf-8.
                    if (!encoding.equalsIgnoreCase("utf-8") && obj instanceof byte[]) {
                        obj = new String((byte[]) obj, "utf-8");
                    }
                }
                handler.writeAndShutdown(sc, buffer, obj);
            } finally {
                buffer.clear();
                bufferPool.put(buffer);
                if (sc != null)
                    sc.close();
            }
        } else {
            throw new IOException("No available byte buffer");
        }
        return null;
    }

    @Override
    public synchronized void start() throws ConnectException {

        if (isStarted()) {
            return;
        }

        // startRunnable is assigned before the thread starts, so stop() can reach it.
        new Thread((this.startRunnable = new TCPStartRunnable()), "Thread-NIOShortProviderProxy").start();

        // Waits up to 5000 ms for the accept thread's notify; if the notify came before this wait
        // began, the full timeout runs, and the result is decided by the server field either way.
        synchronized (lock) {
            try {
                lock.wait(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // No server socket after the wait means the start failed, reported as a ConnectException.
        if (server == null) {
            stop();
            throw new ConnectException("ServerSocket is null, start failed");
        }

        isStarted = true;
    }

    @Override
    public synchronized void stop() throws ConnectException {
        if (!isStarted()) {
            return;
        }

        if (startRunnable != null) {
            startRunnable.stop();
        }
        isStarted = false;
    }

    private class TCPStartRunnable implements Runnable {
        private boolean started = true;

        @Override
        public void run() {
            try {
                // The server field is written on this thread and read by start() after its wait.
                server = TCPSourceHandler.createServerSocket(config);
            } catch (IOException e) {
                e.printStackTrace();
                server = null;
            }

            if (log.isDebugEnabled()) {
                log.debug("Start TCP server on port " + config.getCommonConfig().getPort() + (server != null ? "sucessfully!" : "failed!"));
            }

            // Releases start() whether or not the socket opened.
            synchronized (lock) {
                lock.notify();
            }
            if (server != null) {
                int nthreads = config.getCommonConfig().getNThreads();
                // For example, 20 configured threads give a pool of 50 buffers and 80 threads give
                // 80.
                int size = (DEFAULT_BUFF_POOLSIZE < nthreads) ? nthreads : DEFAULT_BUFF_POOLSIZE;
                // The pool is filled after start() has already been released.
                bufferPool = BlockingPool.open(size);

                for (int i = 0; i < size; i++) {
                    bufferPool.put(ByteBuffer.allocate(8192));
                }

                SocketChannel sc;
                Socket client = null;
                // Each accepted client is dispatched on this thread, so the next accept begins
                // only after enterFrame returns.
                while (started) {
                    try {
                        client = TCPSourceHandler.acceptSocket(server, config);

                        if (client != null) {
                            sc = client.getChannel();
                        } else {
                            // A null client becomes an IOException, which is caught below, and the
                            // loop continues.
                            throw new IOException("Create client socket failed!");
                        }

                        enterFrame(sc);
                    } catch (IOException e) {
                        // After stop(), accept fails on the closed server socket; the cleared flag
                        // suppresses the trace and ends the loop.
                        if (started) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Closing the server socket makes a blocked accept throw, which lets the loop see started
         * is false.
         */
        void stop() {
            started = false;
            if (bufferPool != null) {
                bufferPool.clear();
            }
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                }
            }

        }
    }

    /**
     * Switches the channel to blocking mode for the handler's reads and always uses a cached
     * context whatever the protocol mode; dispatch runs on the caller's thread.
     */
    void enterFrame(SocketChannel sc) {

        try {
            IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
            sc.configureBlocking(true);
            IBaseContext context = frame.createCachedContext();
            context.setLocalizedValue("SocketChannel", sc);
            context.setLocalizedValue("connector", connector);
            frame.incomming(context, null, mode);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    @Override
    public boolean isStarted() {
        return isStarted;
    }

}
