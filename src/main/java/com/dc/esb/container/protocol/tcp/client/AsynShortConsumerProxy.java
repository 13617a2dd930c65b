/*
 * Sends requests over one-shot TCP client sockets and receives the replies on a separate local
 * listening socket. start launches StartServerRunnable, which opens the response port and passes
 * each accepted socket to an adaptor frame through enterFrame. The socket is stored in the frame's
 * context under the "socket" key, which is the key receive reads. send registers the request
 * context with the CtxDispatcherFactory dispatcher, under a key parsed from the outgoing bytes. It
 * then writes and closes its socket and returns null instead of waiting for a reply. The listener
 * thread and start share server and lock, and send refuses to run until start has set isStarted.
 */
package com.dc.esb.container.protocol.tcp.client;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.asynctx.CtxDispatchException;
import com.dc.esb.container.protocol.asynctx.CtxDispatcherFactory;
import com.dc.esb.container.protocol.multipkg.DataHacker;
import com.dc.esb.container.protocol.tcp.TCPBaseConfig;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.container.util.common.TimeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <p> 异步短连接客户端代理实现类
 * <p> 发送时将上下文放入消息分发器后写出数据
 * <p> 接收时由本地监听端口接入的socket读取数据
 */
public class AsynShortConsumerProxy implements ConnectorProxy {
    private static final MyLog log = MyLogHelper.getFactory().getLog(
            AsynShortConsumerProxy.class);
    private TCPDataHandler handler = null;
    private TCPProtocolConfig config = null;
    private IClientConnector connector = null;
    /**
     * Listening socket for replies. It is assigned on the StartServerRunnable thread, checked by
     * start after its wait, and closed by stop.
     */
    private ServerSocket server = null;
    private StartServerRunnable startRunnable = null;
    /**
     * Monitor that the listener thread notifies once it has tried to create server, which releases
     * start's bounded wait.
     */
    private Object lock = new Object();
    private boolean isStarted = false;

    /**
     * The connector's config must be a TCPProtocolConfig or the cast fails. The same config drives
     * every read and write of handler.
     */
    AsynShortConsumerProxy(IClientConnector connector) {
        this.connector = connector;
        this.config = (TCPProtocolConfig) connector.getConfig();
        this.handler = new TCPDataHandler(config);
    }

