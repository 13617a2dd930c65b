/*
 * Converts a UDP protocol configuration between an XML document and a UDPProtocolConfig, in both
 * directions. read parses the headers section first, then the common, request, response and
 * advanced sections, turning text values into numeric codes. write builds the same five sections
 * in a fixed order and turns the codes back into text, throwing IOException for codes it cannot
 * name. Both directions overwrite the side and asynchronous flags held on the instance, so
 * concurrent calls on one instance share that state.
 */
package com.dc.esb.container.protocol.udp;

import com.dc.esb.container.core.protocol.AdvancedProtocolProcessor;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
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

public class UDPProtocolProcessor extends AdvancedProtocolProcessor implements ProtocolProcessor<UDPProtocolConfig> {
    /**
     * Set by the header side value, or copied from the config when writing; if a document has no
     * side element, the value left by the previous call on this instance is kept.
     */
    private boolean isServer = false;
    /**
     * True only for the asynchronous mode (code 1); synchronous and pseudo-asynchronous both leave
     * it false.
     */
    private boolean isAsyn = false;

    @Override
    public UDPProtocolConfig read(Reader reader) throws IOException {
        UDPProtocolConfig config = new UDPProtocolConfig();
        SAXReader tcpReader = new SAXReader();
        Document doc = null;
        try {
            // dom4j parse errors are rethrown as IOException so callers handle a single checked
            // exception type.
            doc = tcpReader.read(reader);
        } catch (DocumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        Element root = doc.getRootElement();
        parseProtocolHeader(config, root);
        
        // The common, request, response, advanced and headers elements are dereferenced without
        // null checks, so a document missing any of them fails with NullPointerException.
        Element commen = root.element("common");
        String threadCount = commen.elementText("threadsCount");
        // A blank thread count is ignored and the default is kept; a non-numeric value throws
        // NumberFormatException, which is not wrapped.
        if(threadCount!=null&&threadCount.trim().length()>0){
        	config.getCommon().setThreadsCount(Integer.parseInt(threadCount));
        }
        String url = commen.elementText("url");
        if(url!=null&&url.trim().length()>0){
        	String[] params = url.split(":");
        	if(params[0]!=null){
        		config.getRequest().setAddress(params[0]);
        	}
        	if(params.length>1&&params[1]!=null){
        		config.getRequest().setPort(Integer.parseInt(params[1]));
        	}
        }
        parseProtocolRequest(config, root.element("request"));
        parseProtocolresponse(config, root.element("response"));
        parseProtocolAdvanced(config, root.element("advanced"));
        
        return config;
    }

    private void parseProtocolresponse(UDPProtocolConfig config,
			Element response) throws IOException {
    	// Numeric fields are applied only when non-blank, but encoding is applied whenever
    	// present, even when empty.
    	UDPResponseConfig cfg = config.getResponse();
        // response配置
		String encoding = response.elementText("encoding");
		String action = response.elementText("action");
		String connectTimeout = response.elementText("connectTimeout");
		String readTimeout = response.elementText("readTimeout");
		String threadsCount = response.elementText("threadsCount");
		String bufferSize = response.elementText("bufferSize");

		if (bufferSize != null && bufferSize.trim().length() > 0) {
			cfg.setBufferSize(Integer.parseInt(bufferSize));
		}
		if (connectTimeout != null && connectTimeout.trim().length() > 0) {
			cfg.setConnectTimeout(Integer.parseInt(connectTimeout));
		}
		if (readTimeout != null && readTimeout.trim().length() > 0) {
			cfg.setReadTimeout(Integer.parseInt(readTimeout));
		}
		if (threadsCount != null && threadsCount.trim().length() > 0) {
			cfg.setThreadsCount(Integer.parseInt(threadsCount));
		}
		if (encoding != null) {
			cfg.setEncoding(encoding);
		}
		// Action text is matched case-sensitively to codes 1, 2 and 3; any other value, including
		// an empty one, throws IOException.
		if (action != null) {
			if ("toString".equals(action)) {
				cfg.setAction(1);
			} else if ("toSerialize".equals(action)) {
				cfg.setAction(2);
			} else if ("toBytes".equals(action)) {
				cfg.setAction(3);
			} else {
				throw new IOException("Invalid action: " + action);
			}
		}
	}


    private void parseProtocolRequest(UDPProtocolConfig config, Element request) throws IOException {
    	// Same mapping as the response parser; address and port are not read here because they
    	// come from the common url.
    	UDPRequestConfig cfg = config.getRequest();
        // request配置
		String encoding = request.elementText("encoding");
		String action = request.elementText("action");
		String connectTimeout = request.elementText("connectTimeout");
		String readTimeout = request.elementText("readTimeout");
		String threadsCount = request.elementText("threadsCount");
		
		String bufferSize = request.elementText("bufferSize");

		if (bufferSize != null && bufferSize.trim().length() > 0) {
			cfg.setBufferSize(Integer.parseInt(bufferSize));
		}
		if (connectTimeout != null && connectTimeout.trim().length() > 0) {
			cfg.setConnectTimeout(Integer.parseInt(connectTimeout));
		}
		if (readTimeout != null && readTimeout.trim().length() > 0) {
			cfg.setReadTimeout(Integer.parseInt(readTimeout));
		}
		if (threadsCount != null && threadsCount.trim().length() > 0) {
			cfg.setThreadsCount(Integer.parseInt(threadsCount));
		}
		if (encoding != null) {
			cfg.setEncoding(encoding);
		}
		if (action != null) {
			if ("toString".equals(action)) {
				cfg.setAction(1);
			} else if ("toSerialize".equals(action)) {
				cfg.setAction(2);
			} else if ("toBytes".equals(action)) {
				cfg.setAction(3);
			} else {
				throw new IOException("Invalid action: " + action);
			}
		}
	}
    
    
	private void writerProtocolRequest(UDPProtocolConfig config,
			Element request) throws IOException {
		UDPRequestConfig cfg = config.getRequest();
		String encoding = cfg.getEncoding();
		int action = cfg.getAction();
		int connectTimeout = cfg.getConnectTimeout();
		int readTimeout = cfg.getReadTimeout();
		int threadsCount = cfg.getThreadsCount();
		int bufferSize = cfg.getBufferSize();

		// All four numeric values are written unconditionally, so read followed by write turns
		// omitted elements into explicit defaults.
		request.addElement("connectTimeout").addText(String.valueOf(connectTimeout));
		request.addElement("readTimeout").addText(String.valueOf(readTimeout));
		request.addElement("threadsCount").addText(String.valueOf(threadsCount));
		request.addElement("bufferSize").addText(String.valueOf(bufferSize));

		if (encoding != null) {
			request.addElement("encoding").addText(encoding);
		}
		// Only codes 1 to 3 can be written; any other action code stops the whole write with
		// IOException.
		switch (action) {
		case 1:
			request.addElement("action").addText("toString");
			break;
		case 2:
			request.addElement("action").addText("toSerialize");
			break;
		case 3:
			request.addElement("action").addText("toBytes");
			break;
		default:
			throw new IOException("Invalid action: " + cfg.getAction());
		}
	}

	
	private void writerProtocolResponse(UDPProtocolConfig config,
			Element response) throws IOException {
		UDPResponseConfig cfg = config.getResponse();
		String encoding = cfg.getEncoding();
		int action = cfg.getAction();
		int connectTimeout = cfg.getConnectTimeout();
		int readTimeout = cfg.getReadTimeout();
		int threadsCount = cfg.getThreadsCount();
		int bufferSize = cfg.getBufferSize();

		// Mirrors the request writer, so both sections round-trip through the same element names
		// and action codes.
		response.addElement("connectTimeout").addText(String.valueOf(connectTimeout));
		response.addElement("readTimeout").addText(String.valueOf(readTimeout));
		response.addElement("threadsCount").addText(String.valueOf(threadsCount));
		response.addElement("bufferSize").addText(String.valueOf(bufferSize));

		if (encoding != null) {
			response.addElement("encoding").addText(encoding);
		}
		switch (action) {
		case 1:
			response.addElement("action").addText("toString");
			break;
		case 2:
			response.addElement("action").addText("toSerialize");
			break;
		case 3:
			response.addElement("action").addText("toBytes");
			break;
		default:
			throw new IOException("Invalid action: " + cfg.getAction());
		}

	}

    private void parseProtocolHeader(UDPProtocolConfig config, Element root) throws IOException {
        // headers配置
		Element element = root.element("headers");
		// Side must be exactly server or client; an absent side keeps the current instance flag,
		// which is then stored in the config.
		String side = element.elementText("side");
		if (side != null) {
			if ("server".equals(side)) {
				isServer = true;
			} else if ("client".equals(side)) {
				isServer = false;
			} else {
				throw new IOException("Unrecognized server/client side!");
			}
		}
		config.setServerSide(isServer);
		String protocolName = element.elementText("protocolName");
		if (protocolName != null) {
			config.setProtocolName(protocolName);
		}
		String mode = element.elementText("mode");
		if (mode != null) {
			// Mode names are compared ignoring case and map to 0, 1 and 2; an unknown name throws
			// IOException.
			if ("synchronous".equalsIgnoreCase(mode)) {
				config.setMode(0);
				isAsyn = false;
			} else if ("asynchronous".equalsIgnoreCase(mode)) {
				config.setMode(1);
				isAsyn = true;
			} else if ("pseudo-asynchronous".equalsIgnoreCase(mode)) {
				config.setMode(2);
				isAsyn = false;
			} else {
				throw new IOException("Unrecognized protocol mode: " + mode);
			}
		}
		String ioDirection = element.elementText("ioDirection");
		if (ioDirection != null) {
			// Any ioDirection other than the two exact matches becomes code 2, which is written
			// back as DataOut.
			if ("DataIn/DataOut".equals(ioDirection)) {
				config.setIODirection(0);
			} else if ("DataIn".equals(ioDirection)) {
				config.setIODirection(1);
			} else {
				config.setIODirection(2);
			}
		}
		String id = element.elementText("id");
		if (id != null) {
			config.setID(id);
		}
		String workMode = element.elementText("workMode");
		if (workMode != null) {
			// MULTICAST and BROADCAST ignore case while UNICAST must match exactly; every other
			// value becomes code 3, which writeProtocolHeaders rejects with IOException.
			if (workMode.equalsIgnoreCase("MULTICAST")) {
				config.setWorkMode(1);
			} else if (workMode.equalsIgnoreCase("BROADCAST")) {
				config.setWorkMode(2);
			} else if (workMode.equals("UNICAST")) {
				config.setWorkMode(0);
			} else {
				config.setWorkMode(3);
			}
		}
	}

    private void parseProtocolAdvanced(UDPProtocolConfig config, Element advance) {
        List<Element> list = advance.elements("advance");
        // Each advance child supplies one key and value pair; pairs whose value is null or blank
        // are skipped.
        if(list.size()>0){
            Iterator<Element> it = list.iterator();
            while(it.hasNext()){
                Element el = it.next();
                String attrName = el.elementText("advancedParamKey");
                String attrValue = el.elementText("advancedParamValue");
                if(attrValue!=null&&attrValue.trim().length()>0){
                config.addAdvancedParam(attrName, attrValue);
                }
            }
        }
    }

	private void writeProtocoladvanced(UDPProtocolConfig config,
			Element advance) {
		Properties bc = config.getAdvanced();
		// Entries are emitted in the enumeration order of the Properties table, which need not
		// match the order they were read in.
		Enumeration<?> en = bc.keys();
		while (en.hasMoreElements()) {
			Element el = advance.addElement("advance");
			// The cast assumes every key in the advanced Properties is a String.
			String key = (String) en.nextElement();
			el.addElement("advancedParamKey").addText(key);
			String value = bc.getProperty(key);
			el.addElement("advancedParamValue").addText(value);
		}
	}
	private void writeProtocolHeaders(UDPProtocolConfig config,
			Element headers) throws IOException {
		if (config.getProtocolName() != null) {
			headers.addElement("protocolName").addText(config.getProtocolName());
		}
		if (config.getID() != null) {
			headers.addElement("id").addText(config.getID());
		}
        // A mode of -1 writes no mode element; any other code outside 0 to 2 throws IOException.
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
        // Unknown ioDirection codes are silently left out, unlike unknown mode and workMode codes,
        // which throw.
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
            default:
                break;
        }
        // Side is always written, taken from the config and also stored back into the instance
        // flag.
        isServer = config.getServerSide();
        if (isServer) {
        	headers.addElement("side").addText("server");
        } else {
        	headers.addElement("side").addText("client");
        }

        int workMode = config.getWorkMode();

        switch (workMode) {
            case 0:
            	headers.addElement("workMode").addText("UNICAST");
                break;
            case 1:
            	headers.addElement("workMode").addText("MULTICAST");
                break;
            case 2:
            	headers.addElement("workMode").addText("BROADCAST");
                break;
            default:
                throw new IOException("unknown udp workMode");
        }

	}

