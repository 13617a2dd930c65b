/*
 * Converts a REST protocol configuration between its XML form and a RESTProtocolConfig object,
 * using dom4j to parse and build the tree. read parses the document and fills the config from the
 * headers, common, request and response sections, plus the advanced section when present. write
 * builds those five sections and hands the document to FormatXmlUtils for output. The two instance
 * flags isServer and isAsyn carry the side and mode from the header step to the section steps, so
 * headers must be handled before the other sections. Which elements a section reads or writes
 * depends on the combination of side and mode.
 */
package com.dc.esb.container.protocol.rest;

import com.dc.esb.container.core.protocol.AdvancedConfig;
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
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RESTProtocolProcessor extends AdvancedProtocolProcessor implements ProtocolProcessor<RESTProtocolConfig> {

    /**
     * Side flag shared between the header step and the section steps of a read or write. It
     * persists across calls on the same instance, so a document without a side element reuses the
     * value left by the previous call.
     */
    private boolean isServer = false;
    /**
     * True only for the asynchronous mode (code 1); synchronous and pseudo-asynchronous both leave
     * it false. Like isServer, the header step sets it, and it keeps its previous value when the
     * mode is absent.
     */
    private boolean isAsyn = false;

    /**
     * Parses an XML configuration into a new RESTProtocolConfig. The reader is not closed here;
     * the caller owns it, as main shows by closing its own reader after the call.
     */
    @Override
    public RESTProtocolConfig read(Reader reader) throws IOException {
        RESTProtocolConfig config = new RESTProtocolConfig();
        SAXReader restReader = new SAXReader();
        // keep the parser from resolving external entities and DTDs
        try {
            restReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            restReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            restReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If the parser does not support one of these features, only the stack trace is
            // printed and reading continues with the parser's existing settings.
            e.printStackTrace();
        }
        Document doc = null;
        try {
			doc = restReader.read(reader);
		} catch (DocumentException e) {
			// Parse errors are wrapped in IOException with the original as cause, so callers
			// handle one checked exception type for both I/O failures and malformed XML.
			throw new IOException("Failed to parse REST protocol configuration: " + e.getMessage(), e);
		}
        Element roots = doc.getRootElement();
        // Order matters here: readRESTHeader sets isServer and isAsyn, and the common, request and
        // response readers use them to choose which elements to read.
        readRESTHeader(config, roots);
        readRESTCommon(config, roots);
        readRESTRequest(config, roots);
        readRESTResponse(config, roots);
        
        // The advanced section is optional; without it the config gets no advanced parameters from
        // this document.
        Element advance = roots.element("advanced");
        if (advance != null) {
            readRESTAdvanced(config, advance);
        }
        return config;
    }

    /**
     * Reads side, protocol name, mode, I/O direction and id from the headers element. That element
     * must be present, since text lookups are made on it directly. Each setting is optional, but
     * an unknown side or mode aborts with IOException. For example, mode text "Asynchronous"
     * matches case-insensitively, giving mode 1 and isAsyn true, while side is matched
     * case-sensitively, so "Server" is rejected.
     */
    private void readRESTHeader(RESTProtocolConfig config, Element roots) throws IOException {
    	
    	Element root = roots.element("headers");
    	
        String side = root.elementText("side");
        if (side != null) {
            if ("server".equals(side))
                isServer = true;
            else if ("client".equals(side))
                isServer = false;
            else
                throw new IOException("Unrecognized server/client side!");
        }
        // Runs whether or not side was present, so the config receives the current flag value,
        // which may be inherited from an earlier call.
        config.setServerSide(isServer);
        
        String protocolName = root.elementText("protocolName");
        if (protocolName != null) {
            config.setProtocolName(protocolName);
        }

        String mode = root.elementText("mode");
        if (mode != null) {
            // Mode codes are synchronous 0, asynchronous 1 and pseudo-asynchronous 2;
            // writeRESTHeaders reverses the same mapping.
            if ("synchronous".equalsIgnoreCase(mode)) {
                config.setMode(0);
                isAsyn = false;
            } else if ("asynchronous".equalsIgnoreCase(mode)) {
                config.setMode(1);
                isAsyn = true;
            } else if ("pseudo-asynchronous".equalsIgnoreCase(mode)) {
                config.setMode(2);
                isAsyn = false;
            }
            else
                throw new IOException("Unrecognized protocol mode: " + mode);
        }

        String ioDirection = root.elementText("ioDirection");
        // Any ioDirection text other than the two exact matches, including "DataOut" or a
        // misspelling, maps to code 2. Only an absent element leaves the direction unset.
        if (ioDirection != null) {
            if ("DataIn/DataOut".equals(ioDirection))
                config.setIODirection(0);
            else if ("DataIn".equals(ioDirection))
                config.setIODirection(1);
            else
                config.setIODirection(2);
        }
        
        String id = root.elementText("id");
        if (id != null) {
            config.setID(id);
        }
    }

    /**
     * Copies each advance child's key and value into the config's advanced parameters. Entries
     * whose value is missing, empty or only whitespace are skipped. The key is passed on as read,
     * even when missing.
     */
    private void readRESTAdvanced(RESTProtocolConfig config, Element advance) throws IOException {
    	
    	List<Element> list = advance.elements("advance");
        if (list.size() > 0) {
        	Iterator it = list.iterator();
            while (it.hasNext()) {
                Element el = (Element) it.next();
                String attrName = el.elementText("advancedParamKey");
                String attrValue = el.elementText("advancedParamValue");
                if (attrValue != null && attrValue.trim().length() > 0)
                    config.addAdvancedParam(attrName, attrValue);
            }
        }
    }

    /**
     * Builds a protocol document from the config and writes it, formatted, to the writer. The tree
     * is built entirely in memory and only the final format call touches the writer, so an
     * IOException from an empty URI or unknown mode leaves the writer untouched. All five section
     * elements are created, even if one ends up empty.
     */
    @Override
    public void write(RESTProtocolConfig config, Writer writer) throws IOException {

    	Element root = DocumentHelper.createElement("protocol");
        Document document = DocumentHelper.createDocument(root);
        
        Element headers = root.addElement("headers");
        Element common = root.addElement("common");
        Element request = root.addElement("request");
        Element response = root.addElement("response");
        Element advanced = root.addElement("advanced");
        
        // writeRESTHeaders must run first because it sets isServer and isAsyn from the config, and
        // the writers that follow read those flags.
        writeRESTHeaders(config, headers);
        writeRESTCommon(config, common);
        writeRESTRequest(config, request);
        writeRESTResponse(config, response);
        writeAdvanced(config, advanced);
        FormatXmlUtils.format(document, writer);
        
    }

    /**
     * Emits protocol name and id when non-null, then the mode as text, the I/O direction and the
     * side. Mode -1 writes no mode element and leaves isAsyn as it was; any other value outside 0
     * to 2 raises IOException. I/O direction -1 or an unknown code writes nothing, and code 2 is
     * written as "DataOut".
     */
    private void writeRESTHeaders(RESTProtocolConfig config,Element headers) throws IOException {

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
                    isAsyn = false;
                    break;
                case 1:
                	headers.addElement("mode").addText("asynchronous");
                    isAsyn = true;
                    break;
                case 2:
                	headers.addElement("mode").addText("pseudo-asynchronous");
                    isAsyn = false;
                    break;
                default:
                    throw new IOException("Unrecognized protocol mode: " + config.getMode());
            }
        }
        switch (config.getIODirection()) {
            case 0:
            	headers.addElement("ioDirection").addText("DataIn/DataOut");
                break;
            case 1:
            	headers.addElement("ioDirection").addText("DataIn");
                break;
            case 2:
            	headers.addElement("ioDirection").addText("DataOut");
                break;
            case -1:
            default:
                break;
        }

        // The side element is always written, so the output states its side explicitly even when
        // the source document omitted it.
        isServer = config.getServerSide();
        if (isServer) {
            headers.addElement("side").addText("server");
        } else {
        	headers.addElement("side").addText("client");
        }
        
    }

    /**
     * Reads the common URI only in synchronous and pseudo-asynchronous modes; in asynchronous mode
     * URIs come from the request and response sections instead. The common element is used
     * directly, so it must exist when isAsyn is false.
     */
    private void readRESTCommon(RESTProtocolConfig config, Element roots){
        
    	Element root = roots.element("common");
    	
        if (!isAsyn) {
            String uri = root.elementText("uri");
            RESTBaseConfig common = config.getCommonConfig();
            if (uri != null) {
                common.setURI(uri);
            }
        }
    }

    /**
     * Writes one advance element per advanced property, holding advancedParamKey and
     * advancedParamValue, which is the shape readRESTAdvanced reads back. Properties is a
     * Hashtable, so keys come out in hash order rather than insertion order. keys() lists only
     * entries held directly, not defaults, and each key is cast to String.
     */
    protected void writeAdvanced(AdvancedConfig config, Element advance) {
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
     * Fills the request config. Both sides read method, transMode and encoding, and read the
     * request URI only in asynchronous mode. The server side also reads serverType and action; the
     * client side reads connectTimeout instead.
     */
    private void readRESTRequest(RESTProtocolConfig config, Element roots) {
    	
        RESTBaseConfig bc = config.getReqConfig();
        
        Element root = roots.element("request");
        
        // The server and client branches handle uri, method, transMode and encoding identically;
        // they differ only in the extra fields that follow.
        if (isServer) {
            if (isAsyn) {
                String uri = root.elementText("uri");
                if (uri != null) {
                    bc.setURI(uri);
                }
            }
            
            String method = root.elementText("method");
            if (method != null) {
                bc.setMethod(method);
            }
            String transMode = root.elementText("transMode");
            if (transMode != null) {
                bc.setTransMode(transMode);
            }
            String serverType = root.elementText("serverType");
            if (serverType != null) {
                bc.setServerType(serverType);
            }
            String encoding = root.elementText("encoding");
            if (encoding != null) {
                bc.setEncoding(encoding);
            }

            // Action names match case-insensitively. An absent element yields null, which
            // equalsIgnoreCase treats as no match, so a missing or unknown name leaves the action
            // at whatever the config already holds.
            String action = root.elementText("action");
            if ("toBytes".equalsIgnoreCase(action)) {
                bc.setAction(RESTConstants.DEFAULT_ACTION_TOBYTES);
            } else if ("toString".equalsIgnoreCase(action)) {
                bc.setAction(RESTConstants.DEFAULT_ACTION_TOSTRING);
            } else if ("toSerialize".equalsIgnoreCase(action)) {
                bc.setAction(RESTConstants.DEFAULT_ACTION_TOSERIALIZE);
            }
        } else {
            if (isAsyn) {
                String uri = root.elementText("uri");
                if (uri != null) {
                    bc.setURI(uri);
                }
            }
            String method = root.elementText("method");
            if (method != null) {
                bc.setMethod(method);
            }
            String transMode = root.elementText("transMode");
            if (transMode != null) {
                bc.setTransMode(transMode);
            }
            String encoding = root.elementText("encoding");
            if (encoding != null) {
                bc.setEncoding(encoding);
            }

            String connectTimeout = root.elementText("connectTimeout");
            if (connectTimeout != null) {
                // Integer.parseInt throws NumberFormatException for non-numeric text or text with
                // surrounding spaces, and that exception propagates out of read unwrapped.
                bc.setConnectTimeout(Integer.parseInt(connectTimeout));
            }
        }
    }

    /**
     * Fills the response config, with a different set of elements for each of the four side and
     * mode combinations. Unlike the request reader, the server side reads no action here, and only
     * the client side reads readTimeout.
     */
    private void readRESTResponse(RESTProtocolConfig config, Element roots) {
    	
    	Element root = roots.element("response");
    	
        RESTBaseConfig bc = config.getRespConfig();
        
        if (isServer) {
            // In server asynchronous mode the response carries uri, method, transMode, encoding
            // and connectTimeout, the same fields the client side reads for its request.
            if (isAsyn) {
                String uri = root.elementText("uri");
                if (uri != null) {
                	bc.setURI(uri);
                }
                String method = root.elementText("method");
                if (method != null) {
                    bc.setMethod(method);
                }
                String transMode = root.elementText("transMode");
                if (transMode != null) {
                    bc.setTransMode(transMode);
                }

                String encoding = root.elementText("encoding");
                if (encoding != null) {
                    bc.setEncoding(encoding);
                }

                String connectTimeout = root.elementText("connectTimeout");
                if (connectTimeout != null) {
                    bc.setConnectTimeout(Integer.parseInt(connectTimeout));
                }
            } else {
            	
                // Outside asynchronous mode the server side reads only contentType and encoding
                // for the response.
                String contentType = root.elementText("contentType");
                if (contentType != null) {
                    bc.setContentType(contentType);
                }

                String encoding = root.elementText("encoding");
                if (encoding != null) {
                    bc.setEncoding(encoding);
                }

            }
        } else {
            // In client asynchronous mode the response reads uri, method, transMode, serverType,
            // encoding, action and readTimeout, matching the server-side request fields plus a
            // read timeout.
            if (isAsyn) {
                String uri = root.elementText("uri");
                if (uri != null) {
                    bc.setURI(uri);
                }
                
                String method = root.elementText("method");
                if (method != null) {
                    bc.setMethod(method);
                }
                String transMode = root.elementText("transMode");
                if (transMode != null) {
                    bc.setTransMode(transMode);
                }
                String serverType = root.elementText("serverType");
                if (serverType != null) {
                    bc.setServerType(serverType);
                }
                String encoding = root.elementText("encoding");
                if (encoding != null) {
                    bc.setEncoding(encoding);
                }

                String action = root.elementText("action");
                if ("toBytes".equalsIgnoreCase(action)) {
                    bc.setAction(RESTConstants.DEFAULT_ACTION_TOBYTES);
                } else if ("toString".equalsIgnoreCase(action)) {
                    bc.setAction(RESTConstants.DEFAULT_ACTION_TOSTRING);
                } else if ("toSerialize".equalsIgnoreCase(action)) {
                    bc.setAction(RESTConstants.DEFAULT_ACTION_TOSERIALIZE);
                }
                String readTimeout = root.elementText("readTimeout");
                if (readTimeout != null) {
                    bc.setReadTimeout(Integer.parseInt(readTimeout));
                }
            } else {
                

                // In client synchronous or pseudo-asynchronous mode there is no response URI or
                // method; only encoding, action and readTimeout are read.
                String encoding = root.elementText("encoding");
                if (encoding != null) {
                    bc.setEncoding(encoding);
                }

                String action = root.elementText("action");
                if ("toBytes".equalsIgnoreCase(action)) {
                    bc.setAction(RESTConstants.DEFAULT_ACTION_TOBYTES);
                } else if ("toString".equalsIgnoreCase(action)) {
                    bc.setAction(RESTConstants.DEFAULT_ACTION_TOSTRING);
                } else if ("toSerialize".equalsIgnoreCase(action)) {
                    bc.setAction(RESTConstants.DEFAULT_ACTION_TOSERIALIZE);
                }
                String readTimeout = root.elementText("readTimeout");
                if (readTimeout != null) {
                    bc.setReadTimeout(Integer.parseInt(readTimeout));
                }
            }
        }
    }
    
    /**
     * Mirrors readRESTCommon: the common URI is written only outside asynchronous mode and only
     * when set. A null URI leaves the common element empty.
     */
    private void writeRESTCommon(RESTProtocolConfig config,Element common) {
    	
    	RESTBaseConfig bc = config.getCommonConfig();
    	
    	 if (!isAsyn) {
    		 if(bc.getURI() != null)
    		 {
    			 common.addElement("uri").addText(bc.getURI());
    		 }
    	 }
    }

    /**
     * Writes the request section for the side and mode set by writeRESTHeaders. Absent values are
     * filled with defaults: serverType jetty, method post, transMode byForm and encoding UTF-8. In
     * asynchronous mode a null or empty request URI fails the whole write with IOException.
     */
    private void writeRESTRequest(RESTProtocolConfig config,Element request) throws IOException {
    	
    	RESTBaseConfig bc = config.getReqConfig();
    	
    	 if (isServer) {
             if (isAsyn) {
                 String uri = config.getReqConfig().getURI();
                 if (uri != null && uri.length() != 0) {
                	 request.addElement("uri").addText(uri);
                 } else
                     throw new IOException("URI can not be empty! Write failed");
             }
             String serverType = bc.getServerType();
             serverType = serverType == null ? "jetty" : serverType;
             request.addElement("serverType").addText(serverType);
             
             String method = bc.getMethod();
             method = method == null ? "post" : method;
             request.addElement("method").addText(method);
             String transMode = bc.getTransMode();
             transMode = transMode == null ? "byForm" : transMode;
             request.addElement("transMode").addText(transMode);
             String encoding = bc.getEncoding();
             encoding = encoding == null ? "UTF-8" : encoding;
             request.addElement("encoding").addText(encoding);
             // Only the three known action codes produce an action element. Code 0 and any other
             // code omit it, so reading the output back leaves the action at the config's initial
             // value.
             switch (bc.getAction()) {
                 case RESTConstants.DEFAULT_ACTION_TOBYTES:
                	 request.addElement("action").addText("toBytes");
                     break;
                 case RESTConstants.DEFAULT_ACTION_TOSTRING:
                	 request.addElement("action").addText("toString");
                     break;
                 case RESTConstants.DEFAULT_ACTION_TOSERIALIZE:
                	 request.addElement("action").addText("toSerialize");
                     break;
                 case 0:
                 default:
                     break;
             }
         } else {
             // The client branch writes no serverType or action; it writes connectTimeout instead.
             if (isAsyn) {
                 String uri = config.getReqConfig().getURI();
                 if (uri != null && uri.length() != 0) {
                     request.addElement("uri").addText(uri);
                 } else
                     throw new IOException("URI can not be empty! Write failed");
             }
             String method = bc.getMethod();
             method = method == null ? "post" : method;
             request.addElement("method").addText(method);
             String transMode = bc.getTransMode();
             transMode = transMode == null ? "byForm" : transMode;
             request.addElement("transMode").addText(transMode);
             String encoding = bc.getEncoding();
             encoding = encoding == null ? "UTF-8" : encoding;
             request.addElement("encoding").addText(encoding);
             int connectTimeout = bc.getConnectTimeout();
             // Negative timeouts are replaced by the default constant, while zero and positive
             // values are written as they are. For example, -1 becomes
             // RESTConstants.DEFAULT_CONNECT_TIMEOUT and 0 is written as "0".
             connectTimeout = connectTimeout < 0 ? RESTConstants.DEFAULT_CONNECT_TIMEOUT : connectTimeout;
             request.addElement("connectTimeout").addText(""+connectTimeout);
         }
    }

    /**
     * Writes the response section for the same four side and mode combinations that
     * readRESTResponse reads. It uses the request defaults, plus text/html for contentType.
     * Asynchronous mode on either side requires a non-empty response URI or the write fails with
     * IOException.
     */
    private void writeRESTResponse(RESTProtocolConfig config,Element response) throws IOException {
    	
    	RESTBaseConfig bc = config.getRespConfig();
    	
    	 if (isServer) {
             if (isAsyn) {
                 String uri = config.getRespConfig().getURI();
                 if (uri != null && uri.length() != 0) {
                	 response.addElement("uri").addText(uri);
                 } else
                     throw new IOException("URI can not be empty! Write failed");

                 String method = bc.getMethod();
                 method = method == null ? "post" : method;
                 response.addElement("method").addText(method);
                 String transMode = bc.getTransMode();
                 transMode = transMode == null ? "byForm" : transMode;
                 response.addElement("transMode").addText(transMode);
                 String encoding = bc.getEncoding();
                 encoding = encoding == null ? "UTF-8" : encoding;
                 response.addElement("encoding").addText(encoding);
                 int connectTimeout = bc.getConnectTimeout();
                 connectTimeout = connectTimeout < 0 ? RESTConstants.DEFAULT_CONNECT_TIMEOUT : connectTimeout;
                 response.addElement("connectTimeout").addText(""+connectTimeout);
             } else {
                 
                 // The server reply outside asynchronous mode writes only contentType and
                 // encoding, defaulting to text/html and UTF-8.
                 String contentType = bc.getContentType();
                 contentType = contentType == null ? "text/html" : contentType;
                 response.addElement("contentType").addText(contentType);
                 String encoding = bc.getEncoding();
                 encoding = encoding == null ? "UTF-8" : encoding;
                 response.addElement("encoding").addText(encoding);
             }
         } else {
             if (isAsyn) {
                 String uri = config.getRespConfig().getURI();
                 if (uri != null && uri.length() != 0) {
                	 response.addElement("uri").addText(uri);
                 } else
                     throw new IOException("URI can not be empty! Write failed");
                 String serverType = bc.getServerType();
                 serverType = serverType == null ? "jetty" : serverType;
                 response.addElement("serverType").addText(serverType);
                 String method = bc.getMethod();
                 method = method == null ? "post" : method;
                 response.addElement("method").addText(method);
                 String transMode = bc.getTransMode();
                 transMode = transMode == null ? "byForm" : transMode;
                 response.addElement("transMode").addText(transMode);
                 String encoding = bc.getEncoding();
                 encoding = encoding == null ? "UTF-8" : encoding;
                 response.addElement("encoding").addText(encoding);
                 int readTimeout = bc.getReadTimeout();
                 // A negative read timeout falls back to RESTConstants.DEFAULT_READTIMEOUT; zero
                 // and above are written unchanged.
                 readTimeout = readTimeout < 0 ? RESTConstants.DEFAULT_READTIMEOUT : readTimeout;
                 response.addElement("readTimeout").addText(""+readTimeout);
                 switch (bc.getAction()) {
                     case RESTConstants.DEFAULT_ACTION_TOBYTES:
                    	 response.addElement("action").addText("toBytes");
                         break;
                     case RESTConstants.DEFAULT_ACTION_TOSTRING:
                    	 response.addElement("action").addText("toString");
                         break;
                     case RESTConstants.DEFAULT_ACTION_TOSERIALIZE:
                    	 response.addElement("action").addText("toSerialize");
                         break;
                     case 0:
                     default:
                         break;
                 }
             } else {
                 // The client side outside asynchronous mode writes encoding, readTimeout and
                 // action, but no URI, method or transMode, matching what readRESTResponse reads
                 // for that case.
                 String encoding = bc.getEncoding();
                 encoding = encoding == null ? "UTF-8" : encoding;
                 response.addElement("encoding").addText(encoding);
                 int readTimeout = bc.getReadTimeout();
                 readTimeout = readTimeout < 0 ? RESTConstants.DEFAULT_READTIMEOUT : readTimeout;
                 response.addElement("readTimeout").addText(""+readTimeout);

                 switch (bc.getAction()) {
                     case RESTConstants.DEFAULT_ACTION_TOBYTES:
                    	 response.addElement("action").addText("toBytes");
                         break;
                     case RESTConstants.DEFAULT_ACTION_TOSTRING:
                    	 response.addElement("action").addText("toString");
                         break;
                     case RESTConstants.DEFAULT_ACTION_TOSERIALIZE:
                    	 response.addElement("action").addText("toSerialize");
                         break;
                     case 0:
                     default:
                         break;
                 }
             }
         }
    }

    /**
     * Manual round-trip check. It loads the ESB configuration from a fixed root directory and
     * reads the restOutSyn.xml resource found beside this class on the classpath. It then prints
     * the parsed config, writes it back through write and prints the regenerated XML.
     */
    public static void main(String... args) throws Exception {
        ESBConfig.setRoot("E:\\SP2_2017020\\SmartESB\\configs\\out_conf");
        ESBConfig.getConfig().reload();
        RESTProtocolProcessor processor = new RESTProtocolProcessor();
        FileReader reader = new FileReader(new File(RESTProtocolProcessor.class.getResource("restOutSyn.xml").toURI()));
        RESTProtocolConfig config = processor.read(reader);
        reader.close();
        System.out.println(config.toString());
        Writer writer = new StringWriter();
        processor.write(config, writer);
        System.out.println(writer.toString());
    }
}
