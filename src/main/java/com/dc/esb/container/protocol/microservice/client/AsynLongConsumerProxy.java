/*
 * Runs a long-lived TCP client for the microservice protocol over asynchronous channels, in one of
 * two roles set by the config's IO direction. With direction 1 it opens a listening server whose
 * accepted connections pass inbound frames to MsgDealListener, then starts the paired "_req"
 * connector if it is idle. With direction 2 it opens outbound connections to each configured peer,
 * sends each peer the local reply address in a management message, and pools the connections. send
 * picks a pooled connection, either through a configured load-balance class or straight from the
 * pool, and writes a length-prefixed frame. Failed connections are replaced through Reconnect
 * tasks on the shared executor or through ExceptionListener, and both put the replacements back
 * into the same pool.
 */
package com.dc.esb.container.protocol.microservice.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextEncoderFactory;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.microservice.IMicroserviceConsumerProxy;
import com.dc.esb.container.protocol.microservice.MicroServiceBaseConfig;
import com.dc.esb.container.protocol.microservice.MicroServiceProtocolConfig;
import com.dc.esb.container.protocol.microservice.ReConnect;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.rest.util.IpAddressUtils;
import com.dc.messageserver.util.IntByteConvertor;
import com.renribex.impls.esb.ESBConfig;
import com.dalnovex.saturn.runtime.impl.cluster.SystemStateManager;
import com.dalnovex.saturn.runtime.impl.protocol.ConnectFactory;
import com.dalnovex.saturn.runtime.impl.protocol.ConnectPool;
import com.dalnovex.saturn.runtime.interfaces.cluster.ILoadBalancePolicy;
import com.dalnovex.saturn.runtime.interfaces.cluster.ISystemState;
import com.dalnovex.saturn.runtime.interfaces.protocol.CallbackHandler;
import com.dalnovex.saturn.runtime.interfaces.protocol.IAcceptListener;
import com.dalnovex.saturn.runtime.interfaces.protocol.IConnect;
import com.dalnovex.saturn.runtime.interfaces.protocol.IServerConnect;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.AsynchronousChannelGroup;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsynLongConsumerProxy implements IMicroserviceConsumerProxy {

    private static MyLog log = MyLogHelper.getFactory().getLog(AsynLongConsumerProxy.class);

    /**
     * Set only by direction 1 in start; stop uses its presence to choose between stopping the
     * server and closing the client pool.
     */
    private IServerConnect server;

    /**
     * Holds the outbound direction-2 connections; send, its callback, Reconnect, ExceptionListener
     * and deteleConnect all add to it, take from it or remove from it.
     */
    private ConnectPool connectPool;

    private MicroServiceProtocolConfig config;

    /**
     * Guards start against running twice and send against use before start; in direction 2 it
     * stays false while the paired response connector is not running.
     */
    private boolean isStarted = false;

    /**
     * Every server and client connection in this class is created on this group, so all of their
     * I/O runs on the executor below.
     */
    private AsynchronousChannelGroup group = null;

    /**
     * Runs both the channel group's I/O and the Reconnect tasks, so reconnect attempts share the
     * same fixed number of threads with I/O.
     */
    private ExecutorService executor;

    public AsynLongConsumerProxy(MicroServiceClientConnector connector) throws ConnectException {
        this.config = (MicroServiceProtocolConfig) connector.getConfig();
        connectPool = new ConnectPool();
        // The advanced property "threadpoolsize" defaults to 2; a non-numeric value throws
        // NumberFormatException out of the constructor.
        int threadPoolSize = Integer.valueOf(config.getAdvanced().getProperty("threadpoolsize","2"));
        executor = Executors.newFixedThreadPool(threadPoolSize);
        try {
            // The IOException is wrapped so that callers only see ConnectException, and
            // construction fails before any connection exists.
            group = AsynchronousChannelGroup.withThreadPool(executor);
        } catch (IOException e) {
            log.error("初始化协议异步通道组发生异常", e);
            throw new ConnectException("初始化协议异步通道组发生异常", e);
        }
    }

    public void start() throws ConnectException {
        // Only IO directions 1 and 2 do any work below; any other value leaves isStarted false.
        if (isStarted()) {
            return;
        }
        if (log.isInfoEnabled()) {
            log.info("Start TCP Aio client connector in aysnchronous mode....");
        }
        if (config.getIODirection() == 1) {
            MicroServiceBaseConfig respConfig = config.getRespConfig();
            try {
                URI uri = new URI("tcp://" + respConfig.getHost() + ":" + respConfig.getPort());
                server = ConnectFactory.createServer(uri, new IAcceptListener() {
                    public void onAccept(IConnect connect) {
                        if (log.isDebugEnabled()) {
                            log.debug("收到链接请求");
                        }
                        // Each accepted connection gets its own MsgDealListener, which decodes the
                        // frames the peer sends back.
                        connect.setMsgDealListener(new MsgDealListener());
                    }
                }, group);
                // Marked started before the paired request connector is started, because that
                // connector's direction-2 start returns early unless this response connector
                // reports started.
                isStarted = true;
                String resId = config.getID();
                // Swaps the text after the last underscore, so "order_res" becomes "order_req"; an
                // id with no underscore makes lastIndexOf return -1 and substring throw.
                String reqId = resId.substring(0, resId.lastIndexOf('_')) + "_req";
                //对应的req连接存在但未启动时启动它
                IConnector connect = ProtocolManagerContainer.getInstance().getRuntimeConnector(reqId);
                if (connect != null && !connect.isStarted()){
                    connect.start();
                }
            } catch (URISyntaxException e) {
                throw new ConnectException("使用host和port初始化URI失败", e);
            } catch (IOException e) {
                throw new ConnectException("MicroService server start failed", e);
            }
        }
        //启动连接
        if (config.getIODirection() == 2) {
            String reqId = config.getID();
            String resId = reqId.substring(0, reqId.lastIndexOf('_')) + "_res";
            //连接对应的rsp未启动
            IConnector connect = ProtocolManagerContainer.getInstance().getRuntimeConnector(resId);
            if (connect == null || !connect.isStarted()){
                return;
            }
            MicroServiceProtocolConfig resConfig = (MicroServiceProtocolConfig) connect.getConfig();
            String localip;
            try {
                // Uses the machine's real address instead of the configured host, because peers
                // must be able to reach this address to reply.
                localip = IpAddressUtils.getIp();
            } catch (Exception e) {
                throw new ConnectException("获取本机真实ip地址发生异常，协议启动失败", e);
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("tcp://").append(localip).append(":").append(resConfig.getRespConfig().getPort());
            String responseUri = stringBuilder.toString();
            URI uri = null;
            List<MicroServiceBaseConfig> reqConfigList = config.getReqConfig();
            // Opens getConnectCount connections per peer; a peer whose host and port do not form a
            // valid URI is logged and skipped, with no retry scheduled.
            for (MicroServiceBaseConfig reqConfig : reqConfigList) {
                int count = reqConfig.getConnectCount();
                try {
                    uri = new URI("tcp://" + reqConfig.getHost() + ":" + reqConfig.getPort());
                } catch (URISyntaxException e) {
                    log.error("使用host和port初始化URI失败，URI为tcp://" + reqConfig.getHost() + ":" + reqConfig.getPort() + "的链接启动失败，无法重连", e);
                    continue;
                }

                for(int i = 0;i < count;i++) {
                    try {
                        IConnect client = ConnectFactory.createClient(uri, null, group);
                        // The group id is the peer URI string, which deteleConnect later uses to
                        // remove every connection to that peer at once.
                        client.setGroupID(uri.toString());
                        client.setExceptionListener(new ExceptionListener(uri, responseUri, client, connectPool, group));
                        String loopid = ESBConfig.getConfig().getProperty("cluster.identify");
                        String manageMsg = "M,"+loopid+","+responseUri;
                        client.send(manageMsg.getBytes("utf-8"),null);

                        connectPool.addConnect(client);
                    } catch (IOException e) {
                        log.error("创建 MicroService 发送端失败，地址为" + reqConfig.getHost() + "的链接启动失败，发起重连", e);
                        // A failed connection is retried on the executor instead of failing start,
                        // so one unreachable peer does not block the others.
                        executor.execute(new Reconnect(responseUri, uri));
                    }
                }
            }
            // Marked started even when some or all connections failed; the missing ones are left
            // to the Reconnect tasks.
            isStarted = true;
        }
    }

    public void stop() throws ConnectException {
        // When start never completed, only the channel group is shut down.
        if (!isStarted()) {
            group.shutdown();
            return;
        }
        if (server != null) {
            try {
                server.stop();
            } catch (IOException e) {
                throw new ConnectException("停止服务异常", e);
            }
        } else {
            connectPool.close();
            //停止重连线程
            ReConnect.getInstence().stop("all");
        }
        // AsynchronousChannelGroup.shutdown refuses new channels and lets the group terminate once
        // its open channels are closed.
        group.shutdown();
        isStarted = false;
    }

    /**
     * Always returns null; inbound data arrives through MsgDealListener instead of being pulled
     * here.
     */
    public Object receive(IBaseContext context) throws IOException {
        return null;
    }

    /**
     * Returns null in every path; the write is asynchronous and its outcome is handled only in the
     * callback below.
     */
    public Object send(IBaseContext context) throws IOException {
        if (!isStarted()) {
            String msg = "协议没有启动，发送数据失败";
            AdaptorHelper.setError(context, "ESB-E-000043", msg);
            throw new IOException(msg);
        }
        //负载均衡策略
        String loadBalanceClass = config.getAdvancedParam("LoadBalanceClass");
        ILoadBalancePolicy loadBalancePolicy = null;
        if (loadBalanceClass != null && !loadBalanceClass.equals("")) {
            try {
                loadBalancePolicy = (ILoadBalancePolicy)Class.forName(loadBalanceClass).newInstance();
            } catch (InstantiationException ie) {
                 ie.printStackTrace();
            } catch (IllegalAccessException iae) {
                 iae.printStackTrace();
            } catch (ClassNotFoundException cnfe) {
                 cnfe.printStackTrace();
            }
        }
        IConnect connect;
        if (loadBalancePolicy != null) {
            ISystemState state = SystemStateManager.getManager().getState();
            connect = loadBalancePolicy.loadBalance(connectPool, state);
        } else {
            connect = connectPool.getConnect();
        }
        // When no connection is available, the error is only logged and the caller gets null with
        // no error set on the context.
        if (connect != null) {
            //依赖自治的服务标识
            String serviceName = context.getDelocalizedValue("immuneServiceid");
            byte[] nameBytes;
            if (serviceName != null && !serviceName.equals("")) {
                nameBytes = serviceName.getBytes("utf-8");
            } else {
                nameBytes = new byte[0];
            }
            //编码上下文信息为字符串
            String ctx = ContextEncoderFactory.getContextEncoder().encodeContext((ITransferableContext)context, config.getAdvancedParam("contextTransfer"));
            if(log.isDebugEnabled()) {
                log.debug("编码后上下文为"+ctx);
            }
            byte[] ctxBytes;
            if (ctx != null && !ctx.equals("")) {
                ctxBytes = ctx.getBytes("utf-8");
            } else{
                ctxBytes = new byte[0];
            }
            Object obj = ContextDataHelper.drawOriginalObject(context);
            byte[] msg;
            if (obj == null) {
                throw new IOException("The message to be send is null, send data failed!");
            }
            // String bodies are encoded as UTF-8; any other non-null object is cast to byte[], so
            // other types throw ClassCastException.
            if (obj instanceof String) {
                msg = ((String)obj).getBytes("utf-8");
            } else {
                msg =  (byte[])obj;
            }
            //报文格式：服务名长度(4) + 服务名 + 上下文长度(4) + 上下文 + 消息体
            byte[] bytes = new byte[4+nameBytes.length+4+ctxBytes.length+msg.length];
            byte[] namelength = IntByteConvertor.int2Byte(nameBytes.length);
            byte[] ctxlength = IntByteConvertor.int2Byte(ctxBytes.length);
            // Exactly 4 bytes are copied from each converted length, so int2Byte must return at
            // least 4 bytes or arraycopy throws.
            System.arraycopy(namelength,0,bytes,0,4);
            System.arraycopy(nameBytes,0,bytes,4,nameBytes.length);
            System.arraycopy(ctxlength,0,bytes,4+nameBytes.length,4);
            System.arraycopy(ctxBytes,0,bytes,4+4+nameBytes.length,ctxBytes.length);
            System.arraycopy(msg,0,bytes,4+4+nameBytes.length+ctxBytes.length,msg.length);
            // On success the connection goes back to the pool through releaseConnect; on failure
            // it is removed and stopped, and no reconnect is scheduled from here.
            connect.send(bytes, new CallbackHandler() {
                @Override
                public void Callback(boolean isSuccess, Throwable exc, IConnect connect) {
                    if (isSuccess) {
                        connectPool.releaseConnect(connect);
                    } else {
                        log.error("socket异常，关闭这个socket", exc);
                        connectPool.removeConnect(connect);
                        connect.stop();
                    }
                }
            });
        } else {
            log.error("没有可用的发送链接");
        }
        return null;
    }

    /**
     * Only acts in direction 2; other directions report true without doing anything, and false is
     * returned when the paired response connector is not running.
     */
    public boolean addConnect(String ip,int port,int count) throws ConnectException {
        if (config.getIODirection() != 2) {
            return true;
        }
        URI uri = null;
        try {
            // Unlike start, a bad host or port is thrown to the caller instead of being skipped.
            uri = new URI("tcp://" + ip +":"+ port);
        } catch (URISyntaxException e) {
            log.error("使用host和port初始化URI失败，URI为tcp://" + ip +":"+ port + "的链接启动失败，无法重连", e);
            throw new ConnectException("使用host和port初始化URI失败", e);
        }
        String reqId = config.getID();
        String resId = reqId.substring(0, reqId.lastIndexOf('_')) + "_res";
        IConnector connect = ProtocolManagerContainer.getInstance().getRuntimeConnector(resId);
        if (connect == null || !connect.isStarted()){
            return false;
        }
        MicroServiceProtocolConfig resConfig = (MicroServiceProtocolConfig) connect.getConfig();
        String localip;
        try {
            localip = IpAddressUtils.getIp();
        } catch (Exception e) {
            throw new ConnectException("获取本机真实ip地址发生异常，协议启动失败", e);
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("tcp://").append(localip).append(":").append(resConfig.getRespConfig().getPort());
        // Built the same way as in start, so added connections tell peers the same reply address.
        String responseUri = stringBuilder.toString();

        for(int i = 0;i < count;i++) {
            // Each connection is opened by its own Reconnect task, so true means the connections
            // are scheduled, not that they are connected.
            executor.execute(new Reconnect(responseUri, uri));
        }
        return true;
    }

    public boolean deteleConnect(String ip,int port) throws ConnectException {
        if (config.getIODirection() != 2) {
            return true;
        }
        URI uri = null;
        try {
            uri = new URI("tcp://" + ip + ":" + port);
        } catch (URISyntaxException e) {
            log.error("使用host和port初始化URI失败，URI为tcp://" + ip + ":" + port + "的链接启动失败，无法重连", e);
            throw new ConnectException("使用host和port初始化URI失败", e);
        }
        connectPool.removeAndStopConnectGroup(uri.toString());
        //停止重连线程
        ReConnect.getInstence().stop(uri.toString());
        return true;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Opens one replacement or added connection on the executor and sets it up the same way start
     * does: group id, exception listener, management message, then entry into the pool.
     */
    class Reconnect implements Runnable{
        private String responseUri;

        private URI uri;

        public Reconnect(String responseUri,URI uri){
            this.responseUri = responseUri;
            this.uri = uri;
        }

        @Override
        public void run() {

            // A null result means the reconnect was given up, so nothing is added to the pool.
            IConnect reConnnect = ReConnect.getInstence().startreconnect(uri, null, group);
            if (reConnnect != null) {
                reConnnect.setGroupID(uri.toString());
                reConnnect.setExceptionListener(new ExceptionListener(uri, responseUri, reConnnect, connectPool, group));
                String loopid = ESBConfig.getConfig().getProperty("cluster.identify");
                String manageMsg = "M,"+loopid+","+responseUri;
                try {
                    // "utf-8" is a charset every Java platform must support; if the catch were
                    // ever reached, the connection would not be added to the pool.
                    reConnnect.send(manageMsg.getBytes("utf-8"),null);
                    connectPool.addConnect(reConnnect);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                log.error("微服务协议重连被终止，可能由于协议已经停止或不需要重连");
            }
        }
    }

}
