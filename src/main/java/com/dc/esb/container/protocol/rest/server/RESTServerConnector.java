/*
 * Exposes a REST endpoint by mapping a servlet at a wildcard path on either the Jetty HttpServer
 * or the WebAppServletHost, and moves payloads between that servlet and the context. setConfig
 * must run before start, and receive and send throw IOException until start has run. receive reads
 * the buffered request that the servlet stored under "httpRequest" and converts its bytes
 * according to the configured action and encoding. It also records the lowercased HTTP method and
 * the path below the configured URI. send takes the reply from the context, hands it to the
 * ResponseCarrier stored under "httpLock", and wakes the servlet thread waiting on it.
 */
package com.dc.esb.container.protocol.rest.server;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ResponseCarrier;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;
import com.dc.esb.container.protocol.rest.RESTConstants;
import com.dc.esb.container.protocol.rest.RESTDataHandler;
import com.dc.esb.container.protocol.rest.RESTProtocolConfig;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.container.util.common.TimeUtil;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;

public class RESTServerConnector implements IServerConnector {

    /**
     * Cast from the ProtocolConfig given to setConfig, so any other config type fails there with
     * ClassCastException.
     */
    private RESTProtocolConfig config;

    private int mode = 0;
    private String uri = "";
    private boolean isStarted = false;

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            RESTServerConnector.class);

    @Override
    public synchronized void start() throws ConnectException {
        // start and stop are synchronized and return early when already in the target state, so
        // repeated calls do not map or destroy a servlet twice.
        if (isStarted()) {
            return;
        }

        this.uri = this.config.getCommonConfig().getURI();
        if (!this.uri.endsWith("/")) {
            this.uri += "/";
        }
        if (!this.uri.endsWith("*")) {
            this.uri += "*";
        }
        // The comparison is exact and case-sensitive: only "jetty" selects HttpServer, and any
        // other value, including null, selects WebAppServletHost.
        if ("jetty".equals(config.getReqConfig().getServerType())) {
            HttpServer.getInstance().addServletMapping(this.uri,
                    new RESTServiceListenerServlet(this));
        } else {
            WebAppServletHost.getInstance().addServletMapping(this.uri,
                    new RESTServiceListenerServlet(this));
        }
        isStarted = true;
    }

    @Override
    public synchronized void stop() throws ConnectException {
        if (!isStarted()) {
            return;
        }

        Servlet servlet = null;
        if ("jetty".equals(config.getReqConfig().getServerType())) {
            servlet = HttpServer.getInstance()
                    .removeServletMapping(this.uri);
        } else {
            servlet = WebAppServletHost.getInstance()
                    .removeServletMapping(this.uri);
        }
        // destroy runs only when the host actually returned a servlet for this key.
        if (servlet != null) {
            servlet.destroy();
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
        this.config = (RESTProtocolConfig) config;
        // The mode is copied once here, so getProtocolMode reflects the config given at the last
        // setConfig call.
        mode = this.config.getMode();
    }

    @Override
    public int getProtocolMode() {
        return mode;
    }

    @Override
    public Object receive(IBaseContext context) throws IOException {
        if (!isStarted()) {
            String msg = "协议没有启动，读取数据失败";
            AdaptorHelper.setError(context, "ESB-E-000042", msg);
            throw new IOException(msg);
        }

        TimeUtil tu = null;
        if (log.isInfoEnabled()) {
            tu = new TimeUtil();
            tu.startRec();
        }

        // The servlet is expected to have put a BufferServletRequest under "httpRequest"; any
        // other type fails this cast.
        BufferServletRequest request = (BufferServletRequest) context
                .getLocalizedValue("httpRequest");
        Object obj = RESTDataHandler.readRequest(request, config);

        // 处理原始数据转换获取动态编码
        String encoding = config.getReqConfig().getEncoding();
        // Serialized bytes are deserialized only under the serialize action, and otherwise pass
        // through as raw bytes. Plain bytes become a String in the request encoding under the
        // to-string action. Otherwise they are re-encoded to UTF-8 only when transferEncoding is
        // "true", ignoring case; for example, GBK bytes are decoded as GBK and emitted as UTF-8.
        // Non-byte objects pass through unchanged.
        if (obj instanceof byte[] && ObjectHelper.isSerializableByte((byte[]) obj)) {
            // 默认action为原始数据,为2是字符串
            if (config.getReqConfig().getAction() == RESTConstants.DEFAULT_ACTION_TOSERIALIZE) {
                obj = ObjectHelper.byteArrayToObject((byte[]) obj);
            }
        } else if (obj instanceof byte[]) {// 目前规范为除了字符串、字节数字外，都按对象处理。这里转换字节数字的编码
            if (config.getReqConfig().getAction() == RESTConstants.DEFAULT_ACTION_TOSTRING) {
                obj = new String((byte[]) obj, encoding);
            } else {

                String transfer = config.getAdvancedParam(
                        "transferEncoding");
                transfer = (transfer == null) ? "false" : transfer;

                if (transfer.equalsIgnoreCase("true")) {
                    obj = new String((byte[]) obj, encoding)
                            .getBytes("utf-8");
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("HTTPServer has received request message:\n"
                    + LogHelper.format2String(obj));
        }

        // tu is non-null here because it was created under the same info-level check.
        if (log.isInfoEnabled()) {
            tu.endRec();
            log.info(tu.output("HTTP接收数据 "));
        }

        // 获取javax.servlet.http.HttpServletRequest的一些数据。
        HttpServletRequest servletRequest = request.getRequest();
        ((ITransferableContext) context).setDelocalizedValue(
                "RestOperationType", servletRequest.getMethod().toLowerCase(),
                PropertyType.CONSTANT);

        // 根据请求的url去掉公共的部分，得到删除本地化参数。比如http://xxx.xxx.xxx:xxx/URI1/URI2，得到/URI1/URI2。
        String uri = getUri(servletRequest.getRequestURL().toString(), this.config.getCommonConfig().getURI());
        ((ITransferableContext) context).setDelocalizedValue(
                "RestUri", uri, PropertyType.CONSTANT);

        return obj;
    }

    @Override
    public Object send(IBaseContext context) throws IOException {
        if (!isStarted()) {
            String msg = "协议没有启动，发送数据失败";
            AdaptorHelper.setError(context, "ESB-E-000043", msg);
            throw new IOException(msg);
        }

        TimeUtil tu = null;
        if (log.isInfoEnabled()) {
            tu = new TimeUtil();
            tu.startRec();
        }

        // A missing carrier, or one already marked all-set, means no reply is written and no
        // thread is woken.
        ResponseCarrier httpLock = (ResponseCarrier) context
                .getLocalizedValue("httpLock");
        if (httpLock != null && !httpLock.isAllSet()) {
            Object obj = ContextDataHelper.drawOriginalObject(context);

            // 默认编码为非动态编码，所以在这里处理原始编码
            String encoding = config.getRespConfig().getEncoding();
            // Under the to-bytes action with transferEncoding "true", obj must be a UTF-8 byte
            // array and is re-encoded into the response encoding, for example UTF-8 to GBK. Under
            // any other action, a byte array is decoded from UTF-8 to a String unless the response
            // encoding is UTF-8 in any case.
            if (config.getRespConfig().getAction() == RESTConstants.DEFAULT_ACTION_TOBYTES) {

                String isTransfer = config.getAdvancedParam(
                        "transferEncoding");
                isTransfer = (isTransfer == null) ? "false" : isTransfer;

                if (isTransfer.equalsIgnoreCase("true")) {
                    // 把原始的byte[]转换成对应编码的byte[]
                    obj = new String((byte[]) obj, "utf-8")
                            .getBytes(encoding);
                }
            } else {// 目前规范为除了字符串、字节数组外，都按对象处理，这里转换字节数组的编码
                if (obj instanceof byte[] && !encoding.equalsIgnoreCase("utf-8")) {
                    obj = new String((byte[]) obj, "utf-8");
                }

            }

            // A null reply leaves the carrier unset, so the waiting servlet thread is not
            // notified.
            if (obj != null) {
                httpLock.setData(obj);
                // Data and flag are set before notify so the woken thread sees them; notify is
                // called inside the carrier's monitor as Object.notify requires.
                httpLock.setAllSet(true);
                synchronized (httpLock) {
                    httpLock.notify(); // 唤醒HTTP后台等待线程
                }
            }
        }

        if (log.isInfoEnabled()) {
            tu.endRec();
            log.info(tu.output("HTTP发送数据 "));
        }
        // The reply travels through the carrier, so the return value is always null.
        return null;
    }
    
    /**
     * 通过http请求中获取业务以及预处理的url，去掉esb的url，获取删除本地化参数。
     */
    private String getUri(String allUrl, String preFixUrl) {
    	
    	// A request URL that does not start with the prefix is logged and the exception is only
    	// printed, so the prefix length is still cut off below.
    	if (!allUrl.startsWith(preFixUrl)) {
    		try {
    			if (log.isErrorEnabled()) {
        			log.error("input url is:" + allUrl);
        			log.error("protocol's url is:" + preFixUrl);
        		}
				throw new IOException("url error, please check the url.");
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	int length = preFixUrl.length();
    	String result = allUrl.substring(length);
    	
    	return result;
    }
}