	@Override
    public void write(UDPProtocolConfig config, Writer writer) throws IOException {
		// All five section elements are created before any is filled, so their order in the output
		// stays headers, common, request, response, advanced.
		Element root = DocumentHelper.createElement("protocol");
		Document document = DocumentHelper.createDocument(root);
		
        // headers写入
		Element headers = root.addElement("headers");
		// common配置
        Element common = root.addElement("common");
        // request配置
        Element request = root.addElement("request");
        // response配置
        Element response = root.addElement("response");
      
        // 高级参数
        Element advanced = root.addElement("advanced");
		
        // Headers are written first; an invalid mode or workMode throws before any other section
        // is filled.
        writeProtocolHeaders(config, headers);
		
        Element threadCount = common.addElement("threadsCount");
        if(threadCount!=null)
        	threadCount.addText(String.valueOf(config.getCommon().getThreadsCount()));
        // Builds the same host:port form that read splits, using the request address and port.
        String url = config.getRequest().getAddress()+":"+config.getRequest().getPort();
        common.addElement("url").addText(url);
        
        writerProtocolRequest(config, request);
        writerProtocolResponse(config, response);

        writeProtocoladvanced(config, advanced);

        // The finished document is passed with the caller's writer to FormatXmlUtils for output.
        FormatXmlUtils.format(document, writer);
	}
	
    /**
     * Manual round trip: sets the configuration root and reloads it, reads a UDP protocol file,
     * then writes it back out to another file.
     */
    public static void main(String... args) throws Exception {
		ESBConfig.setRoot("E:\\sp10907\\SmartESB\\configs\\in_conf");
		ESBConfig.getConfig().reload();
        UDPProtocolProcessor protocol = new UDPProtocolProcessor();
    	
        UDPProtocolConfig config = protocol.read(new FileReader(new File("E:\\管控 平台\\protocol\\udp.xml")));
        protocol.write(config, new FileWriter(new File("e:\\udp.xml")));
    }
}
