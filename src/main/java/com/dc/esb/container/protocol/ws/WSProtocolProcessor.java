/*
 * Converts a web-service protocol configuration between XML and a WSProtocolConfig object. read
 * parses a dom4j tree in sections: headers, common, request, response, advanced and security.
 * write builds the same sections and hands the document to FormatXmlUtils. Both directions share
 * the isServer and isJMSGround instance fields, which the headers and common steps set and the
 * later steps consult, so the steps must run in the order read and write call them. Server side
 * and a JMS ground protocol decide which optional elements appear: JMS queue settings only under
 * JMS, and HTTP header lists only for a non-JMS client request or server response.
 */
package com.dc.esb.container.protocol.ws;

import com.dc.esb.container.core.protocol.AdvancedProtocolProcessor;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.dc.esb.container.protocol.http.KeyStoreConfig;
import com.dc.esb.container.protocol.http.SecurityConfig;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The flag fields below are overwritten by each read or write step, so their values reflect the
 * most recent call on this instance and carry over into any later call that does not reset them.
 */
public class WSProtocolProcessor extends AdvancedProtocolProcessor implements ProtocolProcessor<WSProtocolConfig> {

    /**
     * Set from the side header when reading, or from getServerSide when writing. When a read's
     * headers lack a side element, the value left by the previous call on this instance is kept
     * and copied into the config.
     */
    private boolean isServer = false;

    /**
     * True only for mode 1 (asynchronous). It is false for synchronous and pseudo-asynchronous,
     * and unchanged when a read finds no mode element.
     */
    private boolean isAsyn = false;

    /**
     * This is set from the GroundProtocol of each config read or written, and is true only for a
     * "jms" GroundProtocol.
     */
    private boolean isJMSGround = false;

    private String splitChar = "#";

