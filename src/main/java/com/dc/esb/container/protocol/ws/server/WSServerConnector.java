package com.dc.esb.container.protocol.ws.server;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.juddiv3.client.JUDDIV3ClassLoader;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.meta.ServiceMetaConfig;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ResponseCarrier;
import com.dc.esb.container.protocol.common.interfs.InputCheck;
import com.dc.esb.container.protocol.common.interfs.InputCheckException;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;
import com.dc.esb.container.protocol.jms.JMSDataHandler;
import com.dc.esb.container.protocol.jms.util.JMSContext;
import com.dc.esb.container.protocol.jms.util.JMSSessionPool;
import com.dc.esb.container.protocol.ws.WSDataHandler;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.container.protocol.ws.server.factory.Factory;
import com.dc.esb.container.protocol.ws.server.http.WSConnectorCenter;
import com.dc.esb.container.protocol.ws.server.security.WebServiceSecurity;
import com.dc.esb.container.protocol.ws.server.soapprocess.sdo.ConvertUtils;
import com.dc.esb.container.protocol.ws.server.utils.MyExtensionRegistry;
import com.dc.esb.container.protocol.ws.server.utils.SOAPMetadataWSDLHelper;
import com.dc.esb.container.util.common.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSession;
import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WSServerConnector implements IServerConnector {
    private WSProtocolConfig config = null;
    /**
     * Protocol mode, copied from the config in setConfig and again on every send; send handles
     * only 0 and 2.
     */
    private int mode = 0;
    /**
     * True when the ground protocol is "jms"; requests and replies then travel as JMS messages
     * rather than servlet requests and responses.
     */
    private boolean isJMSGround = false;
    private WebServiceProvider provider = null;
    private String rootPath = ContainerConfig.getInstance().getWebServiceBuildpath();
    private boolean fromMOM = false;
    private boolean isStarted = false;
    /**
     * Context key under which pseudo-mode replies expect the servlet AsyncContext.
     */
    public static final String ASYNCONTEXT = "asyncontext";
    private static final MyLog log = MyLogHelper.getFactory().getLog(WSServerConnector.class);

    @Override
    public ProtocolConfig getConfig() {
        return config;
    }

    @Override
    public int getProtocolMode() {
        return mode;
    }

    /**
     * Returns the request payload read for the active ground, or null when the input check reports
     * an oversized message.
     */
    @Override
    public Object receive(IBaseContext context) throws IOException {
        /**
         * <p>step 1 : get the http processing status, and return if something is improper.
         * <p>step 2 : search service and service-client objects based on the ws request.
         */
        Object result = null;

        Message message = (Message) context.getLocalizedValue("jmsReqMsg");
        BufferServletRequest request = (BufferServletRequest) context.getLocalizedValue("httpRequest");
        InputCheck check = (InputCheck) context.getLocalizedValue("inputCheck");
        try {
            // When an input check is present and reports overflow, only a debug line is written
            // and result stays null, so nothing is read.
            if (check != null && (check == null || check.overflow())) {
                log.debug("The request message is too long,exceeding " + config.getAdvancedParam("threshold") + " bytes.");
            } else {
                // Passes the check on to later readers of the servlet request as its "InputCheck"
                // attribute.
                if (check != null)
                    request.getRequest().setAttribute("InputCheck", check);
                String url = null;
                try {
                    // A JMS ground takes the URL from the message's "wsdlURI" property, an HTTP
                    // ground from the full request URL; a null or empty value, like any other
                    // failure here, becomes an IOException.
                    url = isJMSGround ? message.getStringProperty("wsdlURI") : request.getRequest().getRequestURL().toString();
                    if (log.isDebugEnabled()) {
                        log.debug("WSDL url is " + url);
                    }

                    if (url == null || "".equals(url)) throw new NullPointerException("WSDL url can not be empty");
                } catch (Exception e1) {
                    throw new IOException("To get WSDLURI failed, caused by " + e1.getMessage());
                }

                // Security comes from the config, else from Factory; if both give null, validation
                // is skipped.
                WebServiceSecurity wssecurity = config.getCommonConfig().getSecurityImpl();
                if (wssecurity == null) wssecurity = Factory.getWebServiceSecurity(config);

                WebServiceCenter center = WebServiceCenter.getInstance();
                // Only the URL's path is checked against the WebServiceCenter mapping, so an
                // unregistered path is refused before security is checked or the body is read.
                if (!center.isServiceMappingExist(WebServiceList.geturlpath(url))) {
                    throw new IOException("The URL '" + url + "' is not registered properly!");
                }

                if (wssecurity != null && !wssecurity.validateSecurity())
                    throw new IOException("Failed in security validity");
                try {
                    if (isJMSGround) {
                        // The JMS reader's result is cast to String, the HTTP reader's is kept as
                        // returned; a null from either is an error.
                        result = (String) WSDataHandler.readReqMessage(message, config, context);
                    } else {
                        result = WSDataHandler.readHttpRequest(request, config, context);
                    }
                    if (result == null) throw new IOException("WebService read data error!");
                    // After a successful read, every configured request property header is copied
                    // into the context as a delocalized value.
                    Map<String, String> propHeader = config.getReqConfig().getPropHeader();
                    if (propHeader != null) {
                        for (String key : propHeader.keySet()) {
                            context.setDelocalizedValue(key, propHeader.get(key));
                        }
                    }
                    if (log.isDebugEnabled())
                        log.debug("WSServer has received request message:\n" + LogHelper.format2String(result));
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    // IOExceptions pass through unchanged; any other failure is wrapped with its
                    // full printed cause.
                    throw new IOException("WSServer read data error, caused by: \n" + ExceptionHelper.fullPrintException(e));
                }

                String encoding = config.getReqConfig().getEncoding();
                // A missing or blank request encoding defaults to "utf-8" and is stored as the
                // global variable "message_encoding", which requires the context to be an
                // ITransferableContext.
                encoding = ((encoding == null) || (encoding.trim().length() <= 0)) ? "utf-8" : encoding;
                ((ITransferableContext) context).setDelocalizedValue("message_encoding", encoding, PropertyType.RGLOBALVAR);
            }

            return result;
        } catch (InputCheckException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Replies either to a JMS request or to an HTTP request whose servlet thread waits on the
     * ResponseCarrier stored under "wsLock"; the error flag is the negation of
     * ESBCodes.isSuccessful.
     */
    private Object _sendInSynMode(IBaseContext context) throws IOException {
        boolean foundError = !ESBCodes.isSuccessful(context);
        Object obj = ContextDataHelper.drawOriginalObject(context);
        // Byte payloads are taken as UTF-8 text and re-encoded in the response encoding, e.g. the
        // two UTF-8 bytes of "é" become one byte under ISO-8859-1; other payload types pass
        // unchanged.
        if (obj instanceof byte[]) {
            String temp = new String((byte[]) obj, "utf-8");
            obj = temp.getBytes(config.getRespConfig().getEncoding());
        }
        if (isJMSGround)
            _sendInJMS(context, foundError, obj);
        else {
            HttpServletResponse response = (HttpServletResponse) context.getLocalizedValue("httpResponse");
            ResponseCarrier wsLock = (ResponseCarrier) context.getLocalizedValue("wsLock");

            // A missing carrier, or one already marked all-set, is left alone, so a context
            // answers through it at most once. Data, content type, encoding and error flag are set
            // before allSet, and the waiter is woken only after that.
            if (wsLock != null && (!wsLock.isAllSet())) {
                wsLock.setData(obj);
                response.setContentType("text/xml");
                response.setCharacterEncoding(config.getRespConfig().getEncoding());
                //notify the waiting thread to continue.
                wsLock.setError(foundError);
                wsLock.setAllSet(true);
                // notify needs the carrier's monitor; the waiting thread must wait on this same
                // object.
                synchronized (wsLock) {
                    wsLock.notify();
                }
            }
        }
        return null;
    }

    /**
     * Replies either to a JMS request or to an HTTP request suspended into a servlet AsyncContext.
     */
    private Object _sendInPseudoMode(IBaseContext context) throws IOException {
        boolean foundError = !ESBCodes.isSuccessful(context);
        Object obj = ContextDataHelper.drawOriginalObject(context);
        // A String payload is encoded straight into the response encoding; any other payload must
        // be a byte array, read as UTF-8 and re-encoded.
        if (obj instanceof String) {
            obj = ((String) obj).getBytes(config.getRespConfig().getEncoding());
        } else {
            String temp = new String((byte[]) obj, "utf-8");
            obj = temp.getBytes(config.getRespConfig().getEncoding());
        }

        if (isJMSGround)
            _sendInJMS(context, foundError, obj);
        else {
            AsyncContext asyncContext = (AsyncContext) context.getLocalizedValue(ASYNCONTEXT);
            HttpServletResponse response = (HttpServletResponse) asyncContext.getResponse();
            response.setContentType("text/xml");
            response.setCharacterEncoding(config.getRespConfig().getEncoding());
            WSDataHandler.writeHttpResponse(response, obj, config, foundError);
            // Completing the AsyncContext ends the suspended HTTP exchange, so it must follow the
            // write.
            asyncContext.complete();
        }
        return null;
    }

    private void _sendInJMS(IBaseContext context, boolean foundError, Object obj) throws IOException {
        //now send the response message to the JMS queue
        JMSSessionPool sessionPool = JMSSessionPool.getInstance();
        // Sessions are pooled per WSDL URI; the one taken here goes back to the pool in the
        // finally block whether or not sending succeeds.
        JMSContext jmsContext = sessionPool.get(config.getCommonConfig().getWsdlURI());
        try {
            QueueSession session = jmsContext.getSession();
            // fromMOM is fixed by start, so the reply message type depends on the connector having
            // been started.
            Message message = (fromMOM) ? session.createBytesMessage() : session.createTextMessage();

            Map<String, String> propHeader = config.getRespConfig().getPropHeader();
            Properties props = new Properties();
            if (propHeader != null) {
                // Configured response headers go in first and the context's delocalized values
                // after, so on a shared key the context value wins.
                props.putAll(propHeader);
            }
            props.putAll(context.getDelocalizedValues());
            JMSDataHandler.setMessageProperties(message, props);
            // The reply's correlation ID is the request's message ID, letting the requester match
            // it; the request must still be in the context under "jmsReqMsg".
            message.setJMSCorrelationID(((Message) context.getLocalizedValue("jmsReqMsg")).getJMSMessageID());
            WSDataHandler.writeRespMessage(message, jmsContext.getQueueSender(), config, obj, foundError);
        } catch (JMSException je) {
            je.printStackTrace();
            throw new IOException("Error found when writing message, caused by: " + je.getMessage());
        } finally {
            if (jmsContext != null)
                sessionPool.releaseSession(config.getCommonConfig().getWsdlURI(), jmsContext);
        }
    }

    @Override
    public Object send(IBaseContext context) throws IOException {
        // Re-read from the config each call: 0 takes the synchronous path, 2 the
        // pseudo-asynchronous one, and any other value is logged and returns null without a reply.
        mode = config.getMode();
        switch (mode) {
            case 0:
                return _sendInSynMode(context);
            case 2:
                return _sendInPseudoMode(context);
            default:
                log.error("Unsupported protocol mode: " + mode);
        }

        return null;
    }

    @Override
    public void setConfig(ProtocolConfig config) {
        // The cast requires a WSProtocolConfig. furtherProcess rewrites files on disk, so every
        // call to setConfig repeats that work.
        this.config = (WSProtocolConfig) config;
        isJMSGround = "jms".equals(this.config.getCommonConfig().getGroundProtocol());
        furtherProcess(this.config);
        mode = config.getMode();
    }

    private void furtherProcess(WSProtocolConfig config) {
        List<String> list = config.getCommonConfig().getServiceids();
        // Without service ids no request mapping or WSDL is produced.
        if (list == null || list.size() <= 0) {
            return;
        }

        String[] serviceIds = list.toArray(new String[]{});

        // map each request element name to its service id and rewrite the schema locations of its wsdl
        for (int i = 0; i < serviceIds.length; i++) {
            String serviceId = serviceIds[i];
            ServiceMetaConfig smc = ServiceMetaConfig.getInstance();
            String root = smc.getMetaDataPath() + File.separator;
            // Each service's own WSDL lies under the metadata directory; the request element name
            // of its configured operation is mapped to the service id so incoming requests can be
            // matched to a service.
            String wsdlpath = root + smc.getMeta(serviceId).getWsdl().getWsdl();
            String operationName = smc.getMeta(serviceId).getWsdl().getOperation();
            try {
                String requestName = ConvertUtils.getMethodParameterElementName(wsdlpath, operationName, true, true);
                config.getCommonConfig().getRequestServices().put(requestName, serviceId);
                // The service's WSDL is rewritten in place. A failure for one service is printed
                // and the loop goes on with the next.
                modifySchemaLocation(wsdlpath, wsdlpath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File[] importwsdlfs = SOAPCreateWSDLServer.getImportWSDLFiles(serviceIds);
        // Output naming matches SOAPCreateWSDLServer.publishWebServiceWSDLFromMetadata, but the
        // unit name is built from the array and no security class is set here.
        String serviceId = SOAPMetadataWSDLHelper.getUnitName(serviceIds);
        String suffix = serviceId.toLowerCase();
        String wsdlpath = rootPath + File.separator + "wsdl" + suffix;
        File f = new File(wsdlpath);
        //只用id形式存储
        if (!f.exists()) f.mkdir();
        String protTypeName = serviceId + "PortType";
        String wsdlfpath = wsdlpath + File.separator + protTypeName + ".wsdl";
        config.getCommonConfig().setWsdlPath(wsdlpath);
        config.getCommonConfig().setPortType(protTypeName);

        try {
            boolean isJMSGround = "jms".equals(config.getCommonConfig().getGroundProtocol());
            String wsdl = SOAPMetadataWSDLHelper.createMetadataWSDL(isJMSGround ? null : config.getCommonConfig().getWsdlURI(), isJMSGround ? config.getCommonConfig().getWsdlURI() : null, importwsdlfs, serviceIds);
            FileWriter fw = new FileWriter(wsdlfpath);
            // A null or empty WSDL still leaves an empty file, since the writer has already
            // created it; any failure is only printed.
            if (wsdl != null && wsdl.length() > 0) {
                fw.write(wsdl);
            }
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The custom extension registry makes schema content arrive as UnknownExtensibilityElement,
     * which exposes the raw DOM element edited here.
     */
    private void modifySchemaLocation(String wsdlPath, String desWsdlPath) throws WSDLException, IOException, DocumentException {

        WSDLReader newWSDLReader = WSDLFactory.newInstance().newWSDLReader();
        newWSDLReader.setExtensionRegistry(new MyExtensionRegistry());
        Definition readWSDL = newWSDLReader.readWSDL(wsdlPath);
        List<ExtensibilityElement> extensibilityElements = null;
        if (readWSDL.getTypes() != null) {
            extensibilityElements = readWSDL.getTypes().getExtensibilityElements();
        }
        boolean isChanged = false;
        if (extensibilityElements != null) {
            for (ExtensibilityElement element : extensibilityElements) {
                if (element instanceof UnknownExtensibilityElement) {
                    UnknownExtensibilityElement _element = (UnknownExtensibilityElement) element;
                    Element schema = _element.getElement();
                    NodeList importNodes = schema.getChildNodes();
                    // Only direct element children of each schema that carry a schemaLocation
                    // attribute are examined.
                    for (int j = 0; j < importNodes.getLength(); j++) {
                        Node importNode = importNodes.item(j);
                        if (importNode.getNodeType() == 1 && importNode.getAttributes() != null) {
                            Node namedItem = importNode.getAttributes().getNamedItem("schemaLocation");
                            if (namedItem != null) {
                                String textContent = namedItem.getTextContent();
                                //not "http://host.example/serviceName?xsd=yyy.xsd"
                                if (!textContent.contains("?")) {
                                    // A relative location is resolved against the WSDL's
                                    // directory; that XSD's own imports are rewritten, then the
                                    // reference becomes "<context root>?xsd=<location>", e.g.
                                    // "types.xsd" with root "Svc" gives "Svc?xsd=types.xsd".
                                    // Locations that already hold "?" are skipped, so a second run
                                    // changes nothing.
                                    String xsd = textContent;
                                    File f = new File(wsdlPath);
                                    f.getParentFile();
                                    File xsdFile = new File(f.getParentFile(), xsd);
                                    modifySchemaLocation4xsd(xsdFile, getContextRoot());
                                    namedItem.setTextContent(getContextRoot() + "?xsd=" + textContent);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // The WSDL file is rewritten only if some location changed.
        if (isChanged) {
            WSDLWriter newWSDLWriter = WSDLFactory.newInstance().newWSDLWriter();
            FileOutputStream fileOutputStream = new FileOutputStream(new File(desWsdlPath));
            newWSDLWriter.writeWSDL(readWSDL, fileOutputStream);
            fileOutputStream.close();
        }
    }

    /**
     * Rewrites only the top-level import elements of one XSD; a missing file is skipped silently,
     * and XSDs imported from this one are not followed.
     */
    private void modifySchemaLocation4xsd(File xsdFile, String contextRoot) throws DocumentException, IOException {
        if (xsdFile.exists()) {
            SAXReader reader = new SAXReader();
            // do not resolve external entities or DTDs
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                // An unsupported parser feature is only logged; parsing still goes ahead.
                log.warn("Failed to disable external entities: " + e.getMessage());
            }
            Document doc = reader.read(xsdFile);// 得到Document对象
            org.dom4j.Element rootElement = doc.getRootElement();
            boolean flag = false;
            List<org.dom4j.Element> elements = rootElement.elements();
            if (elements != null && elements.size() > 0) {
                for (org.dom4j.Element e : elements) {
                    //import 才需要修改
                    if (e.getName().equals("import")) {
                        //schemaLocation 才需要修改
                        Attribute sl = e.attribute("schemaLocation");
                        if (sl != null) {
                            String value = sl.getValue();
                            //不包含?的才需要修改
                            if (!value.contains("?")) {
                                value = contextRoot + "?xsd=" + value;
                                flag = true;
                                sl.setValue(value);
                            }

                        }
                    }
                }
            }


            // When any import changed, the XSD is overwritten, pretty-printed in UTF-8.
            if (flag) {
                OutputFormat format = OutputFormat.createPrettyPrint();
                format.setEncoding("UTF-8");
                FileOutputStream output = new FileOutputStream(xsdFile);
                XMLWriter writer = new XMLWriter(output, format);
                writer.write(doc);
                writer.flush();
                writer.close();
            }
        }
    }

    private String getContextRoot() {
        // e.g. http://203.0.113.10:8082/context
        String url = this.config.getCommonConfig().getWsdlURI();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        int fromIndex = url.lastIndexOf("/");
        return url.substring(fromIndex + 1);
    }

    public static void main(String[] args) throws WSDLException, IOException, DocumentException {
        WSServerConnector ws = new WSServerConnector();
        String wsdlPath = "E:\\poHeaderSelectService.wsdl";
        String desWsdlPath = "E:\\poHeaderSelectService-1.wsdl";
        ws.modifySchemaLocation(wsdlPath, wsdlPath);
    }

    /**
     * Synchronized and a no-op when already started. The provider starts before any registration
     * so the service can answer once advertised.
     */
    @Override
    public synchronized void start() throws ConnectException {
        if (isStarted()) return;
        provider = new WebServiceProvider(this);
        provider.start();

        // The advertised URL is the request WSDL URI with "?wsdl" appended.
        String providerURL = this.config.getReqConfig().getWsdlURI() + "?wsdl";

        if (this.config.getCommonConfig().isDeployedUDDI()) {
            try {
                Object serviceInfo = JUDDIV3ClassLoader.getInstance().createServiceInfo(this.config.getProtocolName(), providerURL, this.config.getProtocolName(), null, null);
                // An existing UDDI entry is replaced by deleting and re-adding it; a UDDI failure
                // is logged and does not stop start.
                if (JUDDIV3ClassLoader.getInstance().getBusinessDetail(this.config.getProtocolName()) == null)
                    JUDDIV3ClassLoader.getInstance().addService(serviceInfo);
                else {
                    JUDDIV3ClassLoader.getInstance().deleteService(serviceInfo);
                    JUDDIV3ClassLoader.getInstance().addService(serviceInfo);
                }
            } catch (Exception e) {
                log.error(e,e);
            }
        }

        // only for HTTP grounds not served by jetty
        if (!(isJMSGround) && !("jetty".equals(config.getCommonConfig().getServerType())))
            WSConnectorCenter.registerConnector(WebServiceList.geturlpath(config.getCommonConfig().getWsdlURI()), this);

        fromMOM = (providerURL == null) ? false : providerURL.startsWith("tcp://");
        // Marked started only after every step above.
        isStarted = true;
    }

    /**
     * Undoes start only when started: stops the provider and unregisters the same URL path; UDDI
     * entries are left as they are.
     */
    @Override
    public synchronized void stop() throws ConnectException {
        if (!isStarted()) return;
        provider.stop();

        // only for HTTP grounds not served by jetty
        if (!(isJMSGround) && !("jetty".equals(config.getCommonConfig().getServerType())))
            WSConnectorCenter.removeConnector(WebServiceList.geturlpath(config.getCommonConfig().getWsdlURI()));
        isStarted = false;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }
}
