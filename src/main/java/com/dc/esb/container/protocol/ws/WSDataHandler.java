/*
 * Converts WebService payloads between SOAP envelopes and bare XML for three paths: the HTTP
 * servlet side, an outgoing HTTP client call, and JMS queues. When auto-assemble is on, an
 * incoming request envelope is cut down by detatchSOAP. Its first body element is kept as the
 * operation, the element's start and end tags go into the context as opStartTag and opEndTag, and
 * only the element's first child is returned. On the way out, assembleReqSOAP wraps the payload in
 * a configured operation tag, or else in those stored tags, so detatchSOAP has to run first in
 * that case. assembleRespSOAP wraps a reply, or a fault, in a SOAP 1.1 or 1.2 envelope. When
 * auto-assemble is off, payloads pass through as text or bytes in the configured encoding.
 */
package com.dc.esb.container.protocol.ws;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.RequestReaderSimpleFactory;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;
import com.dc.esb.container.protocol.ws.server.soapprocess.SOAPProcessor;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.TextMessage;
import javax.servlet.http.HttpServletResponse;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;

/**
 * 将请求的SOAP解析成字符串，operation标签放入context，输出时再拼接SOAP和operation标签。
 */
@SuppressWarnings("rawtypes")
public class WSDataHandler {

    private static final MyLog log = MyLogHelper.getFactory().getLog(WSDataHandler.class);

    /**
     * Reads the body of a servlet request. With auto-assemble, the body is decoded in the request
     * encoding, parsed into an envelope and reduced by detatchSOAP, which also stores the
     * operation tags in the context. Otherwise the body goes to the reader that
     * RequestReaderSimpleFactory picks for this request, unparsed.
     */
    public static Object readHttpRequest(BufferServletRequest request, WSProtocolConfig config, IBaseContext context) throws IOException {

        Object result = null;
        SOAPEnvelope enve = null;
        BufferedReader br = null;
        request.getRequest().setCharacterEncoding(config.getReqConfig().getEncoding());
        InputStream is = request.getInputStream();
        if (config.getCommonConfig().isAutoAssemble()) {
            try {
                // The reader is built around the request stream, so closing it in the finally
                // block also ends the stream after parsing.
                br = new BufferedReader(new InputStreamReader(is, config.getReqConfig().getEncoding()));
                enve = SOAPProcessor.INSTANCES.getSOAPEnvelope(br);
                result = detatchSOAP(enve, context);
            } finally {
                if (br != null) {
                    br.close();
                }
            }
        } else {
            result = RequestReaderSimpleFactory.getInstance().createReader(request).read(null);
        }
        return result;
    }

    /**
     * Returns the whole stream as a byte[] when it fits, or a BufferedInputStream positioned back
     * at the start when the threshold is reached. writeHttpRequest tells the two cases apart only
     * by this return type. The chunk size is the threshold, or 1024 when the threshold is 0 or
     * negative.
     */
    private static Object readFully(InputStream is, int _threshold) throws IOException {
        int length = 1024;
        if (_threshold > 0) {
            length = _threshold;
        }
        BufferedInputStream bi = new BufferedInputStream(is);
        // The helper returns false only when available() throws. In that case the stream is handed
        // back wrapped and unread.
        boolean streamReachable = streamUnreachable(is);
        if (!streamReachable) {
            return bi;
        }
        // The mark lets the early exit below rewind to the first byte. Example: threshold 5000
        // gives mark(5000) and a 5000-byte buffer; a first read of 5000 bytes makes total 5000,
        // which reaches the threshold, so the stream is reset.
        bi.mark(length);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int count = 0;
        byte[] b = new byte[length];
        int total = 0;
        while ((count = bi.read(b)) != -1) {
            total += count;
            // With no threshold (0), the loop reads to end of stream and every chunk is copied
            // into the byte buffer.
            if (_threshold > 0 && total >= _threshold) {
                bi.reset();
                return bi;
            }
            bo.write(b, 0, count);
        }
        // Both the wrapper and the source stream are closed only on this full-read path; the
        // earlier returns leave them open for the caller.
        byte[] res = bo.toByteArray();
        bo.flush();
        bo.close();
        bi.close();
        is.close();
        return res;
    }