    /**
     * Reads one whole message from the accepted socket held in the context, then always closes
     * that socket, since each short connection carries a single reply. The bytes become an object,
     * a String or stay as bytes according to the response action. They are stored as the context's
     * original data and passed to DataHacker. The value returned is whatever the context holds
     * under originalData afterwards, not the local obj.
     */
    public Object receive(IBaseContext context) throws IOException {
        Socket socket = (Socket) context.getLocalizedValue("socket");
        TimeUtil tu = null;
        if (log.isInfoEnabled()) {
            tu = new TimeUtil();
            tu.startRec();
        }
        byte[] bytes = null;
        try {
            bytes = handler.read(socket);
            String encoding = config.getRespConfig().getEncoding();
            // A blank encoding such as " " trims to length 0 and falls back to utf-8. The result
            // is published as message_encoding for later stages.
            encoding = encoding != null && encoding.trim().length() > 0 ? encoding
                    : "utf-8"; // 默认使用utf-8编码
            ((ITransferableContext) context).setDelocalizedValue(
                    "message_encoding",
                    encoding,
                    PropertyType.RGLOBALVAR);

        } catch (IOException e) {
            // A read failure leaves bytes null, which is reported below as error ESB-E-000042
            // rather than thrown.
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        Object obj = bytes;
        if (bytes != null) {
            // Payloads that ObjectHelper recognises as serialized objects are deserialized only
            // under the TOSERIALIZE action; otherwise they stay as bytes.
            if (ObjectHelper.isSerializableByte(bytes)) {
                if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSERIALIZE) {
                    obj = ObjectHelper.byteArrayToObject(bytes);
                }
            } else {
                if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSTRING) {
                    try {
                        String respEncoding = config.getRespConfig().getEncoding();
                        obj = new String(
                                bytes,
                                respEncoding != null && respEncoding.trim().length() > 0 ? respEncoding
                                        : "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With transferEncoding=true, the bytes are decoded with the response encoding
                    // and re-encoded as UTF-8, so a GBK reply becomes UTF-8 bytes. An absent or
                    // other value keeps the raw bytes.
                    String transfer = config.getAdvancedParam("transferEncoding");
                    transfer = transfer == null ? "false" : transfer;
                    // should be byte[]; transfer it from byte[] to 
                    // String and back again....
                    if (transfer.equalsIgnoreCase("true")) {
                        obj = (new String((byte[]) obj, config.getRespConfig()
                                .getEncoding())).getBytes("utf-8");
                    }
                }
            }
        }

        if (obj == null) {
            AdaptorHelper.setError(
                    context,
                    "ESB-E-000042",
                    "TCP long server read data failed!");
        } else {
            ContextDataHelper.injectOriginalData(context, obj);
            if (log.isDebugEnabled()) {
                log.debug("TCPServer has received message:\n"
                        + LogHelper.logData(null, context));
            }
            
            // A failure inside DataHacker.hack does not abort the receive. The context is flagged
            // isContextRuined instead.
            try {
				context.setLocalizedValue("recvContextAsyn", false);
				DataHacker.hack(context);
			} catch (Exception e) {
				e.printStackTrace();
				context.setLocalizedValue("isContextRuined", true);
				
			}
        }
        // tu exists only if info logging was enabled when the call began.
        if (log.isInfoEnabled()) {
            tu.endRec();
            log.info(tu.output("TCP短连接接收数据 "));
        }
        return context.getLocalizedValue("originalData");
    }

    /**
     * Converts the context's original object to the request encoding, registers the context with
     * the dispatcher, and writes over a fresh client socket that is closed afterwards. Any reply
     * arrives separately on the listening socket, so null is returned.
     */
    public Object send(IBaseContext context) throws IOException {
        if (!isStarted()) {
            String msg = "协议没有启动，发送数据失败";
            AdaptorHelper.setError(context, "ESB-E-000043", msg);
            throw new IOException(msg);
        }

        Object obj = ContextDataHelper.drawOriginalObject(context);

        if (obj == null) {
            throw new IOException("The message to be send is null, "
                    + "send data failed!");
        }
        
        String encoding = config.getReqConfig().getEncoding();
        encoding = encoding != null && encoding.trim().length() > 0 ? encoding
                : "utf-8"; // 默认使用utf-8编码
        // For the TOBYTES action with transferEncoding=true, the outgoing bytes are read as UTF-8
        // and re-encoded in the request encoding. This mirrors the conversion in receive.
        if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOBYTES){
        	String isTransfer = config.getAdvancedParam("transferEncoding");
            isTransfer = isTransfer == null ? "false" : isTransfer;
            if(isTransfer.equalsIgnoreCase("true"))
            	try {
    				obj = new String((byte[])obj, "utf-8").getBytes(encoding);
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			}
        }
        else {
        	// For other actions, bytes are decoded into a UTF-8 String only when the request
        	// encoding is not utf-8, so msg below ends up holding them in that encoding.
        	if (obj instanceof byte[] && !encoding.equalsIgnoreCase("utf-8")) {
        		try {
					obj = new String((byte[])obj, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
        	}
        }
            

        TimeUtil tu = null;
        if (log.isInfoEnabled()) {
            tu = new TimeUtil();
            tu.startRec();
        }

        TCPBaseConfig cfg = config.getReqConfig();
        Socket socket = null;
        // A connect failure is reported as ESB-E-000043 naming host and port. At that point
        // nothing has been put in the dispatcher yet.
        try {
            socket = TCPSourceHandler.createClientSocket(
                    cfg.getHost(),
                    cfg.getPort(),
                    cfg.getReadTimeout(),
                    cfg.getConnectTimeout());
        } catch (IOException e1) {
            String emsg = "Connect to remote server on ["
                    + cfg.getHost()
                    + ":"
                    + cfg.getPort() + "] failed!";

            AdaptorHelper.setError(context, "ESB-E-000043", emsg);
            throw new IOException(emsg);
        }

        // msg is the byte form used for key parsing: bytes as they are, Strings in the request
        // encoding, and any other object serialized by ObjectHelper.
        byte[] msg = null;
        if (obj instanceof byte[]) {
            msg = (byte[]) obj;
        } else if (obj instanceof String) {
            msg = ((String) obj).getBytes(encoding);
        } else {
            msg = ObjectHelper.objectToByteArray(obj);
        }

        // 将发送端的信息存入消息队列中并设置key值
        String putKey = CtxDispatcherFactory.getReqKeyParser().parseKey(msg, context);
        try {
            // An empty or null key is handled like a dispatcher failure: the error is set, the
            // already open socket is closed and IOException is thrown.
            if (putKey == null || putKey.equals("")) {
                throw new CtxDispatchException("Parse put-key failed!");
            }
            // 设置ctxTimeout，为清理消息队列提供时间信息
            if (context.getLocalizedValue("ctxTimeout") == null) {
                // 获取协议级别的TimeOut信息
                int readTimeout = config.getRespConfig().getReadTimeout();
                // Example: a response read timeout of 0 falls back to the container timeout, so
                // ctxTimeout is 0 only when both are 0.
                if (readTimeout == 0) {
                    // 获取容器级别的TimeOut信息
                    readTimeout = ContainerConfig.getInstance().getTimeout();
                }
                context.setLocalizedValue("ctxTimeout", readTimeout);
            }
            // The context is registered before the write, so it is already in the dispatcher by
            // the time a reply can come back.
            CtxDispatcherFactory.getDispatcher().put(putKey, context);
        } catch (CtxDispatchException e1) {
            String emsg = "Put context to mom-queue failed, caused by:\n"
                    + ExceptionHelper.fullPrintException(e1);

            AdaptorHelper.setError(context, "ESB-E-000043", emsg);
            socket.close();
            throw new IOException(emsg);
        }

        try {
            // The socket is closed in finally whether or not the write succeeds.
            handler.writeAndShutdown(socket, obj);
        } finally {
            if (socket != null && !socket.isClosed())
                socket.close();
        }

        if (log.isInfoEnabled()){
            tu.endRec();
            log.info("TCP短连接发送数据 ");
        }

        return null;
    }

    /**
     * Only IODirection 1 starts the reply listener. Direction 2 only logs, and any other value
     * starts nothing yet still marks the proxy started.
     */
    @Override
    public synchronized void start() throws ConnectException {
        if (isStarted()) {
            return;
        }
        if (log.isInfoEnabled()) {
            log.info("Start TCP client connector in aysnchronous mode....");
        }
        TCPBaseConfig req = config.getReqConfig();
        try {
            if (config.getIODirection() == 1) {
                startRunnable = new StartServerRunnable();
                new Thread(startRunnable, "Thread-AsynShortConsumerProxy").start();

                // 等待监听指定端口的线程启动
                synchronized (lock) {
                    // The wait lasts at most 5 seconds. Start decides by checking server rather
                    // than by the wakeup, so a notify that fires before the wait begins only
                    // delays start until the timeout.
                    try {
                        lock.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 设置好服务器端口后再接受TCP异步短连接的访问
                if (server == null) {
                	// Reached when the port could not be bound or the listener thread did not
                	// report back within the wait.
                	stop();
                    throw new ConnectException("ServerSocket is null, start failed");
                }
            } 
            if (config.getIODirection() == 2) {
                if (log.isInfoEnabled()) {
                    log.info("Start TCPServer in asynchronous mode successfully! "
                            + "Remote="
                            + "["
                            + req.getHost()
                            + ":"
                            + req.getPort()
                            + "]");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If stop itself throws, the same start failure is reported with the original cause.
            try {
                stop();
            } catch (Throwable e1) {
                throw new ConnectException("Start TCP asynchronous server connector failed!", e);
            }
            throw new ConnectException("Start TCP asynchronous server connector failed!", e);
        }
        isStarted = true;
    }

    @Override
    public synchronized void stop() throws ConnectException {
        if (!isStarted()) {
            return;
        }
        if (log.isInfoEnabled()) {
            log.info("Stop asynchronous server connector.");
        }

        if (startRunnable != null) {
            startRunnable.stop();
        }

        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        isStarted = false;
    }

    private class StartServerRunnable implements Runnable {
        /**
         * Written by stop on the caller's thread and read by the accept loop on the listener
         * thread.
         */
        private boolean started = true;

        void stop() {
            started = false;
        }

        /**
         * 启动TCPServer监听指定端口, 一旦其他端口向监听的端口发起访问请求, 
         * 便转入处理分支
         */
        public void run() {
            // The listening port comes from the response config, while send connects to the
            // request host and port.
            int port = config.getRespConfig().getPort();

            try {
                server = TCPSourceHandler.createServerSocket(port);
            } catch (IOException e) {
                e.printStackTrace();
                server = null;
            }

            if (log.isDebugEnabled()) {
                log.debug("Start TCP server on port " + port + (server != null ? "sucessfully!" : "failed!"));
            }

            // Notification happens whether or not creation succeeded, so a failed bind does not
            // leave start waiting for a signal.
            synchronized (lock) {
                lock.notify();
            }

            if (server != null) {
                int nthreads = config.getRespConfig().getNThreads();
                // enterFrame runs on this thread, before the next accept call.
                while (started) {
                    try {
                        Socket client = TCPSourceHandler.acceptSocket(server, config);
                        if (client != null) {
                            enterFrame(client);
                        } else {
                            log.error("Accept socket failed!");
                        }
                    } catch (Exception e) {
                        if (started) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 进入相应的适配器框架
     * 
     * @param socket  TCPServer端监听指定端口的客户端socket
     */
    private void enterFrame(Socket socket) {
        // Builds a fresh context for each accepted socket, marked as a reply and carrying this
        // proxy's connector, and hands it to the frame. The "socket" key set here is the one
        // receive reads.
        IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
        IBaseContext context = frame.createContext();
        context.setLocalizedValue("socket", socket);
        context.setLocalizedValue("connector", connector);
        context.setLocalizedValue("isReply", true);
        frame.incomming(context, null, 1);
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }
}
