/*
 * Converts an HTTP channel protocol definition between its XML form and an HTTPProtocolConfig
 * object, in both directions. Reading parses the text with dom4j and fills the config one section
 * at a time: headers, request, response, common, advanced and security. It then derives the
 * trust-store flag from the advanced parameters. Writing builds a new protocol element tree from a
 * config and hands it to FormatXmlUtils for output. In both directions the headers section is
 * handled first because it sets the instance fields isServer and isAsyn, which decide what the
 * request, response and common steps read or write; concurrent calls on one processor would
 * overwrite each other's flags.
 */
package com.dc.esb.container.protocol.http;

import com.dc.esb.container.core.protocol.AdvancedProtocolProcessor;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class HTTPProtocolProcessor extends AdvancedProtocolProcessor implements ProtocolProcessor<HTTPProtocolConfig> {

    /**
     * Shared between the headers step and the later request and response steps.
     * parseProtocolHeaders sets it during read and writeProtocolHeaders during write, and it keeps
     * its value across calls, so a document with no side element takes the previous call's value.
     */
    private boolean isServer = false;
    /**
     * True only for mode "asynchronous"; synchronous and pseudo-asynchronous both leave it false.
     * It also persists between calls, so a document with no mode, or a config with mode -1 on
     * write, keeps the last value.
     */
    private boolean isAsyn = false;

    /**
     * Manual round-trip check. It loads the ESB configuration from a fixed root directory and
     * reads a protocol XML resource stored beside this class. It prints the resulting config, then
     * writes it back to a string and prints the XML so the two can be compared.
     */
    public static void main(String[] args) throws Exception {
        ESBConfig.setRoot("G:\\20161116_sp1\\SmartESB\\configs\\in_conf");
        ESBConfig.getConfig().reload();
        HTTPProtocolProcessor processor = new HTTPProtocolProcessor();
        FileReader reader = new FileReader(new File(HTTPProtocolProcessor.class.getResource("httpChannelin4301.xml").toURI()));
        System.out.println("----------------");
        HTTPProtocolConfig config = processor.read(reader);
        reader.close();
        System.out.println(config.toString());
        Writer writer = new StringWriter();
        processor.write(config, writer);
        System.out.println(writer.toString());
    }

    /**
     * Order matters here. parseProtocolHeaders must run first to set isServer and isAsyn, and
     * checkTrustStoreEnable must come after both parseProtocolAdvanced, whose parameters it reads,
     * and readSecurity, whose security object it updates. The headers, request, response, advanced
     * and security elements are used without null checks, and so is common in non-asynchronous
     * mode; if one is missing the result is a NullPointerException rather than an IOException. An
     * unknown side or mode becomes an IOException.
     */
    @Override
    public HTTPProtocolConfig read(Reader reader) throws IOException {
        HTTPProtocolConfig config = new HTTPProtocolConfig();
         SAXReader tcpReader = new SAXReader();
         // 禁止解析外部实体
         try {
             // Turns off external general and parameter entity expansion. If the parser rejects a
             // feature, the stack trace is printed, any later setFeature call in this block is
             // skipped, and parsing still goes ahead.
             tcpReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
             tcpReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         } catch (SAXException e) {
             e.printStackTrace();
         }
         Document doc = null;
         try {
             doc = tcpReader.read(reader);
         } catch (DocumentException e) {
                 // Keeps the parse error as the cause, so callers only have to handle IOException
                 // from read.
                 throw new IOException(e.getMessage(), e);
            }
         // If the document fails to parse, an IOException is thrown before this line.
         Element root = doc.getRootElement();
         // Must run before the next three calls because it sets isServer and isAsyn.
         parseProtocolHeaders(config,root);
         readHTTPRequest(config, root);
         readHTTPResponse(config, root);
         // Asynchronous documents skip this step, so their common element is only needed for the
         // server request serverType fallback.
         readHTTPCommon(root,config);
        /**
         * 解析高级配置
         */
         parseProtocolAdvanced(config, root);
         readSecurity(root, config);
         // Runs last because it reads the parameters filled by parseProtocolAdvanced and writes
         // into the security object that readSecurity populated.
         checkTrustStoreEnable(config);
         return config;
    }
    /**
     * Copies each advance entry's key and value into the config's advanced parameters. The root
     * must contain an advanced element, because element("advanced") returns null when it is absent
     * and the chained elements call would then fail.
     */
    public void parseProtocolAdvanced(HTTPProtocolConfig config, Element advance) {
        List<Element> list = advance.element("advanced").elements("advance");
        if (list.size() > 0) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Element el = (Element) it.next();
                String attrName = el.elementText("advancedParamKey");
                String attrValue = el.elementText("advancedParamValue");
                // Entries with a missing or whitespace-only value are dropped; for example, "  "
                // trims to length 0 and is skipped. The key is not checked.
                if (attrValue != null &&  attrValue.trim().length()>0) {
                    config.addAdvancedParam(attrName, attrValue);
                }
            }
        }
    }
    
    /**
     * Maps the side, mode and ioDirection texts to config values and copies protocolName and id.
     * Side is matched case-sensitively, while mode is matched ignoring case. The headers element
     * itself must exist.
     */
    private void parseProtocolHeaders(HTTPProtocolConfig config, Element root) throws IOException {
    	Element headers = root.element("headers");
    	// side
    	String side = headers.elementText("side");
    	// An absent side element skips the check entirely. Only the exact texts "server" and
    	// "client" are accepted, so "Server" throws.
    	if (side != null) {
    	    if("server".equals(side))
                isServer =true;
            else if("client".equals(side))
                isServer = false;
            else
                throw new IOException("Unrecognized server/client side!");
      }
        // Set unconditionally, so with no side element the config gets whatever isServer already
        // held (false on a new processor).
        config.setServerSide(isServer);
    	
    	// protocolName
    	String protocolName = headers.elementText("protocolName");
    	if (protocolName != null) {
    		config.setProtocolName(protocolName);
    	}
    	// mode
    	String mode = headers.elementText("mode");
    	if (mode != null) {
			// Mode codes are synchronous 0, asynchronous 1 and pseudo-asynchronous 2. For example,
			// "Asynchronous" matches and yields mode 1 with isAsyn true, while an unknown word
			// such as "batch" throws IOException.
			if ("synchronous".equalsIgnoreCase(mode)) {
				config.setMode(0);
				isAsyn =false;
			} else if ("asynchronous".equalsIgnoreCase(mode)) {
				config.setMode(1);
				isAsyn = true;
			} else if ("pseudo-asynchronous".equalsIgnoreCase(mode)) {
				config.setMode(2);
				isAsyn =false;
			} else {
				throw new IOException("Unrecognized protocol mode: " + mode);
			}
		}
    	// ioDirection
    	String ioDirection = headers.elementText("ioDirection");
    	if (ioDirection != null) {
			// Exact match only: "DataIn/DataOut" gives 0, "DataIn" gives 1, and any other text,
			// including "DataOut" or a misspelling, gives 2.
			if("DataIn/DataOut".equals(ioDirection))
                config.setIODirection(0);
            else if("DataIn".equals(ioDirection))
                config.setIODirection(1);
            else
                config.setIODirection(2);
		}
        String id = headers.elementText("id");
        if(id != null)
            config.setID(id);
    }

    /**
     * Only a value that trims to "true" in any case enables the flag; for example, " TRUE " does.
     * A missing or different value explicitly sets it to false.
     */
    private void checkTrustStoreEnable(HTTPProtocolConfig config) {
        String property = config.getAdvanced().getProperty("truststoreDisable");
        boolean trustStoreDisable = (property != null && property.trim().equalsIgnoreCase("true"));
        config.getSecurity().setTrustStoreDisable(trustStoreDisable);
    }

	/**
	 * Both stores are replaced with new KeyStoreConfig objects before reading, so a missing
	 * keyStore or trustStore element still leaves an empty store object, not null. That in turn
	 * makes write emit both store elements.
	 */
	private void readSecurity(Element root, HTTPProtocolConfig config) {
        Element security = root.element("security");
        SecurityConfig securityConfig = config.getSecurity();
        String protocol = security.elementText("protocol");
        securityConfig.setProtocol(protocol);
        String bidString = security.elementText("bidirectional");
        // Missing or empty text means false. Otherwise Boolean.valueOf is used, which accepts only
        // "true" in any case, so "yes" or "1" also give false.
        securityConfig.setBidirectional((bidString != null && !"".equals(bidString))? Boolean.valueOf(bidString):false );
        securityConfig.setKeyStore(new KeyStoreConfig());
        Element keyStore = security.element("keyStore");
        readStore(keyStore,securityConfig.getKeyStore());
        securityConfig.setTrustStore(new KeyStoreConfig());
        Element trustStore = security.element("trustStore");
        readStore(trustStore,securityConfig.getTrustStore());
    }

    /**
     * Does nothing for a null element. Otherwise dom4j's elementText returns null for an absent
     * child, so any missing field is set to null on the store.
     */
    private void readStore(Element el, KeyStoreConfig keyStore) {
        if (el != null) {
            String path = el.elementText("path");
            keyStore.setPath(path);
            String keyMainPass = el.elementText("keyMainPass");
            keyStore.setKeyMainPass(keyMainPass);
            String keyPass = el.elementText("keyPass");
            keyStore.setKeyPass(keyPass);
            String type = el.elementText("type");
            keyStore.setType(type);
        }
    }

    /**
     * 读取http请求报文体的信息
     * @param config
     * @param root
     */
    private void readHTTPRequest(HTTPProtocolConfig config, Element root) {
        // In server mode the request section reads serverType from request, falling back to the
        // common element. Only server mode
        // reads action, and only client mode reads request headers.
        Element request = root.element("request");
        // The values go into the config's request HTTPBaseConfig. Which children are read depends
        // on the isServer and isAsyn values set earlier by parseProtocolHeaders.
        HTTPBaseConfig bc = config.getReqConfig();
        if (isServer){
            // The request uri is read only in asynchronous mode; in the other modes the URI comes
            // from common through readHTTPCommon.
            if(isAsyn ){
                String uri = request.elementText("uri");
                if (uri != null) {
                    bc.setURI(uri);
                }
            }
            String method = request.elementText("method");
            if (method != null) {
                bc.setMethod(method);
            }
            // When request has no serverType, a missing common element throws NullPointerException
            // here, even when readHTTPCommon would not look at it.
            String  serverType = request.elementText("serverType");
            if (serverType == null)
                serverType = root.element("common").elementText("serverType");
            if (serverType !=null){
                bc.setServerType(serverType);
            }
            String encoding = request.elementText("encoding");
            if (encoding != null) {
                bc.setEncoding(encoding);
            }
            // A missing or unrecognised action leaves the config's action unchanged. The three
            // names are matched ignoring case.
            String action = request.elementText("action");
            if ("toBytes".equalsIgnoreCase(action)) {
                bc.setAction(HTTPConstants.DEFAULT_ACTION_TOBYTES);
            } else if ("toString".equalsIgnoreCase(action)) {
                bc.setAction(HTTPConstants.DEFAULT_ACTION_TOSTRING);
            } else if ("toSerialize".equalsIgnoreCase(action)) {
                bc.setAction(HTTPConstants.DEFAULT_ACTION_TOSERIALIZE);
            }

        }else {
            if(isAsyn){
                String uri = request.elementText("uri");
                if (uri != null) {
                    bc.setURI(uri);
                }
            }

            String method = request.elementText("method");
            if (method != null) {
                bc.setMethod(method);
            }
            String encoding = request.elementText("encoding");
            if (encoding != null) {
                bc.setEncoding(encoding);
            }
            // Only the client branch reads request header entries.
            readHttpHeader(request,config.getReqConfig());

        }
    }


    /**
     * 读取http应答报文体的信息
     * @param config
     * @param root
     */
    private void readHTTPResponse(HTTPProtocolConfig config, Element root) {
        Element response = root.element("response");
        HTTPBaseConfig bc = config.getRespConfig();
        // There are four branches. Server async reads uri, method, encoding and action; server
        // non-async reads contentType, encoding and action; both server branches then read header
        // entries. Client async reads serverType along with uri, method, encoding and action, and
        // client non-async reads only encoding and action.
        if (isServer){
             if (isAsyn) {
                 String uri = response.elementText("uri");
                 if (uri != null) {
                     bc.setURI(uri);
                 }
                 String method = response.elementText("method");
                 if (method != null) {
                     bc.setMethod(method);
                 }
                 String encoding = response.elementText("encoding");
                 if (encoding != null) {
                     bc.setEncoding(encoding);
                 }
                 String action = response.elementText("action");
                 if ("toBytes".equalsIgnoreCase(action)) {
                     bc.setAction(HTTPConstants.DEFAULT_ACTION_TOBYTES);
                 } else if ("toString".equalsIgnoreCase(action)) {
                     bc.setAction(HTTPConstants.DEFAULT_ACTION_TOSTRING);
                 } else if ("toSerialize".equalsIgnoreCase(action)) {
                     bc.setAction(HTTPConstants.DEFAULT_ACTION_TOSERIALIZE);
                 }
             } else {
                String contentType = response.elementText("contentType");
                if (contentType != null) {
                    bc.setContentType(contentType);
                }
                String encoding = response.elementText("encoding");
                if (encoding != null) {
                    bc.setEncoding(encoding);
                }
                String action = response.elementText("action");
                if ("toBytes".equalsIgnoreCase(action)) {
                    bc.setAction(HTTPConstants.DEFAULT_ACTION_TOBYTES);
                } else if ("toString".equalsIgnoreCase(action)) {
                    bc.setAction(HTTPConstants.DEFAULT_ACTION_TOSTRING);
                } else if ("toSerialize".equalsIgnoreCase(action)) {
                    bc.setAction(HTTPConstants.DEFAULT_ACTION_TOSERIALIZE);
                }
            }      readHttpHeader(response,bc);
        }else if(isAsyn ){
            String uri = response.elementText("uri");
            if (uri != null) {
                bc.setURI(uri);
            }
            String method = response.elementText("method");
            if (method != null) {
                bc.setMethod(method);
            }
            // Unlike the server request, a client response has no fallback to common for
            // serverType.
            String  serverType = response.elementText("serverType");
            if (serverType !=null){
                bc.setServerType(serverType);
            }
            String encoding = response.elementText("encoding");
            if (encoding != null) {
                bc.setEncoding(encoding);
            }
            String action = response.elementText("action");
            if ("toBytes".equalsIgnoreCase(action)) {
                bc.setAction(HTTPConstants.DEFAULT_ACTION_TOBYTES);
            } else if ("toString".equalsIgnoreCase(action)) {
                bc.setAction(HTTPConstants.DEFAULT_ACTION_TOSTRING);
            } else if ("toSerialize".equalsIgnoreCase(action)) {
                bc.setAction(HTTPConstants.DEFAULT_ACTION_TOSERIALIZE);
            }
        }else {
            String encoding = response.elementText("encoding");
            if (encoding != null) {
                bc.setEncoding(encoding);
            }
            String action = response.elementText("action");
            if ("toBytes".equalsIgnoreCase(action)) {
                bc.setAction(HTTPConstants.DEFAULT_ACTION_TOBYTES);
            } else if ("toString".equalsIgnoreCase(action)) {
                bc.setAction(HTTPConstants.DEFAULT_ACTION_TOSTRING);
            } else if ("toSerialize".equalsIgnoreCase(action)) {
                bc.setAction(HTTPConstants.DEFAULT_ACTION_TOSERIALIZE);
            }
        }

    }
    /**
     * Adds each header child's name and value to the given config in document order. A null
     * element, or one with no header children, adds nothing, and an absent name or value child is
     * passed on as null.
     */
    private void readHttpHeader(Element request,HTTPBaseConfig config){
        if (request !=null){
          List<Element> headerExtends = request.elements("header");
            if (headerExtends.size() > 0) {
                Iterator it=headerExtends.iterator();
                while(it.hasNext()){
                    Element el = (Element)it.next();
                    String name = el.elementText("name");
                    String value = el.elementText("value");
                    config.addHeader(name,value);
                }
            }
        }
    }
    /**
     * Writes one header element, with name and value children, for each map entry in the map's
     * iteration order. A null or empty map writes nothing.
     */
    private void writeHeaders(HTTPBaseConfig config,Element el){
        if (config.getHeaders() !=null && !config.getHeaders().isEmpty()) {
            Iterator<Map.Entry<String, String>> iter = config.getHeaders().entrySet().iterator();
            while (iter.hasNext()) {
                Element headerExtend = el.addElement("header");
                Map.Entry<String,String>entry =iter.next();
                headerExtend.addElement("name").addText( entry.getKey());
                headerExtend.addElement("value").addText(entry.getValue());
            }
        }
    }
    /**
     * 读取http common里面的参数信息，非异步模式下读取其中的uri
     * @param root
     * @param config
     */
    private void readHTTPCommon(Element root, HTTPProtocolConfig config) {
        // In asynchronous mode the URIs are kept in the request and response sections instead.
        // Otherwise the common element must exist.
        if (!isAsyn){
            Element common = root.element("common");
            String uri = common.elementText("uri");
            if (uri !=null){
                config.getCommonConfig().setURI(uri);
            }
        }
    }


    /**
     * The section elements are created in a fixed order (headers, request, common, response,
     * advanced, security), so the output order does not depend on the order in which they are
     * filled. Any IOException, such as an empty URI in asynchronous mode, is thrown before
     * formatting, so in that case nothing reaches the writer.
     */
    @Override
    public void write(HTTPProtocolConfig config, Writer writer) throws IOException {
        Element root = DocumentHelper.createElement("protocol");
        Document document = DocumentHelper.createDocument(root);
        Element headers = root.addElement("headers");
        Element request = root.addElement("request");
        Element common = root.addElement("common");
        Element response = root.addElement("response");
        Element advanced =  root.addElement("advanced");
        Element security = root.addElement("security");
        // Must stay first, because it updates isAsyn and isServer for the writers that follow.
        writeProtocolHeaders(config, headers);
        writeHTTPCommon(config, common);
        writeHTTPRequest(config,request);
        writeHTTPResponse(config,response);
        writeSecurity(config,security);
        writeProtocoladvanced(config, advanced);

        FormatXmlUtils.format(document, writer);
    }
    /**
     * Writes every advanced property as an advance entry. Properties.keys enumerates in hash-table
     * order, so the output order need not match the order the entries were read in. The cast
     * assumes every key is a String.
     */
    private void writeProtocoladvanced(HTTPProtocolConfig config, Element advance){
        Properties bc = config.getAdvanced();
        Enumeration en = bc.keys();
        while(en.hasMoreElements()){
            Element el = advance.addElement("advance");
            String key=(String)en.nextElement();
            el.addElement("advancedParamKey").addText(key);
            String value = bc.getProperty(key);
            el.addElement("advancedParamValue").addText(value);
        }
    }
    private void writeProtocolHeaders(HTTPProtocolConfig config, Element headers) throws IOException {
        if(config.getProtocolName() != null) {
            headers.addElement("protocolName").addText(config.getProtocolName());
        }
        if(config.getID() != null)
            headers.addElement("id").addText(config.getID());
        // Mode -1 writes no mode element and leaves isAsyn as it was; any value outside 0 to 2
        // throws IOException.
        if (config.getMode() != -1){
        	switch(config.getMode()){
    		case 1:
    			headers.addElement("mode").addText("asynchronous");
    			isAsyn = true;
    			break;
    		case 0:
    			headers.addElement("mode").addText("synchronous");
    			isAsyn = false;
    			break;
    		case 2:
    			headers.addElement("mode").addText("pseudo-asynchronous");
    			isAsyn = false;
    			break;
    		default:
    			throw new IOException("Unrecognized protocol mode: " + config.getMode());
    		}
        }
    	
    	// There is no default branch, so a direction outside 0 to 2 writes no ioDirection element,
    	// and a later read then does not call setIODirection.
    	switch (config.getIODirection()) {
		case 1:
			headers.addElement("ioDirection").addText("DataIn");			
			break;
		case 0:
			headers.addElement("ioDirection").addText("DataIn/DataOut");
			break;
		case 2:
			headers.addElement("ioDirection").addText("DataOut");
			break;
		}

        // Side is always written, taken from the config's getServerSide. isServer is refreshed
        // here for the request and response writers.
        isServer = config.getServerSide();
        if(isServer){
            headers.addElement("side").addText("server");
        }else {
            headers.addElement("side").addText("client");
        }
    }

   /**
    * A null security object leaves the security element empty. Null texts become empty elements
    * through _writeAttribute, so a null path is read back as "" rather than null. The trust store
    * gets no keyMainPass element, so a later read sets that field to null.
    */
   private void  writeSecurity (HTTPProtocolConfig config,Element security ){
        if (config.getSecurity() !=null){
            _writeAttribute("protocol", config.getSecurity().getProtocol(), security);

            // Always written as "true" or "false", which readSecurity parses back to the same
            // value.
            _writeAttribute("bidirectional", Boolean.toString(config.getSecurity().isBidirectional()), security);
            if(config.getSecurity().getKeyStore()!=null){
                Element keyStore = security.addElement("keyStore");
                _writeAttribute("path", config.getSecurity().getKeyStore().getPath(), keyStore);
                _writeAttribute("keyMainPass", config.getSecurity().getKeyStore().getKeyMainPass(), keyStore);
                _writeAttribute("keyPass", config.getSecurity().getKeyStore().getKeyPass(), keyStore);
                _writeAttribute("type", config.getSecurity().getKeyStore().getType(), keyStore);
             }
            KeyStoreConfig trustStore = config.getSecurity().getTrustStore();
            if(trustStore!=null){
                Element trust = security.addElement("trustStore");
                _writeAttribute("path", trustStore.getPath(), trust);
                _writeAttribute("keyPass", trustStore.getKeyPass(), trust);
                _writeAttribute("type", trustStore.getType(), trust);
            }
        }
    }
    private void _writeAttribute(String name, String value, Element security) {
        // Null becomes "", so an empty element is still written for every name.
        value  = value !=null ?value:"";
        security.addElement(name).addText(value);
    }

    private void writeHTTPCommon(HTTPProtocolConfig config, Element commen) {
        if(!isAsyn){
            String uri = config.getCommonConfig().getURI();
            if (uri != null){
                commen.addElement("uri").addText(uri);
            }
        }
    }
    /**
     * 写入http请求报文体的信息
     * @param config
     * @param request
     * @throws java.io.IOException
     */
    private void writeHTTPRequest(HTTPProtocolConfig config, Element request) throws IOException {
            // Mirrors readHTTPRequest and fills in defaults for missing values: method "post",
            // encoding "UTF-8", and on the server side serverType "jetty". Asynchronous mode
            // requires a non-empty request URI and throws IOException otherwise.
            HTTPBaseConfig bc = config.getReqConfig();
            if(isServer) {
                if(isAsyn){
                    String uri =    config.getReqConfig().getURI() ;
                    if(uri == null || uri.length() == 0) {
                        throw new IOException("URI can not be empty! Write failed");
                    }
                    request.addElement("uri").addText(uri);
                }
                 String  serverType = bc.getServerType();
                 serverType = serverType ==null?"jetty":serverType;
                 request.addElement("serverType").addText(serverType);
                 String method = bc.getMethod();
                 method = method == null ? "post" : method;
                 request.addElement("method").addText(method);
                String encoding = bc.getEncoding();
                 encoding = encoding == null ? "UTF-8" : encoding;
                 request.addElement("encoding").addText(encoding);

                // Actions other than the three constants write no action element, and a later read
                // then leaves the action unchanged.
                switch(bc.getAction()){
                     case HTTPConstants.DEFAULT_ACTION_TOBYTES:
                         request.addElement("action").addText("toBytes");
                         break;
                     case HTTPConstants.DEFAULT_ACTION_TOSTRING:
                         request.addElement("action").addText("toString");
                         break;
                     case HTTPConstants.DEFAULT_ACTION_TOSERIALIZE:
                         request.addElement("action").addText("toSerialize");
                         break;
                 }

            }else {
                    if(isAsyn){
                        String   uri = config.getReqConfig().getURI() ;
                        if(uri == null || uri.length() == 0) {
                            throw new IOException("URI can not be empty! Write failed");
                        }
                        request.addElement("uri").addText(uri);
                      }
                     String method = bc.getMethod();
                     method = method == null ? "post" : method;
                     request.addElement("method").addText(method);
                     String encoding = bc.getEncoding();
                     encoding = encoding == null ? "UTF-8" : encoding;
                    request.addElement("encoding").addText(encoding);

                // Errors from writing the headers are printed and swallowed, so the rest of the
                // document is still produced.
                try {

                    try {
                    writeHeaders(bc, request);
                 } catch (Exception e) {
                    e.printStackTrace();
                }
                } catch (Exception e) {
                     e.printStackTrace();
                 }

            }
    }

    /**
     * 写入http应答报文体的信息
     * @param config
     * @param response
     * @throws java.io.IOException
     */
    private void writeHTTPResponse(HTTPProtocolConfig config, Element response) throws IOException {
            // Mirrors the four branches of readHTTPResponse. Both asynchronous branches require a
            // non-empty response URI. The defaults are method "post" and encoding "UTF-8", plus
            // contentType "text/html" for server non-async and serverType "jetty" for client
            // async.
            HTTPBaseConfig bc = config.getRespConfig();
            if(isServer) {
                if(isAsyn){

                    String   uri = config.getRespConfig().getURI() ;
                    if(uri == null || uri.length() == 0) {
                        throw new IOException("URI can not be empty! Write failed");
                     }
                    response.addElement("uri").addText(uri);

                    String method = bc.getMethod();
                    method = method == null ? "post" : method;

                    response.addElement("method").addText(method);
                    String encoding = bc.getEncoding();
                    encoding = encoding == null ? "UTF-8" : encoding;
                    response.addElement("encoding").addText(encoding);

                    switch(bc.getAction()){
                        case HTTPConstants.DEFAULT_ACTION_TOBYTES:
                            response.addElement("action").addText("toBytes");
                            break;
                        case HTTPConstants.DEFAULT_ACTION_TOSTRING:
                            response.addElement("action").addText("toString");
                            break;
                        case HTTPConstants.DEFAULT_ACTION_TOSERIALIZE:
                            response.addElement("action").addText("toSerialize");
                            break;
                    }
                }else {
                    String contentType = bc.getContentType();
                    contentType = contentType == null ? "text/html" : contentType;
                    response.addElement("contentType").addText(contentType);
                    String encoding = bc.getEncoding();
                    encoding = encoding == null ? "UTF-8" : encoding;
                    response.addElement("encoding").addText(encoding);
                    switch(bc.getAction()){
                        case HTTPConstants.DEFAULT_ACTION_TOBYTES:
                            response.addElement("action").addText("toBytes");
                            break;
                        case HTTPConstants.DEFAULT_ACTION_TOSTRING:
                            response.addElement("action").addText("toString");
                            break;
                        case HTTPConstants.DEFAULT_ACTION_TOSERIALIZE:
                            response.addElement("action").addText("toSerialize");
                            break;
                    }
                }
                // Response headers are written only on the server side, matching what
                // readHTTPResponse reads.
                writeHeaders(config.getRespConfig(),response);
            }else if(isAsyn){
                String   uri = config.getRespConfig().getURI() ;
                if(uri == null || uri.length() == 0) {
                    throw new IOException("URI can not be empty! Write failed");
                }
                 response.addElement("uri").addText(uri);

                // Written under response only for asynchronous clients. Server-side writes put
                // serverType under request instead.
                String   serverType = bc.getServerType();
                serverType = serverType ==null?"jetty":serverType;
                response.addElement("serverType").addText(serverType);

                String method = bc.getMethod();
                method = method == null ? "post" : method;
                response.addElement("method").addText(method);
                String encoding = bc.getEncoding();
                encoding = encoding == null ? "UTF-8" : encoding;
                response.addElement("encoding").addText(encoding);
                switch(bc.getAction()){
                    case HTTPConstants.DEFAULT_ACTION_TOBYTES:
                        response.addElement("action").addText("toBytes");
                        break;
                    case HTTPConstants.DEFAULT_ACTION_TOSTRING:
                        response.addElement("action").addText("toString");
                        break;
                    case HTTPConstants.DEFAULT_ACTION_TOSERIALIZE:
                        response.addElement("action").addText("toSerialize");
                        break;
                }

            }else {
                // Client non-async responses carry only encoding and action, the same two fields
                // readHTTPResponse reads in that case.
                String encoding = bc.getEncoding();
                encoding = encoding == null ? "UTF-8" : encoding;
                response.addElement("encoding").addText(encoding);
                switch(bc.getAction()){
                    case HTTPConstants.DEFAULT_ACTION_TOBYTES:
                        response.addElement("action").addText("toBytes");
                        break;
                    case HTTPConstants.DEFAULT_ACTION_TOSTRING:
                        response.addElement("action").addText("toString");
                        break;
                    case HTTPConstants.DEFAULT_ACTION_TOSERIALIZE:
                        response.addElement("action").addText("toSerialize");
                        break;
                }
            }

    }
}