    /**
     * Sends a reply on the servlet response. A null value is rejected with an IOException before
     * anything is written. Configured response headers are added before the body, because headers
     * must be set before the output is committed.
     */
    public static void writeHttpResponse(HttpServletResponse response, Object value, WSProtocolConfig config, boolean isError) throws IOException {
        if (value != null) {
            byte[] soapBytes = null;
            // 组装SOAP
            if (config.getCommonConfig().isAutoAssemble()) {
                String soap = assembleRespSOAP(value, config, isError);
                soapBytes = soap.getBytes(config.getRespConfig().getEncoding());
            } else {
                // Without auto-assemble, a byte[] is sent unchanged and any other value is sent as
                // its String.valueOf text in the response encoding.
                if (value instanceof byte[]) {
                    soapBytes = (byte[]) value;
                } else {
                    soapBytes = String.valueOf(value).getBytes(config.getRespConfig().getEncoding());
                }
            }
            // 设置头
            if (config.getRespConfig().getHeaders() != null && !config.getRespConfig().getHeaders().isEmpty()) {
                Iterator<Map.Entry<String, String>> iter = config.getRespConfig().getHeaders().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    response.addHeader(entry.getKey(), entry.getValue());
                }
            }
            OutputStream os = response.getOutputStream();
            os.write(soapBytes);
            // flushBuffer commits the status, the headers and the written bytes to the client.
            response.flushBuffer();
        } else {
            throw new IOException("Data to be written is null! ");
        }
    }

    /**
     * Posts a request and returns the response as a string. With auto-assemble, the request is a
     * built SOAP envelope and the response is cut down to its first body element. Otherwise, raw
     * values are sent and the raw response is returned as text. A socket timeout is recorded in
     * the context as ESB-E-000052, and the method then returns null instead of throwing.
     */
    public static Object writeHttpRequest(HttpClient httpClient, HttpPost postMethod, Object value, WSProtocolConfig config, IBaseContext context) throws IOException {
        String responseXML = null;
        BufferedReader br = null;
        boolean isAutoAssemble = config.getCommonConfig().isAutoAssemble();
        try {
            String request = null;
            if (isAutoAssemble) {
                request = assembleReqSOAP(value, config, context);
            }
            HttpEntity entity = new BasicHttpEntity();
            ((BasicHttpEntity) entity).setChunked(false);
            // request stays null unless auto-assemble is on, so the raw value is sent. toBytes
            // throws for a value that is not byte[], String or Serializable.
            byte[] content = toBytes(request == null ? value : request, config.getReqConfig().getEncoding());
            ((BasicHttpEntity) entity).setContentEncoding(config.getReqConfig().getEncoding());
            ((BasicHttpEntity) entity).setContentLength(content.length);
            ((BasicHttpEntity) entity).setContent(new ByteArrayInputStream(content));
            if (log.isDebugEnabled()) {
                log.debug("Start to execute post method, body is:\n" + request);
            }
            postMethod.setEntity(entity);
            HttpResponse response = httpClient.execute(postMethod);
            HttpEntity resEntity = response.getEntity();

            // Copying the response headers onto the HttpPost object keeps them readable through
            // that object after the call returns.
            postMethod.setHeaders(response.getAllHeaders());// 设置响应的头信息
            String encoding = config.getRespConfig().getEncoding();
            InputStream is = resEntity.getContent();
            if (isAutoAssemble) {
                br = new BufferedReader(new InputStreamReader(is, encoding));
                // Unlike detatchSOAP, this keeps the whole first body element, operation wrapper
                // included. It also stores no tags in the context.
                responseXML = SOAPProcessor.INSTANCES.getSOAPEnvelope(br).getBody().getFirstElement().toString();
                // The prepended declaration names the configured response encoding, whatever
                // charset the response itself declared.
                responseXML = "<?xml version=\"1.0\" encoding=\"" + config.getRespConfig().getEncoding() + "\" ?>\n" + responseXML;
            } else {
                // 响应不解析
                byte[] bytes = null;
                // getThreshold returns 0 when no usable threshold is configured. readFully then
                // reads the whole body.
                Object read_result = readFully(is, getThreshold(config));
                if (read_result instanceof byte[]) {
                    bytes = (byte[]) read_result;
                } else if (read_result instanceof BufferedInputStream) {
                    String message = "报文超过最大阀值";
                    AdaptorHelper.setError(context, "ESB-E-000062", message);
                    // This IOException is caught by the generic handler below and rethrown as a
                    // new IOException that keeps only its message. ESB-E-000062 stays set in the
                    // context.
                    throw new IOException(message);
                }
                responseXML = new String(bytes, encoding);
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            AdaptorHelper.setError(context, "ESB-E-000052", "WebService over HTTP reads response times out: \n" + ExceptionHelper.fullPrintException(ste));
        } catch (Exception e) {
            e.printStackTrace();
            // All other failures, including parse errors, lose their stack in the rethrown
            // IOException. Only the message text is carried over.
            throw new IOException("Invoke WSHTTP failed, caused by:" + e.getMessage());
        } finally {
            if (br != null) {
                br.close();
            }
            // Runs on every path, timeout included, so the pooled connection is handed back even
            // when null is returned.
            postMethod.releaseConnection();
        }
        return responseXML;
    }

    /**
     * Only byte[], String and Serializable values are accepted; anything else, null included,
     * raises an IOException.
     */
    private static byte[] toBytes(Object content, String encoding) throws IOException {
        byte[] bytes = null;
        if (content instanceof byte[]) {
            bytes = (byte[]) content;
        } else if (content instanceof String) {
            // String is tested before Serializable. Text is therefore encoded in the given charset
            // instead of being serialized as a Java object.
            bytes = ((String) content).getBytes(encoding);
        } else if (content instanceof java.io.Serializable) {
            bytes = ObjectHelper.objectToByteArray(content);
        } else {
            throw new IOException("Invalid data type: " + content);
        }
        return bytes;
    }

    /**
     * Reads a JMS request message. With auto-assemble, the message body is parsed as SOAP and
     * reduced by detatchSOAP, which stores the operation tags in the context. Without it,
     * TextMessage text or BytesMessage bytes decoded in the request encoding are returned. Any
     * other message type raises an IOException.
     */
    public static Object readReqMessage(Message message, WSProtocolConfig config, IBaseContext context) throws IOException {
        String result = null;// SOAP过滤掉envelop后的结果
        InputStream is = null;

        if (config.getCommonConfig().isAutoAssemble()) {
            is = getInputStream(message);
            // getInputStream returns null for message types other than text and bytes, and after a
            // JMSException. In both cases this branch is skipped and the method returns null.
            if (is != null) {
                try {
                    SOAPEnvelope enve = SOAPProcessor.INSTANCES.getSOAPEnvelope(is);
                    result = detatchSOAP(enve, context);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    throw new IOException("Read message error, caused by: " + e1.getMessage());
                } finally {
                    is.close();
                }
            }
        } else {
            if (message instanceof TextMessage) {
                try {
                    result = ((TextMessage) message).getText();
                } catch (JMSException e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }
            } else if (message instanceof BytesMessage) {
                BytesMessage bm = (BytesMessage) message;
                try {
                    // The body length is cast to int, and the whole body is read into one array in
                    // a single readBytes call.
                    byte[] bytes = new byte[(int) bm.getBodyLength()];
                    bm.readBytes(bytes);
                    result = new String(bytes, config.getReqConfig().getEncoding());// 获取请求消息
                } catch (JMSException e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }
            } else {
                throw new IOException("Unsupported message type: " + message.getClass().getName());
            }
        }
        return result;
    }

    /**
     * Writes a reply into the given JMS message and sends it. A null value raises an IOException.
     * On the server side the response config supplies the encoding; on the client side the request
     * config does.
     */
    public static void writeRespMessage(Message message, QueueSender sender, WSProtocolConfig config, Object value, boolean isError) throws IOException {
        if (value != null) {
            String soap = null;
            WSBaseConfig bc = null;
            if (config.getServerSide()) {
                bc = config.getRespConfig();
            } else {
                bc = config.getReqConfig();
            }
            // value中包含的是SOAP中的响应文，需要组装
            if (config.getCommonConfig().isAutoAssemble()) {
                // With auto-assemble, assembleRespSOAP wraps the value in an envelope, or builds a
                // fault when isError is true. The result carries no XML declaration.
                soap = assembleRespSOAP(value, config, isError);
            } else {
                if (value instanceof byte[]) {
                    soap = new String((byte[]) value, bc.getEncoding());
                } else {
                    soap = String.valueOf(value);
                }
            }

            try {
                if (message instanceof TextMessage) {
                    ((TextMessage) message).setText(soap);
                } else if (message instanceof BytesMessage) {
                    ((BytesMessage) message).writeBytes(soap.getBytes(bc.getEncoding()));
                } else {
                    // This IOException is not caught by the JMSException handler below, so it
                    // reaches the caller as thrown, without the message being sent.
                    throw new IOException("Invalid message type: " + message);
                }
                sender.send(message);
            } catch (JMSException e) {

                e.printStackTrace();
                throw new IOException("Error found when writing message, caused by: \n" + ExceptionHelper.fullPrintException(e));
            }
        } else {
            throw new IOException("Data to be written is null! ");
        }
    }

    /**
     * Sends a JMS request. The body is either an envelope built by assembleReqSOAP, which needs an
     * operation from the config or from tags stored by an earlier detatchSOAP, or the raw body as
     * text. Bytes messages are encoded in the request encoding.
     */
    public static void writeReqMessage(Message msg, QueueSender sender, WSProtocolConfig config, Object body, IBaseContext context) throws IOException, JMSException {
        String soap = null;
        if (config.getCommonConfig().isAutoAssemble()) {
            soap = assembleReqSOAP(body, config, context);
        } else {
            if (body instanceof byte[]) {
                soap = new String((byte[]) body, config.getReqConfig().getEncoding());
            } else {
                soap = String.valueOf(body);
            }
        }
        if (msg instanceof BytesMessage) {
            ((BytesMessage) msg).writeBytes(soap.getBytes(config.getReqConfig().getEncoding()));
        } else if (msg instanceof TextMessage) {
            ((TextMessage) msg).setText(soap);
        }
        sender.send(msg);
    }

    /**
     * Waits for a reply and returns the first element of its SOAP body, without an XML
     * declaration. The reply is always parsed as SOAP, whatever the auto-assemble setting. After
     * parsing, correlation data and configured header values are written into the context.
     */
    public static Object readRespMessage(QueueReceiver receiver, WSProtocolConfig config, IBaseContext context) throws JMSException, IOException {
        // Under the JMS API, receive with a timeout returns null when nothing arrives in time, and
        // a timeout of 0 blocks with no limit.
        Message respMsg = receiver.receive(config.getAdvancedParams().getReadTimeout());
        if (respMsg == null) {
            String message = "WebService onver JMS reads response times out in " + config.getAdvancedParams().getReadTimeout() + " ms";
            AdaptorHelper.setError(context, "ESB-E-000052", message);
            throw new IOException(message);
        }
        String value = null;
        BufferedReader br = null;
        try {
            // Text messages are read straight from their string. Other messages go through
            // getInputStream and are decoded in the response encoding.
            if (respMsg instanceof TextMessage) {
                br = new BufferedReader(new StringReader(((TextMessage) respMsg).getText()));
            } else {
                InputStream is = getInputStream(respMsg);
                br = new BufferedReader(new InputStreamReader(is, config.getRespConfig().getEncoding()));
            }
            SOAPEnvelope enve = SOAPProcessor.INSTANCES.getSOAPEnvelope(br);
            value = enve.getBody().getFirstElement().toString();
        } finally {
            if (br != null) {
                br.close();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("WSClient has received response message:\n" + LogHelper.format2String(value));
        }
        // When removeDelocalizedValue yields a value for JMSMessageID, its string form is stored
        // as JMSCorrelationID.
        Object obj = context.removeDelocalizedValue("JMSMessageID");
        if (obj != null) {
            context.setDelocalizedValue("JMSCorrelationID", String.valueOf(obj));
        }
        // 将报文头信息放入context
        Map<String, String> respHeader = config.getRespConfig().getPropHeader();
        // Each configured response property header is copied into the context as an RGLOBALVAR.
        // The cast requires the context to implement ITransferableContext, or a ClassCastException
        // is raised.
        if (respHeader != null) {
            for (String key : respHeader.keySet()) {
                ((ITransferableContext) context).setDelocalizedValue(key, respHeader.get(key), PropertyType.RGLOBALVAR);
            }
        }
        return value;
    }

    /**
     * Splits the operation element off the SOAP body and returns its first child as XML text with
     * a declaration. The operation's own tags are stored in the context as opStartTag and
     * opEndTag, for assembleReqSOAP to reuse when no operation is configured.
     */
    private static String detatchSOAP(SOAPEnvelope enve, IBaseContext context) {
        OMElement opElem = enve.getBody().getFirstElement();
        opElem.detach();

        // 获取operation的内容
        OMElement contentElem = opElem.getFirstElement();
        if (contentElem != null) {
            // Detaching the content child before serializing opElem leaves mainly the operation's
            // own tags in its string form. Without a child, the string is a self-closing element.
            contentElem.detach();
        }

        // 将operation的前一部分和后一部分标签内容放入IBaseContext
        String opElemStr = opElem.toString();
        // Example: for <ns:getUser xmlns:ns="urn:x"></ns:getUser>, the split at the first "</"
        // gives the start tag <ns:getUser xmlns:ns="urn:x"> and the end tag </ns:getUser>.
        int index = opElemStr.indexOf("</");
        if (index != -1) {// opElemStr 形如 <op>...</op>
            ((ITransferableContext) context).setDelocalizedValue("opStartTag", opElemStr.substring(0, index), PropertyType.CONSTANT);
            ((ITransferableContext) context).setDelocalizedValue("opEndTag", opElemStr.substring(index), PropertyType.CONSTANT);
        } else {// opElemStr 形如 <op/>
            // Example: for <ns:getUser xmlns:ns="urn:x"/>, pre is <ns:getUser xmlns:ns="urn:x">.
            // The name ends at the first space, so post is </ns:getUser>. For <op/> there is no
            // space, the name ends at "/>", and post is </op>.
            index = opElemStr.indexOf("/>");
            String pre = opElemStr.substring(0, index) + ">";// <op>
            int nameEnd = opElemStr.indexOf(" ");
            if (nameEnd == -1) {
                nameEnd = index;
            }
            String post = "</" + opElemStr.substring(opElemStr.indexOf("<") + 1, nameEnd) + ">";// </op>
            ((ITransferableContext) context).setDelocalizedValue("opStartTag", pre, PropertyType.CONSTANT);
            ((ITransferableContext) context).setDelocalizedValue("opEndTag", post, PropertyType.CONSTANT);
        }

        // 在这里组装xml的头信息
        String xmlHead = "<?xml version=\"1.0\" encoding=\"" + opElem.getBuilder().getCharacterEncoding() + "\" ?>";
        // The declaration names the charset the parser recorded for the incoming document. With no
        // content child, only the declaration is returned.
        return xmlHead + (contentElem == null ? "" : contentElem.toString());// 转换成字符串
    }

    /**
     * <p>
     * 取得XML报文，加上operation标签后组装成SOAP请求
     */
    private static String assembleReqSOAP(Object data, WSProtocolConfig config, IBaseContext context) throws IOException {
        String operation = config.getReqConfig().getOperation();
        boolean isSOAP12 = config.getCommonConfig().isSOAP12();

        String value = "";
        if (data instanceof byte[]) {
            // The payload is trimmed first, so a leading XML declaration is found even after
            // whitespace.
            value = new String((byte[]) data, config.getReqConfig().getEncoding()).trim();
        } else {
            value = String.valueOf(data).trim();
        }
        if (value.startsWith("<?xml")) {
            // Example: <?xml version="1.0"?><a/> becomes <a/>. The declaration cannot stay,
            // because the payload ends up inside the Body element.
            value = value.substring(value.indexOf("?>") + 2);
        }
        StringBuilder sb = new StringBuilder();

        String opStartTag;
        String opEndTag;
        if (operation != null && !operation.equals("")) {
            StringBuffer temp = new StringBuffer();
            // The leading space means the start tag always has a trailing blank. Operation getUser
            // with propHeader {xmlns=urn:x} gives <getUser xmlns="urn:x" >, and with no headers it
            // gives <getUser >.
            temp.append(" ");
            String removeRoot = null;
            // 配置了operation使用配置的operation
            Map<String, String> propHeader = config.getReqConfig().getPropHeader();
            if (propHeader != null) {
                for (Map.Entry<String, String> entry : propHeader.entrySet()) {
                    String key = entry.getKey();
                    // removeRoot is a control key, not an attribute. Its value names a wrapper tag
                    // to strip from the payload.
                    if("removeRoot".equals(key)) {
                        removeRoot = entry.getValue();
                    } else {
                        temp.append(key).append("=\"").append(entry.getValue()).append("\" ");
                    }
                }
            }
            opStartTag = "<" + operation + temp.toString() + ">";
            opEndTag = "</" + operation + ">";
            if(removeRoot != null && !"".equals(removeRoot)) {
                // replaceAll treats the tag as a regular expression and removes every exact <root>
                // and </root>, for example <root><a/></root> becomes <a/>. A tag written with
                // attributes does not match.
                value = value.replaceAll("<" + removeRoot + ">", "");   //去除根节点<root>
                value = value.replaceAll("</" + removeRoot + ">", "");  //去除根节点</root>
            }
        } else {
            // 没有配置operation使用匹配的operation，从context中取
            opStartTag = context.getDelocalizedValue("opStartTag");
            opEndTag = context.getDelocalizedValue("opEndTag");
            if (opStartTag == null || opEndTag == null) {
                String msg = "没有找到匹配的operation，发送SOAP请求失败";
                AdaptorHelper.setError(context, "ESB-E-000043", msg);
                throw new IOException(msg);
            }
        }

        sb.append("<?xml version=\"1.0\" encoding=\"").append(config.getReqConfig().getEncoding()).append("\"?>");
        // SOAP 1.2 and 1.1 differ here only in the envelope namespace URI. The Header element is
        // always empty.
        if (isSOAP12) {
            sb.append("<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">").append("\t<soapenv:Header>")
                    .append("\t</soapenv:Header>").append("\t<soapenv:Body>");
        } else {
            sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
                    .append("\t<soapenv:Header>").append("\t</soapenv:Header>").append("\t<soapenv:Body>");
        }
        sb.append(opStartTag);
        sb.append(value);
        sb.append(opEndTag);
        sb.append("</soapenv:Body></soapenv:Envelope>");
        return sb.toString();
    }

    /**
     * Builds a reply envelope without an operation wrapper and without an XML declaration. Null
     * data returns null. With isError, the data text becomes the message of an Exception that
     * SOAPProcessor turns into a fault envelope.
     */
    private static String assembleRespSOAP(Object data, WSProtocolConfig config, boolean isError) throws IOException {
        String soap = null;
        if (data == null) {
            return null;
        }
        boolean isSOAP12 = config.getCommonConfig().isSOAP12();
        if (isError) {
            Exception ex = new Exception(data instanceof byte[] ? new String((byte[]) data, config.getRespConfig().getEncoding()) : String.valueOf(data));
            soap = SOAPProcessor.INSTANCES.setException(null, ex, isSOAP12).toString();
            return soap;
        }
        String value = null;
        if (data instanceof String) {
            value = String.valueOf(data);
        } else if (data instanceof byte[]) {
            value = new String((byte[]) data, config.getRespConfig().getEncoding());
        } else {
            // Only String and byte[] are accepted on the normal path, while the error path accepts
            // any value through String.valueOf.
            throw new IOException("Unsupported data type: " + data.getClass() + "; write message failed!");
        }
        if (value.startsWith("<?xml")) {
            value = value.substring(value.indexOf("?>") + 2);
        }
        StringBuffer enve = new StringBuffer();
        if (isSOAP12) {
            enve.append("<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">").append("\t<soapenv:Header>")
                    .append("\t</soapenv:Header>").append("\t<soapenv:Body>");
        } else {
            enve.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
                    .append("\t<soapenv:Header>").append("\t</soapenv:Header>").append("\t<soapenv:Body>");
        }
        enve.append(value);
        enve.append("</soapenv:Body></soapenv:Envelope>");
        soap = enve.toString();
        return soap;
    }

    /**
     * Turns a text or bytes message into a stream over its full body. Text is encoded with
     * String.getBytes(), which uses the platform default charset. A JMSException is printed and
     * yields null, as does any other message type.
     */
    private static InputStream getInputStream(Message message) {
        ByteArrayInputStream bais = null;
        if (message instanceof TextMessage) {
            try {
                bais = new ByteArrayInputStream(((TextMessage) message).getText().getBytes());
            } catch (JMSException e) {
                e.printStackTrace();
            }
        } else if (message instanceof BytesMessage) {
            try {
                byte[] body = new byte[(int) ((BytesMessage) message).getBodyLength()];
                ((BytesMessage) message).readBytes(body);
                bais = new ByteArrayInputStream(body);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
        return bais;
    }

    /**
     * Parses the "threshold" advanced parameter. A missing, blank or unparsable value gives 0,
     * which readFully treats as no limit. Integer.parseInt does not trim, so " 500" fails, is
     * logged, and gives 0. A negative value also leaves readFully unlimited.
     */
    private static int getThreshold(WSProtocolConfig conf) {
        String _threshold = conf.getAdvancedParam("threshold");
        int parseInt = 0;
        if (_threshold != null && _threshold.trim().length() > 0) {
            try {
                parseInt = Integer.parseInt(_threshold);
            } catch (Throwable e) {
                if (log.isErrorEnabled()) {
                    log.error("协议[" + conf.getProtocolName() + "]阈值参数非法！");
                }
            }
        }
        return parseInt;
    }

    /**
     * Returns true when available() succeeds and false when it throws IOException. The number of
     * available bytes is ignored.
     */
    private static boolean streamUnreachable(InputStream in) {
        try {
            in.available();
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    
    /**
     * Runs the same two replaceAll calls as the removeRoot handling in assembleReqSOAP. With
     * "<root>aaa</root>" and "root", it prints aaa.
     */
    public static void main(String...strings) {
        try {
            String value = "<root>aaa</root>";
            String removeRoot = "root";
            value = value.replaceAll("<" + removeRoot + ">", "");
            value = value.replaceAll("</" + removeRoot + ">", "");
            System.out.println(value);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
