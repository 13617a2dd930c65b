/*
 * Sends data taken from an ESB context to a REST endpoint through a pooled Apache HttpClient and
 * turns the reply bytes into what the response configuration asks for. setConfig must run before
 * start, because start reads the timeouts and URI from the config to build the client, the
 * connection manager and an inner idle-sweeping thread. stop shuts the manager down and flags that
 * thread to end. send works only between start and stop: it re-encodes the request payload, builds
 * a RESTPara, delegates the exchange to RESTDataHandler.writeAndRead and converts the result.
 * receive always returns null.
 */
package com.dc.esb.container.protocol.rest.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.rest.RESTConstants;
import com.dc.esb.container.protocol.rest.RESTDataHandler;
import com.dc.esb.container.protocol.rest.RESTPara;
import com.dc.esb.container.protocol.rest.RESTProtocolConfig;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class RESTClientConnector implements IClientConnector {

    private static final MyLog log = MyLogHelper.getFactory().getLog(RESTClientConnector.class);

    /**
     * Set only through setConfig and read by start and send, so it must be set before start is
     * called.
     */
    private RESTProtocolConfig config;
    /**
     * Created anew on each start; the idle monitor also uses this object as the lock it holds
     * while sweeping the pool.
     */
    private HttpClient httpClient;
    /**
     * Stays 0 in the shown code and is only reported by getProtocolMode.
     */
    private int mode = 0;
    /**
     * Copied from the common config in start and used only in debug messages.
     */
    private String uri = "";
    private IdleMonitorThread monitorThread = null;
    /**
     * Guards start and stop against repeated calls, and makes send refuse to run while false.
     */
    private boolean isStarted = false;

    public RESTClientConnector() {
    }

    @Override
    public synchronized void start() {
        if (isStarted()) {
            return;
        }
        HttpParams hp = new BasicHttpParams();
        // Read timeout comes from the response config and connect timeout from the request config,
        // both as HttpClient millisecond values.
        hp.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, config
                .getRespConfig().getReadTimeout());
        hp.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, config
                .getReqConfig().getConnectTimeout());
        // With 1000 total and 100 per route, ten different hosts can each use their full per-route
        // share before the total cap is reached.
        ConnManagerParams.setMaxTotalConnections(hp, 1000);
        ConnPerRouteBean cb = new ConnPerRouteBean(100);
        ConnManagerParams.setMaxConnectionsPerRoute(hp, cb);

        // Only the plain http scheme is registered, with 80 as the port used when a URI gives
        // none.
        SchemeRegistry sr = new SchemeRegistry();
        sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                80));
        // The thread-safe manager lets concurrent send calls share this single client.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(hp, sr);
        this.httpClient = new DefaultHttpClient(cm, hp);

        this.uri = config.getCommonConfig().getURI();

        // 开启一个空闲队列监控线程,防止无过期时间的连接无法回收
        monitorThread = new IdleMonitorThread(cm);
        // Each start builds a new manager and a new monitor thread, so a stop followed by a start
        // does not reuse the old pool.
        monitorThread.start();
        if (log.isDebugEnabled()) {
            log.debug("Start HTTP client connector, uri=" + this.uri);
        }
        // The flag is set last, after the client and the monitor exist.
        isStarted = true;
    }

    @Override
    public synchronized void stop() {
        if (!isStarted()) {
            return;
        }
        // The cast holds because start always builds a ThreadSafeClientConnManager; shutdown
        // closes the pooled connections.
        if (httpClient != null) {
            ((ThreadSafeClientConnManager) httpClient.getConnectionManager())
                    .shutdown();
        }
        if (monitorThread != null) {
            // abort only sets a flag, so the thread exits once its current wait of up to 10
            // seconds ends.
            monitorThread.abort();
        }

        if (log.isDebugEnabled()) {
            log.debug("Stop HTTP cleint connector, uri=" + uri);
        }
        isStarted = false;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public RESTProtocolConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(ProtocolConfig config) {
        // A config that is not a RESTProtocolConfig fails here with ClassCastException.
        this.config = (RESTProtocolConfig) config;
    }

    @Override
    public int getProtocolMode() {
        return mode;
    }

    @Override
    public Object receive(IBaseContext context) throws IOException {
        return null;
    }

    @Override
    public Object send(IBaseContext context) throws IOException {
        // Records an error code on the context and throws, so no request is attempted before
        // start.
        if (!isStarted()) {
            String msg = "协议没有启动，发送数据失败";
            AdaptorHelper.setError(context, "ESB-E-000043", msg);
            throw new IOException(msg);
        }

        Object originalData = ContextDataHelper.drawOriginalObject(context);

        // 根据业务协议配置文件中http节点中的configs节点中的对应属性转换编码，如字符串的编码
        String encoding = config.getReqConfig().getEncoding();
        // For the to-bytes action, the transferEncoding advanced parameter decides re-encoding.
        // With "true", the payload is treated as UTF-8 and re-encoded, so "é" (bytes C3 A9)
        // becomes the single byte E9 under ISO-8859-1.
        if (config.getReqConfig().getAction() == RESTConstants.DEFAULT_ACTION_TOBYTES) {

            String isTransfer = config.getAdvancedParam(
                    "transferEncoding");
            // A missing parameter counts as "false", leaving the bytes unchanged.
            isTransfer = (isTransfer == null) ? "false" : isTransfer;

            if (isTransfer.equalsIgnoreCase("true")) {
                // 把原始的byte[]转换成对应编码的byte[]
                originalData = new String((byte[]) originalData, "utf-8")
                        .getBytes(encoding);
            }
        } else {// 目前规范为除了字符串、字节数组外，都按对象处理，这里转换字节数组的编码
            // For other actions the payload must be a byte[]. With a non-UTF-8 encoding it is
            // passed on as a String decoded from UTF-8; with utf-8 the bytes go through as they
            // are.
            if (!encoding.equalsIgnoreCase("utf-8")) {
                originalData = new String((byte[]) originalData, "utf-8");
            }
        }

        RESTPara restParameter = null;
        // In byStream mode the path and method come from each message's context; otherwise every
        // call uses an empty path and the configured method.
        if ("byStream".equals(config.getReqConfig().getTransMode())) {
            String path = context.getDelocalizedValue("RestUri");
            String operationType = context
                    .getDelocalizedValue("RestOperationType");
            restParameter = new RESTPara(path, operationType, originalData);

        } else {
            String path = "";
            String operationType = config.getReqConfig().getMethod();
            restParameter = new RESTPara(path, operationType, originalData);
        }

        Object result = null;
        // Only a socket timeout gets an error code set on the context before being rethrown; other
        // IOExceptions propagate without one.
        try {
            result = RESTDataHandler.writeAndRead(httpClient, restParameter,
                    config);
        } catch (SocketTimeoutException se) {
            AdaptorHelper.setError(context, "ESB-E-000052",
                    "HTTP response times out!");
            throw se;
        }

        // 根据业务协议配置文件中http节点中的configs节点中的对应属性转换结果,
        if (ObjectHelper.isSerializableByte((byte[]) result)) {
            // 默认action为原始数据,为2是字符串
            if (config.getRespConfig().getAction() == RESTConstants.DEFAULT_ACTION_TOSERIALIZE) {
                result = ObjectHelper.byteArrayToObject((byte[]) result);
            }
        } else {// 目前规范为除了字符串、字节数字外，都按对象处理。这里转换字节数字的编码
            // To-string decodes with the response encoding.
            if (config.getRespConfig().getAction() == RESTConstants.DEFAULT_ACTION_TOSTRING) {
                result = new String((byte[]) result, config.getRespConfig()
                        .getEncoding());
            } else {

                // Otherwise transferEncoding "true" decodes with the request encoding and
                // re-encodes to UTF-8, mirroring the request step.
                String transfer = config.getAdvancedParam(
                        "transferEncoding");
                transfer = (transfer == null) ? "false" : transfer;

                if (transfer.equalsIgnoreCase("true")) {
                    result = new String((byte[]) result, encoding)
                            .getBytes("utf-8");
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("HTTPClient has received response message:\n"
                    + LogHelper.format2String(result));
        }
        return result;
    }

    /**
     * Sweeps the connection manager every clearInterval milliseconds, closing expired connections
     * and any idle longer than idleTime seconds, until abort is called.
     */
    private class IdleMonitorThread extends Thread {

        private ClientConnectionManager ccm = null;
        private boolean stopped = false;
        /**
         * These initial values are overwritten by the constructors; the one-argument form passes
         * 10000 ms and 5 s.
         */
        private int clearInterval = 10 * 1000;
        private int idleTime = 5; // 空闲时间5秒

        IdleMonitorThread(ClientConnectionManager ccm) {
            this(ccm, 10000, 5);
        }

        IdleMonitorThread(ClientConnectionManager ccm, int clearInterval,
                int idleTime) {
            this.ccm = ccm;
            this.clearInterval = clearInterval;
            this.idleTime = idleTime;
        }

        @Override
        public void run() {
            while (!stopped) {
                // Holds the outer httpClient's monitor for the whole sweep.
                synchronized (httpClient) {
                    ccm.closeExpiredConnections();
                    ccm.closeIdleConnections(idleTime, TimeUnit.SECONDS);
                }
                try {
                    synchronized (this) {
                        // Used as a timed sleep; nothing in the shown code notifies this object,
                        // so each wait runs for the full interval.
                        wait(clearInterval);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the thread with an unchecked exception rather than a quiet
                    // exit.
                    throw new RuntimeException(
                            "HTTP idle monitor thread is interrupted unexpectly",
                            e);
                }
            }
        }

        void abort() {
            this.stopped = true;
        }
    }

}
