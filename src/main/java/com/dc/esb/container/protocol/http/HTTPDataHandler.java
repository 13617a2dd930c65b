/*
 * Static entry points that connect HTTPProtocolConfig to the request and response readers and
 * writers. On the server side, readRequest reads with the request config and writeResponse writes
 * with the response config. On the client side, writeRequest sends the first object, readResponse
 * parses the reply, and writeAndRead chains the two while recording the response headers in the
 * context. Exceptions caught in these paths are logged and rethrown as IOException carrying only
 * the message.
 */
package com.dc.esb.container.protocol.http;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.reader.ResponseReader;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;
import com.dc.esb.container.protocol.http.writer.ResponseWriter;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class HTTPDataHandler {
    private static final MyLog log = MyLogHelper.getFactory().getLog(HTTPDataHandler.class);

    /**
     * Same as the four-argument form with no context properties.
     */
    public static void writeResponse(HttpServletResponse response, Object obj, HTTPProtocolConfig config) throws IOException {
        writeResponse(response, obj, config, null);
    }

    public static void writeResponse(HttpServletResponse response, Object obj, HTTPProtocolConfig config, Properties context) throws IOException {

        ResponseWriter writer = new ResponseWriter(response);
        try {
            writer.write(obj, config.getRespConfig(), context);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The cause is logged with its stack trace, but the new IOException keeps only the
            // message text.
            throw new IOException(e.getMessage());
        }
    }

    public static Object readRequest(BufferServletRequest request, HTTPProtocolConfig config) throws IOException {
        HTTPBaseConfig bc = config.getReqConfig();
        return RequestReaderSimpleFactory.getInstance().createReader(request).read(bc);
    }

    public static HttpResponse writeRequest(HttpClient httpClient, Object[] objs, HTTPProtocolConfig config) throws IOException {
        return writeRequest(httpClient, objs, config, null);
    }

    public static HttpResponse writeRequest(HttpClient httpClient, Object[] objs, HTTPProtocolConfig config,
                                            IBaseContext ctx) throws IOException {

        HttpResponse response = null;

        // A null or empty request URI is filled from the common config. Because setURI applies
        // host mapping, this changes the shared request config, so later calls reuse the copied
        // URI.
        if (config.getReqConfig().getURI() == null || "".equals(config.getReqConfig().getURI())) {
            config.getReqConfig().setURI(config.getCommonConfig().getURI());
        }
        try {
            // 上下文中指定的HTTP方法优先于配置
            String method = ctx != null ? ctx.getDelocalizedValue("HTTP_METHOD") : null;
            method = method != null && method.trim().length() > 0 ? method : config.getReqConfig().getMethod();
            // Only objs[0] is sent and any other elements are ignored. An empty array throws
            // inside this try, so the caller sees an IOException.
            response = RequestWriterSimpleFactory.getInstance().createWriter(method, httpClient, config).write(objs[0], config.getReqConfig(), ctx);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
        return response;
    }

    public static Object readResponse(HttpResponse response, HTTPProtocolConfig config) throws IOException {

        ResponseReader reader = new ResponseReader(response);
        Object result = null;
        try {
            result = reader.read(config.getRespConfig());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
        return result;
    }

    /**
     * Unlike the two-argument form, this passes the context and the full config to the reader.
     */
    public static Object readResponse(HttpResponse response, HTTPProtocolConfig config, IBaseContext ctx) throws IOException {
        ResponseReader reader = new ResponseReader(response, ctx, config);
        Object result = null;
        try {
            result = reader.read(config.getRespConfig());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
        return result;
    }

    public static Object writeAndRead(HttpClient httpClient, Object[] objs, HTTPProtocolConfig config) throws IOException {
        return writeAndRead(httpClient, objs, config, null);
    }

    public static Object writeAndRead(HttpClient httpClient, Object[] objs, HTTPProtocolConfig config, IBaseContext ctx) throws IOException {

        // Headers are copied before the body is read.
        HttpResponse response = writeRequest(httpClient, objs, config, ctx);
        String respHeader = HTTPTransfer.copyResponseHeader(response);
        if (log.isDebugEnabled()) {
            log.debug("接出http响应头：" + respHeader);
        }
        // A non-null ctx must also be an ITransferableContext, or the cast fails. The header text
        // and the "true" HTTP_RESPONSE flag are set before readResponse runs.
        if (ctx != null) {
            ((ITransferableContext) ctx).setDelocalizedValue("HTTP_HEADERS", respHeader, PropertyType.RGLOBALVAR);
            ctx.setDelocalizedValue("HTTP_RESPONSE", "true");
        }
        return readResponse(response, config, ctx);
    }

}
