/*
 * Runs one persistent TCP connection: each pass reads a message from the socket channel into this
 * provider's own 8192-byte buffer. The bytes are then converted according to the request action,
 * wrapped in a context built for the connector's protocol mode, and handed to the adaptor frame.
 * The loop goes on until close() clears the started flag or an IOException ends it. After an
 * IOException the provider removes itself from the pool it was given and closes its channel.
 */
package com.dc.esb.container.protocol.tcp.server;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.util.common.BlockingPool;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class NIOLongServiceProvider implements Runnable {
    private TCPProtocolConfig config = null;

    private IServerConnector connector;
    private SocketChannel sc = null;
    private BlockingPool<NIOLongServiceProvider> pool = null;
    private IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
    /**
     * One buffer is reused for every read on this connection and is also passed downstream in the
     * context under "byteBuffer", so downstream code sees this same buffer object.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(8192);
    private int mode;

    private final static MyLog log = MyLogHelper.getFactory().getLog(NIOLongServiceProvider.class);

    /**
     * Set to false only by close(), which stops the read loop at its next check.
     */
    private boolean started = true;

    /**
     * The connector's config must be a TCPProtocolConfig or the cast throws; the protocol mode is
     * read once here and used for every message.
     */
    NIOLongServiceProvider(SocketChannel sc, IServerConnector connector, BlockingPool<NIOLongServiceProvider> pool) {
        this.sc = sc;
        this.connector = connector;
        this.config = (TCPProtocolConfig) connector.getConfig();
        this.mode = connector.getProtocolMode();
        this.pool = pool;
    }

    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("TCP mode is ‘long’");
        }
        TCPDataHandler handler = new TCPDataHandler(config);

        while (started) {
            try {
                // Turns a disconnected channel into an IOException so that it takes the same
                // recycle path as a failed read.
                if (!sc.isConnected()) {
                    throw new IOException("The socket channel is not connected, remove it from pool");
                }
                byte[] bytes = handler.read(sc, buffer);
                // obj starts as the raw bytes; it stays null only when the read returned null,
                // which leads to the error branch below.
                Object obj = bytes;
                if (bytes != null) {
                    // Bytes that look serialized are deserialized only under the serialize action,
                    // and other bytes become a String only under the string action; any other
                    // combination keeps the raw byte[].
                    if (ObjectHelper.isSerializableByte(bytes)) {
                        if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSERIALIZE) {
                            obj = ObjectHelper.byteArrayToObject(bytes);
                        }
                    } else {
                        if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSTRING) {
                            obj = new String(bytes, config.getReqConfig().getEncoding());
                        }
                    }
                }
                IBaseContext context = null;

                switch (mode) {
                case 0:
                    context = frame.createContext();
                    break;
                case 2:
                    context = frame.createCachedContext();
                    break;
                default:
                    break;
                }

                // Downstream code finds the channel, connector and shared buffer under these keys.
                context.setLocalizedValue("socketChannel", sc);
                context.setLocalizedValue("connector", connector);
                context.setLocalizedValue("byteBuffer", buffer);
                // A null read does not end the loop; the context is still dispatched, carrying
                // error ESB-E-000042 instead of data.
                if (obj == null) {
                    AdaptorHelper.setError(context, "ESB-E-000042", "TCP long server read data error!");
                } else {
                    ContextDataHelper.injectOriginalData(context, obj);
                    if (log.isDebugEnabled()) {
                        log.debug("TCPServer has received request message:\n" + LogHelper.logData(null, context));
                    }
                }
                String encoding = config.getReqConfig().getEncoding();
                // A null or blank encoding such as "  " falls back to "utf-8".
                encoding = (encoding == null || encoding.trim().length() <= 0) ? "utf-8" : encoding;
                ((ITransferableContext) context).setDelocalizedValue("message_encoding", encoding, PropertyType.RGLOBALVAR);

                // Dispatch runs on this thread, so the next read starts only after incomming
                // returns.
                frame.incomming(context, null, mode);
            } catch (IOException e) {
                // Removing this provider from the pool and closing the channel before leaving the
                // loop keeps a dead connection out of the pool.
                log.error("Connection error found! Start to recycle.");
                pool.remove(this);
                if (sc != null) {
                    try {
                        sc.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            }

        }
    }

    /**
     * Clears the loop flag and closes the channel; any error from that close is ignored.
     */
    void close() {
        started = false;
        if (sc != null) {
            try {
                sc.close();
            } catch (IOException e) {
            }
        }
    }
}