    /**
     * Parses reader with dom4j and rewraps a DocumentException as an IOException that keeps its
     * message and cause. The root must carry headers, common, request, response, advanced and
     * security children, because each one is passed on and dereferenced without a null check.
     * Headers come first because they set isServer, and common comes next because it sets
     * isJMSGround; the request and response parsers branch on both flags.
     */
    @Override
    public WSProtocolConfig read(Reader reader) throws IOException {
        WSProtocolConfig config = new WSProtocolConfig();
        SAXReader tcpReader = new SAXReader();
        Document doc = null;
        try {
            doc = tcpReader.read(reader);
        } catch (DocumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        Element root = doc.getRootElement();
        Element headers = root.element("headers");
        parseProtocolHeaders(config, headers);
        parseCommon(root.element("common"), config);
        parseRequest(root.element("request"), config);
        parseResponse(root.element("response"), config);
        // parseProtocolAdvanced adds pairs through the config, so a fresh advanced-params object
        // is installed before it runs, replacing any earlier one.
        config.setAdvancedParams(new HttpAdvancedParams());
        parseProtocolAdvanced(config, root.element("advanced"));
        // readSecurity fills the object returned by getSecurity, so a new SecurityConfig must be
        // in place first.
        config.setSecurity(new SecurityConfig());
        readSecurity(root.element("security"), config);

        return config;
    }

    /**
     * Each header element is optional, and a missing element leaves the matching config value and
     * flag untouched. An unknown side or mode raises IOException. Mode text is matched ignoring
     * case, but side and ioDirection are case-sensitive. Any ioDirection other than the two listed
     * strings maps to 2, so "DataOut" and also "dataout" both become 2.
     */
    private void parseProtocolHeaders(WSProtocolConfig config, Element headers) throws IOException {
        String side = headers.elementText("side");
        if (side != null) {
            if ("server".equals(side)) {
                this.isServer = true;
            } else if ("client".equals(side)) {
                this.isServer = false;
            } else {
                throw new IOException("Unrecognized server/client side!");
            }
        }
        String protocolName = headers.elementText("protocolName");
        if (protocolName != null) {
            config.setProtocolName(protocolName);
        }
        String mode = headers.elementText("mode");
        if (mode != null) {
            if ("synchronous".equalsIgnoreCase(mode)) {
                config.setMode(0);
                this.isAsyn = false;
            } else if ("asynchronous".equalsIgnoreCase(mode)) {
                config.setMode(1);
                this.isAsyn = true;
            } else if ("pseudo-asynchronous".equalsIgnoreCase(mode)) {
                config.setMode(2);
                this.isAsyn = false;
            } else {
                throw new IOException("Unrecognized protocol mode: " + mode);
            }
        }

        String ioDirection = headers.elementText("ioDirection");
        if (ioDirection != null) {
            if ("DataIn/DataOut".equals(ioDirection)) {
                config.setIODirection(0);
            } else if ("DataIn".equals(ioDirection)) {
                config.setIODirection(1);
            } else {
                config.setIODirection(2);
            }
        }

        String id = headers.elementText("id");
        if (id != null) {
            config.setID(id);
        }
        // Runs even when side was absent, so the config then receives whatever isServer held from
        // the previous call.
        config.setServerSide(this.isServer);
    }

    /**
     * Protocol is stored as read, or null if absent. Missing or empty bidirectional text gives
     * false; otherwise Boolean.valueOf decides, so "TRUE" gives true and "yes" gives false. Key
     * and trust stores each get a new KeyStoreConfig that readStore fills.
     */
    private void readSecurity(Element security, WSProtocolConfig config) {
        SecurityConfig securityConfig = config.getSecurity();
        String protocol = security.elementText("protocol");
        securityConfig.setProtocol(protocol);
        String bidString = security.elementText("bidirectional");
        securityConfig.setBidirectional((bidString != null && !"".equals(bidString)) ? Boolean.valueOf(bidString) : false);
        securityConfig.setKeyStore(new KeyStoreConfig());
        readStore(security.element("keyStore"), securityConfig.getKeyStore());
        securityConfig.setTrustStore(new KeyStoreConfig());
        readStore(security.element("trustStore"), securityConfig.getTrustStore());

    }

    /**
     * Copies the path, keyMainPass, keyPass and type child texts into the store, with absent
     * children stored as null. The element itself must exist, since el is dereferenced directly.
     */
    private void readStore(Element el, KeyStoreConfig keyStore) {
        String path = el.elementText("path");
        keyStore.setPath(path);
        String keyMainPass = el.elementText("keyMainPass");
        keyStore.setKeyMainPass(keyMainPass);
        String keyPass = el.elementText("keyPass");
        keyStore.setKeyPass(keyPass);
        String type = el.elementText("type");
        keyStore.setType(type);
    }

    /**
     * Resets isJMSGround on every call, then branches on isServer, which parseProtocolHeaders has
     * already set. Server configs read serverType (except under JMS), wsSecurity, deployedUDDI and
     * service ids. Client configs read LocationDepend, and only under JMS. Elements common to both
     * sides are read afterwards.
     */
    private void parseCommon(Element commen, WSProtocolConfig config) {
        WSBaseConfig bc = config.getCommonConfig();
        String groundProtocol = commen.elementText("GroundProtocol");
        // Without this reset, a config with no GroundProtocol element would inherit the JMS flag
        // from the previous read.
        this.isJMSGround = false;
        if (groundProtocol != null) {
            // The comparison is exact and case-sensitive, so "JMS" is stored as the ground
            // protocol but does not switch on the JMS branches.
            if (("jms").equals(groundProtocol)) {
                this.isJMSGround = true;
            }
            bc.setGroundProtocol(groundProtocol);
        }

        if (this.isServer) {
            if (!this.isJMSGround) {
                String serverType = commen.elementText("serverType");
                // Falls back to the capitalised element name; if neither element exists, null is
                // stored.
                if (serverType == null) {
                    serverType = commen.elementText("ServerType");
                }
                bc.setServerType(serverType);
            }

            String wsSecurity = commen.elementText("wsSecurity");
            if (wsSecurity != null) {
                bc.setWsSecurity(wsSecurity);
            }
            String uddi = commen.elementText("deployedUDDI");
            // Only the exact text "true" sets the flag. Anything else, including a missing
            // element, stores false.
            if ("true".equals(uddi)) {
                bc.setDeployedUDDI(true);
            } else {
                bc.setDeployedUDDI(false);
            }
            // Accepts two forms. Comma-separated text such as "A,B" adds "A" and "B"; the pieces
            // are not trimmed, so "A, B" adds " B". When the text is blank, which covers
            // whitespace between nested children, each serviceid child of each serviceids element
            // is added instead, and empty ones are skipped. Ids are appended to the list the
            // config already holds.
            String elementText = commen.elementText("serviceids");
            List<String> serviceids = bc.getServiceids();
            if(elementText!=null && elementText.trim().length()>0){
                String[] split = elementText.split(",");
                for(String str:split){
                    serviceids.add(str);
                }
            }else {
                List<Element> servicds = commen.elements("serviceids");
                if (servicds.size() > 0) {
                    for(Element id:servicds){
                        List<Element> elements = id.elements("serviceid");
                        if (elements.size() > 0) {
                            for(Element ele:elements) {
                                String serviceid = ele.getText();
                                if(serviceid!=null && serviceid.length()>0) {
                                    serviceids.add(serviceid);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (this.isJMSGround) {
                String locationDepend = commen.elementText("LocationDepend");
                if (locationDepend != null) {
                    // Matched ignoring case, so "TRUE" gives true. An absent element leaves the
                    // config's value unchanged.
                    bc.setLocationDepend("true".equalsIgnoreCase(locationDepend));
                }
            }
        }
        String portType = commen.elementText("portType");
        if (portType != null) {
            bc.setPortType(portType);
        }

        String isSOAP12 = commen.elementText("isSOAP12");
        if (isSOAP12 != null) {
            // Trimmed and then parsed case-insensitively, so " True " gives true and any other
            // text gives false.
            bc.setSOAP12(Boolean.parseBoolean(isSOAP12.trim()));
        }

        String wsType = commen.elementText("wsType");
        if (wsType != null) {
            bc.setWsType(wsType);
        }
        // "uri" takes precedence over "wsdlURI". The setter is called even when both are missing,
        // storing null.
        String wsdlURI = commen.elementText("uri");
        if (wsdlURI == null) {
            wsdlURI = commen.elementText("wsdlURI");
        }
        bc.setWsdlURI(wsdlURI);
        // Only the exact text "true" enables auto-assembly, and a missing element leaves the
        // current value.
        String autoAssemble = commen.elementText("autoAssemble");
        if(autoAssemble!=null){
            bc.setAutoAssemble("true".equals(autoAssemble));
        }
    }

    /**
     * Mirrors parseResponse, but reads the operation for clients and reads the HTTP header list
     * only for a non-JMS client. Each JMS setting is copied only when its element is present, so
     * absent settings keep the config's defaults.
     */
    private void parseRequest(Element request, WSProtocolConfig config) {
        WSBaseConfig cfg = config.getReqConfig();

        if (!this.isServer) {
            String operation = request.elementText("operation");
            if (operation != null) {
                cfg.setOperation(operation);
            }
        }
        if (isJMSGround) {
            String jndiContextFactory = request.elementText("JNDIContextFactory");
            if (jndiContextFactory != null) {
                cfg.setJndiContextFactory(jndiContextFactory);
            }
            String providerURL = request.elementText("ProviderURL");
            if (providerURL != null) {
                cfg.setProviderUrl(providerURL);
            }
            String connectionFactory = request.elementText("ConnectionFactory");
            if (connectionFactory != null) {
                cfg.setConnectionFactory(connectionFactory);
            }
            String queueName = request.elementText("QueueName");
            if (queueName != null) {
                cfg.setQueueName(queueName);
            }
            String pkgs = request.elementText("Pkgs");
            if (pkgs != null) {
                cfg.setPkgs(pkgs);
            }
            String authentication = request.elementText("Authentication");
            if (authentication != null) {
                cfg.setAuthentication(authentication);
            }
            String principal = request.elementText("Principal");
            if (principal != null) {
                cfg.setPrincipal(principal);
            }
            String credential = request.elementText("Credential");
            if (credential != null) {
                cfg.setCredential(credential);
            }

            // Blank text is ignored. Non-numeric text makes Integer.parseInt throw
            // NumberFormatException out of read. A negative count is dropped, leaving the existing
            // value.
            String sessioncount = request.elementText("SessionCount");
            if (sessioncount != null && !(sessioncount.trim().equals(""))) {
                int scount = Integer.parseInt(sessioncount);
                if (scount >= 0){
                    cfg.setSessioncount(scount);
                }
            }
        }

        String propHeader = request.elementText("headerStr");
        // parseHeader returns null for absent, empty or malformed text, and the config's property
        // header is then left as it was.
        Map<String, String> header = parseHeader(propHeader);
        if (header != null) {
            cfg.setPropHeader(header);
        }

        String encoding = request.elementText("encoding");
        if (encoding != null) {
            cfg.setEncoding(encoding);
        }
        if (!isServer && !isJMSGround) {
            readHttpHeader(request, cfg);
        }
    }

    /**
     * Each advance child contributes one key/value pair. Pairs whose value is missing or blank are
     * skipped, while the key is passed on unchecked and may be null. The advanced element itself
     * must be present.
     */
    private void parseProtocolAdvanced(WSProtocolConfig config, Element advance) {
        List<Element> list = advance.elements("advance");
        if (list.size() > 0) {
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                Element el = (Element) it.next();
                String attrName = el.elementText("advancedParamKey");
                String attrValue = el.elementText("advancedParamValue");
                if (attrValue != null && attrValue.trim().length() > 0) {
                    config.addAdvancedParam(attrName, attrValue);
                }
            }
        }
    }


    /**
     * Same JMS and headerStr handling as parseRequest, without an operation. The HTTP header list
     * is read here only for a non-JMS server.
     */
    private void parseResponse(Element response, WSProtocolConfig config) {
        WSBaseConfig cfg = config.getRespConfig();

        if (isJMSGround) {
            String jndiContextFactory = response.elementText("JNDIContextFactory");
            if (jndiContextFactory != null) {
                cfg.setJndiContextFactory(jndiContextFactory);
            }
            String providerURL = response.elementText("ProviderURL");
            if (providerURL != null) {
                cfg.setProviderUrl(providerURL);
            }
            String connectionFactory = response.elementText("ConnectionFactory");
            if (connectionFactory != null) {
                cfg.setConnectionFactory(connectionFactory);
            }
            String queueName = response.elementText("QueueName");
            if (queueName != null) {
                cfg.setQueueName(queueName);
            }
            String pkgs = response.elementText("Pkgs");
            if (pkgs != null) {
                cfg.setPkgs(pkgs);
            }
            String authentication = response.elementText("Authentication");
            if (authentication != null) {
                cfg.setAuthentication(authentication);
            }
            String principal = response.elementText("Principal");
            if (principal != null) {
                cfg.setPrincipal(principal);
            }
            String credential = response.elementText("Credential");
            if (credential != null) {
                cfg.setCredential(credential);
            }

            String sessioncount = response.elementText("SessionCount");
            if (sessioncount != null && !(sessioncount.trim().equals(""))) {
                int scount = Integer.parseInt(sessioncount);
                if (scount >= 0){
                    cfg.setSessioncount(scount);
                }
            }
        }

        String propHeader = response.elementText("headerStr");
        Map<String, String> header = parseHeader(propHeader);
        if (header != null) {
            cfg.setPropHeader(header);
        }
        String encoding = response.elementText("encoding");
        if (encoding != null) {
            cfg.setEncoding(encoding);
        }
        if (isServer && !isJMSGround) {
            readHttpHeader(response, cfg);
        }
    }

    /**
     * A null element is tolerated and adds nothing. Each header child's name and value go to
     * addHeader, with null for a missing child.
     */
    private void readHttpHeader(Element request, WSBaseConfig config) {
        if (request != null) {
            List<Element> headerExtends = request.elements("header");
            for (Iterator it = headerExtends.iterator(); it.hasNext(); ) {
                Element el = (Element) it.next();
                String name = el.elementText("name");
                String value = el.elementText("value");
                config.addHeader(name, value);
            }
        }
    }

    /**
     * Splits on ';' and cuts each piece at its first '=', trimming both sides; for example "a =
     * 1;b=x=y" gives a→"1" and b→"x=y". A trailing ';' is harmless because split drops trailing
     * empty strings. A piece with no '=', or with '=' first or last (including an empty piece from
     * ";;"), prints the stack trace and discards every pair by returning null. A later duplicate
     * key overwrites an earlier one.
     */
    private Map<String, String> parseHeader(String propHeader) {
        Map<String, String> header = null;
        if (propHeader != null && !"".equals(propHeader)) {
            header = new HashMap<String, String>();
            try {
                String[] props = propHeader.split(";");
                if (props != null && props.length > 0) {
                    for (String prop : props) {
                        int eqIndex = prop.indexOf("=");
                        if (eqIndex == -1 || eqIndex == 0 || eqIndex == (prop.length() - 1)) {
                            throw new Exception("PropHeader doesnot match the format: \"A=B[;C=D]\"");
                        }
                        header.put(prop.substring(0, eqIndex).trim(), prop.substring(eqIndex + 1).trim());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                header = null;
            }
        }
        return header;
    }

    /**
     * Creates all six section elements up front, so each appears in the output even when left
     * empty, then fills them in the same order as read. writeProtocolHeaders must precede
     * writeCommon because it sets isServer, and writeCommon sets the isJMSGround flag that the
     * request, response and advanced writers test.
     */
    @Override
    public void write(WSProtocolConfig config, Writer writer) throws IOException {
        Element root = DocumentHelper.createElement("protocol");
        Document document = DocumentHelper.createDocument(root);
        Element headers = root.addElement("headers");
        Element common = root.addElement("common");
        Element request = root.addElement("request");
        Element response = root.addElement("response");
        Element advanced = root.addElement("advanced");
        Element security = root.addElement("security");

        writeProtocolHeaders(config, headers);
        writeCommon(common, config);
        writeRequest(request, config);
        writeResponse(response, config);
        writeAdvanced(advanced, config);
        writeSecurity(config, security);

        FormatXmlUtils.format(document, writer);
    }

    /**
     * A mode of -1 writes no mode element. Values 0–2 map to the three mode names, and any other
     * value raises IOException. ioDirection values 0–2 map to their strings, and other values
     * write no element. A side element is always written.
     */
    private void writeProtocolHeaders(WSProtocolConfig config, Element headers) throws IOException {
        if (config.getProtocolName() != null) {
            headers.addElement("protocolName").addText(config.getProtocolName());
        }
        if (config.getID() != null) {
            headers.addElement("id").addText(config.getID());
        }
        if (config.getMode() != -1) {
            switch (config.getMode()) {
                case 0:
                    headers.addElement("mode").addText("synchronous");
                    this.isAsyn = false;
                    break;
                case 1:
                    headers.addElement("mode").addText("asynchronous");
                    this.isAsyn = true;
                    break;
                case 2:
                    headers.addElement("mode").addText("pseudo-asynchronous");
                    this.isAsyn = false;
                    break;
                default:
                    throw new IOException("Unrecognized protocol mode: " + config.getMode());
            }
        }

        switch (config.getIODirection()) {
            case 0:
                headers.addElement("ioDirection").addText(
                        "DataIn/DataOut");
                break;
            case 1:
                headers.addElement("ioDirection").addText(
                        "DataIn");
                break;
            case 2:
                headers.addElement("ioDirection").addText(
                        "DataOut");
            default:
                break;
        }

        // isServer is refreshed here before the later writers consult it. Side is written last,
        // which read accepts because it looks children up by name.
        this.isServer = config.getServerSide();
        if (this.isServer) {
            headers.addElement("side").addText("server");
        } else {
            headers.addElement("side").addText("client");
        }
    }

    /**
     * Mirrors parseCommon, but always writes isSOAP12 and autoAssemble as "true"/"false", and
     * always writes deployedUDDI on the server side. A read-then-write round trip can therefore
     * add elements the input lacked. The WSDL location is written under "uri", the name
     * parseCommon checks first.
     */
    private void writeCommon(Element commen, WSProtocolConfig config) {
        WSBaseConfig bc = config.getCommonConfig();

        String groundProtocol = bc.getGroundProtocol();
        if (groundProtocol != null) {
            commen.addElement("GroundProtocol").addText(groundProtocol);
        }

        // In contrast to the GroundProtocol element above, this check also runs when
        // groundProtocol is null, in which case the flag stays false.
        isJMSGround = false;
        if (("jms").equals(groundProtocol)) {
            isJMSGround = true;
        }

        if (isServer) {
            if (!this.isJMSGround) {
                String serverType = bc.getServerType();
                if (serverType != null) {
                    commen.addElement("serverType").addText(serverType);
                }
            }
            String wsSecurity = bc.getWsSecurity();
            if (wsSecurity != null) {
                commen.addElement("wsSecurity").addText(wsSecurity);
            }

            if (bc.isDeployedUDDI()) {
                commen.addElement("deployedUDDI").addText("true");
            } else {
                commen.addElement("deployedUDDI").addText("false");
            }
            // Ids are written in the nested serviceid form, never as comma text. Null or empty ids
            // are skipped. If every id is empty, an empty serviceids element is still written, and
            // parseCommon then adds nothing from it.
            List<String> serviceids = bc.getServiceids();
            if (serviceids.size() > 0) {
                Element svcs = commen.addElement("serviceids");
                for (String id:serviceids){
                    if(id!=null && id.length()>0) {
                        svcs.addElement("serviceid").addText(id);
                    }
                }

            }
        } else {
            // Written only for a JMS client, the same case in which parseCommon reads it.
            if (isJMSGround) {
                commen.addElement("LocationDepend").addText(
                        bc.isLocationDepend() ? "true"
                                : "false");
            }
        }
        String wsType = bc.getWsType();
        if (wsType != null) {
            commen.addElement("wsType").addText(wsType);
        }
        String portType = bc.getPortType();
        if (portType != null) {
            commen.addElement("portType").addText(portType);
        }
        String wsdlURI = bc.getWsdlURI();
        if (wsdlURI != null) {
            commen.addElement("uri").addText(wsdlURI);
        }
        String isSOAP12 = bc.isSOAP12() ? "true" : "false";
        commen.addElement("isSOAP12").addText(isSOAP12);

        commen.addElement("autoAssemble").addText(bc.isAutoAssemble()?"true":"false");
    }

    /**
     * Writes the operation only for clients and only when non-empty. The property-header map is
     * turned back into "A=B;C=D" text. JMS settings are written only under JMS, and the HTTP
     * header list only for a non-JMS client.
     */
    private void writeRequest(Element request, WSProtocolConfig config) {
        WSBaseConfig cfg = config.getReqConfig();

        if (!this.isServer) {

            String operation = cfg.getOperation();
            if (operation != null && !operation.equals("")) {
                request.addElement("operation").addText(operation);
            }
        }
        String encoding = cfg.getEncoding();
        if (encoding != null) {
            request.addElement("encoding").addText(encoding);
        }
        String propHeader = parseHeader(cfg.getPropHeader());
        if (propHeader != null) {
            request.addElement("headerStr").addText(propHeader);
        }
        if (isJMSGround) {
            if (cfg.getJndiContextFactory() != null) {
                request.addElement("JNDIContextFactory").addText(cfg.getJndiContextFactory());
            }
            if (cfg.getProviderUrl() != null) {
                request.addElement("ProviderURL").addText(cfg.getProviderUrl());
            }
            if (cfg.getConnectionFactory() != null) {
                request.addElement("ConnectionFactory").addText(cfg.getConnectionFactory());
            }
            if (cfg.getQueueName() != null) {
                request.addElement("QueueName").addText(cfg.getQueueName());
            }
            // A count of 0 is omitted, so a later read finds no SessionCount and does not call
            // setSessioncount.
            if (cfg.getSessioncount() != 0) {
                request.addElement("SessionCount").addText(cfg.getSessioncount() + "");
            }
            if (cfg.getAuthentication() != null) {
                request.addElement("Authentication").addText(cfg.getAuthentication());
            }
            if (cfg.getCredential() != null) {
                request.addElement("Credential").addText(cfg.getCredential());
            }
            if (cfg.getPrincipal() != null) {
                request.addElement("Principal").addText(cfg.getPrincipal());
            }
            if (cfg.getPkgs() != null) {
                request.addElement("Pkgs").addText(cfg.getPkgs());
            }
        }

        if (!isServer && !isJMSGround) {
            writeHeaders(cfg, request);
        }
    }

    /**
     * Under JMS nothing is written, leaving the advanced element empty. Otherwise an
     * HttpAdvancedParams is installed when missing before the pairs are written.
     */
    private void writeAdvanced(Element advance, WSProtocolConfig config) {
        if (this.isJMSGround) {
            return;
        }
        HttpAdvancedParams adv = config.getAdvancedParams();
        if (adv == null) {
            config.setAdvancedParams(new HttpAdvancedParams());
        }
        writeProtocoladvanced(config, advance);

    }


    /**
     * Emits one advance element with key and value for each property key. Order follows the
     * Properties enumeration, not insertion order. Keys are cast to String, so a non-String key
     * throws ClassCastException.
     */
    private void writeProtocoladvanced(WSProtocolConfig config,
                                       Element advance) {
        Properties bc = config.getAdvanced();
        Enumeration en = bc.keys();
        while (en.hasMoreElements()) {
            Element el = advance.addElement("advance");
            String key = (String) en.nextElement();

            el.addElement("advancedParamKey").addText(key);
            String value = bc.getProperty(key);
            el.addElement("advancedParamValue").addText(value);
        }
    }

    /**
     * Same encoding, headerStr and JMS handling as writeRequest, without an operation. The HTTP
     * header list is written here only for a non-JMS server.
     */
    private void writeResponse(Element response, WSProtocolConfig config) {
        WSBaseConfig cfg = config.getRespConfig();

        String encoding = cfg.getEncoding();
        if (encoding != null) {
            response.addElement("encoding").addText(encoding);
        }

        String propHeader = parseHeader(cfg.getPropHeader());
        if (propHeader != null) {
            response.addElement("headerStr").addText(propHeader);
        }

        if (isJMSGround) {
            if (cfg.getJndiContextFactory() != null) {
                response.addElement("JNDIContextFactory").addText(cfg.getJndiContextFactory());
            }
            if (cfg.getProviderUrl() != null) {
                response.addElement("ProviderURL").addText(cfg.getProviderUrl());
            }
            if (cfg.getConnectionFactory() != null) {
                response.addElement("ConnectionFactory").addText(cfg.getConnectionFactory());
            }
            if (cfg.getQueueName() != null) {
                response.addElement("QueueName").addText(cfg.getQueueName());
            }
            if (cfg.getSessioncount() != 0) {
                response.addElement("SessionCount").addText(cfg.getSessioncount() + "");
            }
            if (cfg.getAuthentication() != null) {
                response.addElement("Authentication").addText(cfg.getAuthentication());
            }
            if (cfg.getCredential() != null) {
                response.addElement("Credential").addText(cfg.getCredential());
            }
            if (cfg.getPrincipal() != null) {
                response.addElement("Principal").addText(cfg.getPrincipal());
            }
            if (cfg.getPkgs() != null) {
                response.addElement("Pkgs").addText(cfg.getPkgs());
            }
        }

        if (isServer && !isJMSGround) {
            writeHeaders(cfg, response);
        }
    }

    /**
     * A null or empty map writes nothing. Otherwise each entry becomes a header element with name
     * and value children, in the map's iteration order.
     */
    private void writeHeaders(WSBaseConfig config, Element request) {
        if (config.getHeaders() == null || config.getHeaders().isEmpty())
            return;

        Iterator<Map.Entry<String, String>> iter = config.getHeaders().entrySet()
                .iterator();
        while (iter.hasNext()) {
            Element head = request.addElement("header");

            Map.Entry<String, String> entry = iter.next();
            head.addElement("name").addText(entry.getKey());
            head.addElement("value").addText(entry.getValue());

        }
    }

    /**
     * Appends "key=value;" for each entry and drops the final ';'; for example {a=1, b=2} becomes
     * "a=1;b=2", with pair order following the map's key set. A null or empty map gives null, so
     * no headerStr element is written.
     */
    private String parseHeader(Map<String, String> propHeader) {
        if (propHeader == null) {
            return null;
        } else if (propHeader.size() == 0) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            for (String key : propHeader.keySet()) {
                sb.append(key).append("=").append(propHeader.get(key)).append(";");
            }
            String str = sb.toString();
            return str.substring(0, str.length() - 1);
        }
    }

    /**
     * A null security config leaves the security element empty. Otherwise protocol and
     * bidirectional are always written, the latter as "true"/"false". Store sections are written
     * only for non-null stores.
     */
    private void writeSecurity(WSProtocolConfig config, Element security) {
        if (config.getSecurity() != null) {
            _writeAttribute("protocol", config.getSecurity().getProtocol(), security);
            _writeAttribute("bidirectional", Boolean.toString(config.getSecurity().isBidirectional()), security);
            if (config.getSecurity().getKeyStore() != null) {
                Element keyStore = security.addElement("keyStore");
                _writeAttribute("path", config.getSecurity().getKeyStore().getPath(), keyStore);
                _writeAttribute("keyMainPass", config.getSecurity().getKeyStore().getKeyMainPass(), keyStore);
                _writeAttribute("keyPass", config.getSecurity().getKeyStore().getKeyPass(), keyStore);
                _writeAttribute("type", config.getSecurity().getKeyStore().getType(), keyStore);
            }
            KeyStoreConfig trustStore = config.getSecurity().getTrustStore();
            if (trustStore != null) {
                Element trust = security.addElement("trustStore");
                _writeAttribute("path", trustStore.getPath(), trust);
                _writeAttribute("keyPass", trustStore.getKeyPass(), trust);
                _writeAttribute("type", trustStore.getType(), trust);
            }
        }
    }

    /**
     * Null becomes empty text, so the element is always present. On a later read, readSecurity and
     * readStore therefore get "" rather than null for such values.
     */
    private void _writeAttribute(String name, String value, Element security) {
        value = value == null ? "" : value;
        security.addElement(name).addText(value);
    }

    /**
     * Round-trips one configuration: sets the ESB configuration root and reloads it, reads a
     * protocol XML file, and writes the parsed config back out to another file.
     */
    public static void main(String[] args) throws Exception {
        ESBConfig.setRoot("E:\\devuser\\SmartESB\\configs\\in_conf");
        ESBConfig.getConfig().reload();
        WSProtocolProcessor processor = new WSProtocolProcessor();
        WSProtocolConfig config = processor.read(new FileReader(new File("E:\\管控 平台\\protocol\\wsIn.xml")));
        processor.write(config, new FileWriter(new File("e:\\wsIn.xml")));
    }
}
