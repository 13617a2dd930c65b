/*
 * Converts SAP protocol settings between an XML file and a SAPProtocolConfig. read parses the
 * headers, common, request, function and advanced sections into a new config, and write builds the
 * same sections into a formatted XML document. On both paths the headers step runs first and sets
 * the instance flags isServer and isAsyn. Later steps read those flags to decide which fields they
 * handle, so the order of the steps matters. The flags stay on the processor between calls, so an
 * instance carries the side and mode of its last read or write into the next one.
 */
package com.dc.esb.container.protocol.sap;

import com.dc.esb.container.core.protocol.AdvancedProtocolProcessor;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.dc.esb.container.protocol.sap.server.SAPServerConfig;
import com.dc.esb.container.protocol.sap.server.function.FunctionDefinition;
import com.dc.esb.container.protocol.sap.server.function.ParameterDefinition;
import com.renribex.impls.esb.ESBConfig;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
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

/**
 * The protocol processor for SAP configs. It holds the side and mode flags, which the private
 * parse and write helpers share.
 */
public class SAPProtocolProcessor extends AdvancedProtocolProcessor implements
		ProtocolProcessor<SAPProtocolConfig> {
	/* 是否为server端 */
	private boolean isServer = false;
	/**
	 * True only when the mode is asynchronous. Pseudo-asynchronous and synchronous both leave it
	 * false. When it is true, request handling depends on the I/O direction.
	 */
	private boolean isAsyn = false;

	@Override
	public SAPProtocolConfig read(Reader reader) throws IOException {
		// The SAX reader turns off external general entities, external parameter entities and
		// external DTD loading before parsing. If the parser rejects a feature, the stack trace is
		// printed and parsing goes on with the reader's defaults.
		SAPProtocolConfig config = new SAPProtocolConfig();
		SAXReader tcpReader = new SAXReader();
		// 禁止加载外部实体
		try {
			tcpReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			tcpReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			tcpReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// A DocumentException is rethrown as an IOException, so callers only handle IOException.
		// The message and cause are kept.
		Document doc = null;
		try {
			doc = tcpReader.read(reader);
		} catch (DocumentException e) {
			throw new IOException(e.getMessage(), e);
		}

		Element root = doc.getRootElement();
		// The headers must be parsed first, because they set isServer and isAsyn, which the
		// common, request and function steps check.
		this.parseProtocolHeader(config, root);
		this.parseProtocolCommon(config, root);
		this.parseProtocolRequest(config, root);
		this.parseProtocolResponse(config, root);
		this.parseFunction(config, root);
		// The advanced section is optional. It is parsed only when the element exists.
		Element advance = root.element("advanced");
		if (advance != null) {
			this.parseProtocolAdvanced(config, advance);
		}
		return config;
	}

	/**
	 * Reads the repository and function name from the request element.
	 */
	private void parseProtocolRequest(SAPProtocolConfig config, Element root) {
		Element elment = root.element("request");

		// In asynchronous mode, request fields are read only for a matching direction. A server
		// needs IODirection 1 (DataIn) and a client needs 2 (DataOut). For example, an
		// asynchronous server with DataIn/DataOut (0) returns here and leaves both fields unset.
		if (isAsyn) {
			if ((isServer && (config.getIODirection() != 1))
					|| (!isServer && (config.getIODirection() != 2))) {
				return;
			}
		}
		String repository = elment.elementText("repository");
		String functionName = elment.elementText("functionName");
		
		if (functionName != null) {
			config.setFunctionName(functionName);
		}
		if (repository != null) {
			config.setRepository(repository);
		}
	}

	/**
	 * Fills the base connection settings for both sides. Gateway settings are read only on the
	 * server side. An absent element keeps the config's existing value.
	 */
	private void parseProtocolCommon(SAPProtocolConfig config, Element root) {
		Element element = root.element("common");

		if (isServer) {
			String gwhost = element.elementText("gwhost");
			String gwserv = element.elementText("gwserv");
			String programId = element.elementText("progid");
			SAPServerConfig bc = config.getServerConfig();
			if (gwhost != null) {
				bc.setGwhost(gwhost);
			}
			if (gwserv != null) {
				bc.setGwserv(gwserv);
			}
			if (programId != null) {
				bc.setProgid(programId);
			}
		}
		String ashost = element.elementText("ashost");
		String client = element.elementText("client");
		String sysnr = element.elementText("sysnr");
		String user = element.elementText("user");
		String passwd = element.elementText("passwd");
		String connectionPoolsize = element.elementText("connectionPoolsize");
		SAPBaseConfig cfg = config.getBaseConfig();
		if (ashost != null) {
			cfg.setAshost(ashost);
		}
		if (client != null) {
			cfg.setClient(client);
		}
		if (sysnr != null) {
			cfg.setSysnr(sysnr);
		}
		if (user != null) {
			cfg.setUser(user);
		}
		if (passwd != null) {
			cfg.setPasswd(passwd);
		}
		// The pool size is trimmed before parsing. Text that is not an integer throws
		// NumberFormatException out of read.
		if (connectionPoolsize != null) {
			config.setConnectionPoolsize(Integer.parseInt(connectionPoolsize
					.trim()));
		}
	}

	/**
	 * Sets the side and mode flags that the rest of read depends on. It also stores the protocol
	 * name, mode, I/O direction and id in the config.
	 */
	private void parseProtocolHeader(SAPProtocolConfig config, Element root)
			throws IOException {
		Element element = root.element("headers");

		String side = element.elementText("side");
		// Without a side element, isServer keeps the value an earlier call left, which is false on
		// a new instance. The result is still copied into the config.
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
			// Mode names are matched case-insensitively and mapped to 0, 1 or 2. Any other text
			// throws an IOException.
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
			// Unlike the side and mode, direction text is case-sensitive. Any value other than the
			// first two maps to 2 (DataOut). For example, "dataIn" becomes 2.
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
	}

	/**
	 * Goes through each advance entry. Entries with a null or blank value are skipped.
	 */
	private void parseProtocolAdvanced(SAPProtocolConfig config, Element element) {
		if (element != null) {
			List<Element> list = element.elements("advance");
			SAPServerConfig cfg = config.getServerConfig();
			if (list.size() > 0) {

				for (Iterator it = list.iterator(); it.hasNext();) {
					Element el = (Element) it.next();
					String attrName = el.elementText("advancedParamKey");
					String attrValue = el.elementText("advancedParamValue");
					if (attrValue != null && attrValue.trim().length() > 0) {
						// On the server side, known keys go into the server config, and either the
						// camelCase or the underscore spelling is accepted. Unknown keys, and
						// every key on the client side, go to the generic advanced parameters.
						if (isServer) {
							if ("trace".equals(attrName)) {
								cfg.setTrace(attrValue);
							} else if ("params".equals(attrName)) {
								cfg.setParams(attrValue);
							} else if ("sncMyname".equals(attrName) || "snc_myname".equals(attrName)) {
								cfg.setSnc_myname(attrValue);
							} else if ("sncQop".equals(attrName) || "snc_qop".equals(attrName)) {
								cfg.setSnc_qop(attrValue);
							} else if ("sncLib".equals(attrName) || "snc_lib".equals(attrName)) {
								cfg.setSnc_lib(attrValue);
							} else if ("maxStartupDelay".equals(attrName) || "max_startup_delay".equals(attrName)) {
								cfg.setMax_startup_delay(attrValue);
							} else if ("dsr".equals(attrName)) {
								cfg.setDsr(attrValue);
							} else {
								config.addAdvancedParam(attrName, attrValue);
							}
						} else {
							config.addAdvancedParam(attrName, attrValue);
						}
					}
				}
			}
		}
	}
	/**
	 * Only a server builds function data. It collects every parameter element into a single
	 * FunctionDefinition, with no function name. The server's function list is then replaced with
	 * a one-element list, even when the function element is missing or empty.
	 */
	private void parseFunction(SAPProtocolConfig config, Element root) {
		if (isServer) {
			Element element = root.element("function");
			List<ParameterDefinition> pdList = new ArrayList<ParameterDefinition>();
			if (element != null) {
				//找到所有的参数信息 
				List<Element> elements = element.elements("parameter");
				if (elements != null) {
					for (Element el : elements) {
						 ParameterDefinition definition =  parseSAPFunction(el,config);
						 if (definition !=null) {
							 pdList.add(definition);
						}
					}
				}
			}
			FunctionDefinition fd = new FunctionDefinition();
			if (pdList != null) {
				fd.setParaList(pdList);
			}
			List<FunctionDefinition> functionList =new ArrayList<FunctionDefinition>();
			if (fd != null) {
				functionList.add(fd);
			}
			SAPServerConfig sapConf = config.getServerConfig();
			if (functionList != null) {
				sapConf.setFunctionList(functionList);
			}
		}
	}
	/**
	 * Builds one parameter definition from its child elements. Each numeric field goes through
	 * Integer.valueOf without trimming, so "10" gives 10, but " 10" or "abc" throws
	 * NumberFormatException. Absent fields keep the definition's defaults.
	 */
	private ParameterDefinition parseSAPFunction(Element element, SAPProtocolConfig config) {
		String paramName = element.elementText("paramName");
		String type = element.elementText("type");
		String length = element.elementText("length");
		String offset = element.elementText("offset");
		String decimals = element.elementText("decimals");
		String flags = element.elementText("flags");
		ParameterDefinition pd = new ParameterDefinition();
		if (paramName != null) {
			pd.setParamName(paramName);
		}
		if (type != null) {
			pd.setType(Integer.valueOf(type));
		}
		if (length != null) {
			pd.setLength(Integer.valueOf(length));
		}
		if (offset != null) {
			pd.setOffset(Integer.valueOf(offset));
		}
		if (decimals != null) {
			pd.setDecimals(Integer.valueOf(decimals));
		}
		if (flags != null) {
			pd.setFlags(Integer.valueOf(flags));
		}
		return pd;
	}
	/**
	 * Does nothing. Any content in the response element is ignored on read.
	 */
	private void parseProtocolResponse(SAPProtocolConfig config,
			Element response) {

	}

	@Override
	public void write(SAPProtocolConfig config, Writer writer)
			throws IOException {
		// All six section elements are created before they are filled, which fixes their order in
		// the output. The response and advanced sections appear even when they are empty.
		Element root = DocumentHelper.createElement("protocol");
		Document document = DocumentHelper.createDocument(root);

		Element headers = root.addElement("headers");
		Element common = root.addElement("common");
		Element request = root.addElement("request");
		Element response = root.addElement("response");
		Element advanced = root.addElement("advanced");
		Element function = root.addElement("function");
		

		// writeProtocolHeaders must run first, because it resets isAsyn and isServer from the
		// config. The common, request and function writers use those flags.
		this.writeProtocolHeaders(config, headers);
		this.writeProtocolcommon(config, common);
		this.writeProtocolrequest(config, request);
		this.writeProtocolresponse(config, response);
		this.writeProtocoladvanced(config, advanced);
		this.writeSAPFunction(config, function);

		// FormatXmlUtils renders the finished document to the caller's writer.
		FormatXmlUtils.format(document, writer);
	}

	/**
	 * Writes the server function list. For each function, the name appears as a functionName
	 * element and each parameter as a parameter element.
	 */
	private void writeSAPFunction(SAPProtocolConfig config, Element parent) {
		if (!isServer) {
			return;
		}
		List<FunctionDefinition> list = config.getServerConfig().getFunctionList();
		for (FunctionDefinition fd : list) {
			if (fd.getFunctionName() != null) {
				parent.addElement("functionName").addText(fd.getFunctionName());
			}
			if (fd.getParaList() != null) {
				List<ParameterDefinition> pList = fd.getParaList();
				for (ParameterDefinition p : pList) {
					Element parameter = parent.addElement("parameter");
					if (p.getParamName() != null) {
						parameter.addElement("paramName").addText(p.getParamName());
					}
					// Integer.valueOf on an int never returns null, so all five numeric elements
					// are written for every parameter, including fields left at 0.
					if (Integer.valueOf(p.getType()) != null) {
						parameter.addElement("type").addText(String.valueOf(p.getType()));
					}
					if (Integer.valueOf(p.getLength()) != null) {
						parameter.addElement("length").addText(String.valueOf(p.getLength()));
					}
					if (Integer.valueOf(p.getOffset()) != null) {
						parameter.addElement("offset").addText(String.valueOf(p.getOffset()));
					}
					if (Integer.valueOf(p.getDecimals()) != null) {
						parameter.addElement("decimals").addText(String.valueOf(p.getDecimals()));
					}
					if (Integer.valueOf(p.getFlags()) != null) {
						parameter.addElement("flags").addText(String.valueOf(p.getFlags()));
					}
				}
			}
		}
		

	}

	/**
	 * Writes the generic advanced properties first, in the enumeration order of the Properties
	 * table. It then appends each non-null server setting under its underscore key, whatever the
	 * side.
	 */
	private void writeProtocoladvanced(SAPProtocolConfig config,
			Element parent) {

		Properties advance = config.getAdvanced();
		for (Enumeration en = advance.keys(); en.hasMoreElements();) {
			Element el = parent.addElement("advance");
			String key = (String) en.nextElement();
			el.addElement("advancedParamKey").addText(key);
			String value = advance.getProperty(key);
			el.addElement("advancedParamValue").addText(value);
		}
		SAPServerConfig bc = config.getServerConfig();
		if (bc.getTrace() != null) {
			Element el = parent.addElement("advance");
			el.addElement("advancedParamKey").addText("trace");
			el.addElement("advancedParamValue").addText(bc.getTrace());
		}
		if (bc.getParams() != null) {
			Element el = parent.addElement("advance");
			el.addElement("advancedParamKey").addText("params");
			el.addElement("advancedParamValue").addText(bc.getParams());
		}
		if (bc.getSnc_myname() != null) {
			Element el = parent.addElement("advance");
			el.addElement("advancedParamKey").addText("snc_myname");
			el.addElement("advancedParamValue").addText(bc.getSnc_myname());
		}
		if (bc.getSnc_qop() != null) {
			Element el = parent.addElement("advance");
			el.addElement("advancedParamKey").addText("snc_qop");
			el.addElement("advancedParamValue").addText(bc.getSnc_qop());
		}
		if (bc.getSnc_lib() != null) {
			Element el = parent.addElement("advance");
			el.addElement("advancedParamKey").addText("snc_lib");
			el.addElement("advancedParamValue").addText(bc.getSnc_lib());
		}
		if (bc.getUnicode() != null) {
			Element el = parent.addElement("advance");
			el.addElement("advancedParamKey").addText("unicode");
			el.addElement("advancedParamValue").addText(bc.getUnicode());
		}
		if (bc.getMax_startup_delay() != null) {
			Element el = parent.addElement("advance");
			el.addElement("advancedParamKey").addText("max_startup_delay");
			el.addElement("advancedParamValue").addText(
					bc.getMax_startup_delay());
		}
		if (bc.getDsr() != null) {
			Element el = parent.addElement("advance");
			el.addElement("advancedParamKey").addText("dsr");
			el.addElement("advancedParamValue").addText(bc.getDsr());
		}
	}

	/**
	 * Writes the gateway settings and unicode only for a server. The base connection settings are
	 * then written for both sides, each only when it is non-null.
	 */
	private void writeProtocolcommon(SAPProtocolConfig config, Element parent) {
		if (isServer) {
			SAPServerConfig bc = config.getServerConfig();
			if (bc.getGwhost() != null) {
				parent.addElement("gwhost").addText(bc.getGwhost());
			}
			if (bc.getGwserv() != null) {
				parent.addElement("gwserv").addText(bc.getGwserv());
			}
			if (bc.getProgid() != null) {
				parent.addElement("progid").addText(bc.getProgid());
			}
			if(bc.getUnicode() != null) {
				parent.addElement("unicode").addText(bc.getUnicode());
			}
		}
		SAPBaseConfig cfg = config.getBaseConfig();
		if (cfg.getAshost() != null) {
			parent.addElement("ashost").addText(cfg.getAshost());
		}
		if (cfg.getClient() != null) {
			parent.addElement("client").addText(cfg.getClient());
		}
		if (cfg.getSysnr() != null) {
			parent.addElement("sysnr").addText(cfg.getSysnr());
		}
		if (cfg.getUser() != null) {
			parent.addElement("user").addText(cfg.getUser());
		}
		if (cfg.getPasswd() != null) {
			parent.addElement("passwd").addText(cfg.getPasswd());
		}
		
		// This check is always true, so connectionPoolsize is written every time, even when it is
		// 0.
		if (Integer.valueOf(config.getConnectionPoolsize()) != null) {
			parent.addElement("connectionPoolsize").addText(String.valueOf(config.getConnectionPoolsize()));
		}
			
	}

	/**
	 * Applies the same asynchronous direction rule as parseProtocolRequest, so write and read keep
	 * the same request fields. A server needs DataIn (1) and a client needs DataOut (2).
	 */
	private void writeProtocolrequest(SAPProtocolConfig config, Element parent)
			throws IOException {
		if (isAsyn) {
			if ((isServer && (config.getIODirection() != 1))
					|| (!isServer && (config.getIODirection() != 2))) {
				return;
			}
		}
		
		if (config.getRepository() != null) {
			parent.addElement("repository").addText(config.getRepository());
		}
		if (config.getFunctionName() != null) {
			parent.addElement("functionName").addText(config.getFunctionName());
		}
	}

	/**
	 * Writes the header elements and resets the processor's flags from the config as it goes.
	 */
	private void writeProtocolHeaders(SAPProtocolConfig config,
			Element headers) throws IOException {
		if (config.getProtocolName() != null) {
			headers.addElement("protocolName")
					.addText(config.getProtocolName());
		}
		if (config.getID() != null) {
			headers.addElement("id").addText(config.getID());
		}

		// Mode -1 writes no mode element and leaves isAsyn unchanged. Any number other than -1, 0,
		// 1 or 2 throws an IOException.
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
		case -1:
			break;
		default: {
			throw new IOException("Unrecognized protocol mode: "
					+ config.getMode());
		}
		}

		// An I/O direction outside 0 to 2 writes no ioDirection element and raises no error.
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
		}

		// isServer is taken from the config here, and a side element is always written.
		isServer = config.getServerSide();
		if (isServer) {
			headers.addElement("side").addText("server");
		} else {
			headers.addElement("side").addText("client");
		}

	}

	/**
	 * Does nothing, so the response element is always written empty.
	 */
	private void writeProtocolresponse(SAPProtocolConfig config, Element parent)
			throws IOException {

	}
	/**
	 * Loads the ESB configuration from a fixed root, reads one SAP protocol file and writes the
	 * parsed config back out to another file. The result can be compared against the input.
	 */
	public static void main(String[] args) throws DocumentException,
			IOException {

		ESBConfig.setRoot("F:\\ESB\\0726\\SmartESB\\configs\\out_conf");

		ESBConfig.getConfig().reload();
		new SAXReader();
		SAPProtocolProcessor process = new SAPProtocolProcessor();
		SAPProtocolConfig config = process.read(new FileReader("f:\\SAPIN_syn.xml"));

		process.write(config, new FileWriter("f:\\sapinTransfer.xml"));
	}
}
