/*
 * Converts a TCP protocol configuration between its XML form and a TCPProtocolConfig object, in
 * both directions. read parses the document with dom4j and fills the config section by section:
 * headers, common, request, response, then the optional advanced section. write builds the same
 * element tree from a config and hands it to FormatXmlUtils for output. The two instance flags
 * isServer and isAsyn are shared state. In each direction the header step sets them and every
 * later step branches on them, so headers must be handled first, and a reused instance keeps its
 * flags between calls. In asynchronous mode, side and I/O direction decide whether request or
 * response is handled.
 */
package com.dc.esb.container.protocol.tcp;

import com.dc.esb.container.core.protocol.AdvancedProtocolProcessor;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileNotFoundException;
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

public class TCPProtocolProcessor extends AdvancedProtocolProcessor implements
		ProtocolProcessor<TCPProtocolConfig> {
	/**
	 * True for the server side. read sets it from the side header and write sets it from
	 * config.getServerSide(). It keeps its previous value when a read header has no side element.
	 */
	private boolean isServer = false;
	/**
	 * Set only by mode asynchronous (1); synchronous and pseudo-asynchronous both clear it. It
	 * decides whether host, port, connect mode and thread count are handled in the request and
	 * response sections, and whether the one-direction skip rule applies.
	 */
	private boolean isAsyn = false;
	/**
	 * Parses the whole stream before touching any section, so malformed XML fails as an
	 * IOException wrapping the DocumentException and no partial config is returned. The four parse
	 * calls must keep this order: parseProtocolHeader sets isServer and isAsyn, which the request
	 * and response steps read. The headers and common elements are used without a null check, so
	 * they must be present. Request and response must also be present unless the async rule skips
	 * them.
	 */
	@Override
	public TCPProtocolConfig read(Reader reader) throws IOException {
		TCPProtocolConfig config = new TCPProtocolConfig();
		SAXReader tcpReader = new SAXReader();
		Document doc = null;
		try {
			doc = tcpReader.read(reader);
		} catch (DocumentException e) {
			throw new IOException(e.getMessage(), e);
		}
		Element root = doc.getRootElement();
		//读取headers
		parseProtocolHeader(config, root);
		//读取common
		parseProtocolCommon(config, root);
		//读取request
		parseProtocolRequest(config, root);
		//读取response
		parseProtocolResponse(config, root);
		// The advanced section is optional; without it no advanced params are added here.
		Element advance = root.element("advanced");
		if (advance != null) {
			this.parseProtocolAdvanced(config,advance);
		}
		return config;
	}
	/**
	 * 解析advanced
	 * @param config
	 * @param advance
	 */
	private void parseProtocolAdvanced(TCPProtocolConfig config,Element advance) {
		// Each advance child holds one key/value pair. A pair whose value is null or only
		// whitespace is dropped, so such an entry does not survive a write followed by a read. The
		// key is passed on as read, with no trimming.
		List<Element> list = advance.elements("advance");
		if (list.size()>0) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				Element el = (Element) it.next();
				//读取advancedParamkey
				String attrName = el.elementText("advancedParamKey");
				//读取advancedParamValue
				String attrValue = el.elementText("advancedParamValue");
				if (attrValue != null && attrValue.trim().length()>0) {
					config.addAdvancedParam(attrName, attrValue);
				}
			}
		}
	}
	/**
	 * Fills the response config. In asynchronous mode a server handles this section only for
	 * ioDirection 2 (DataOut) and a client only for 1 (DataIn); otherwise the method returns
	 * before the response element is used, so it may be absent. Example: an asynchronous client
	 * with DataIn parses the response here and skips the request. With ioDirection 0 neither
	 * condition holds, so both sections are skipped in asynchronous mode.
	 */
	private void parseProtocolResponse(TCPProtocolConfig config, Element root)
			throws IOException {
		Element element = root.element("response");
		if (isAsyn) {
			if ( (isServer && (config.getIODirection() != 2))
					|| (!isServer && (config.getIODirection() != 1))) {
				return;
			}
		}
		TCPBaseConfig cfg = config.getRespConfig();
		// Every candidate value is read up front. dom4j's elementText gives null for a missing
		// child, and each setter below runs only when its value is present, so an absent element
		// leaves the config's current value.
		String threadsCount = element.elementText("threadsCount");
		String connectMode = element.elementText("connectMode");
		String policy = element.elementText("policy");
		String readTimeout = element.elementText("readTimeout");
		String encoding = element.elementText("encoding");
		String action = element.elementText("action");
		String lengthDecode = element.elementText("lengthDecode");
		String lengthEncode = element.elementText("lengthEncode");
		// On the server side, policy, encoding, action and lengthEncode are applied in every mode;
		// host, port, connect mode and thread count only in async mode.
		if (isServer) {
			if (policy != null) {
				cfg.setPolicy(policy);
			}
			if (encoding != null) {
				cfg.setEncoding(encoding);
			}
			if (action != null) {
				// The action name maps to its TCPConstants code by exact, case-sensitive match, so
				// toString, toSerialize and toBytes are the only accepted texts. Any other
				// non-null text aborts the whole read with an IOException. The same mapping is
				// repeated in each branch below.
				if ("toString".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOSTRING);
				} else if ("toSerialize".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOSERIALIZE);
				} else if ("toBytes".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOBYTES);
				} else {
					throw new IOException("Invalid action: " + action);
				}
			}
			if (isAsyn) {
				// In async mode the common url takes priority over this section's host and port.
				// It is split on ':' and read as host:port, so myhost:6101 sets host myhost and
				// port 6101; the url must contain a colon here.
				String url = root.element("common").elementText("url");
				if (url != null) {// url 优先级较高
					String[] params = url.split(":");
					if (params[0] != null) {
						cfg.setHost(params[0]);
					}
					if (params[1] != null) {
						cfg.setMultiPort(params[1]);
					}
				} else {
					String host = element.elementText("host");
					if (host != null) {
						cfg.setHost(host);
					}
					String port = element.elementText("port");
					if (port != null) {
						cfg.setMultiPort(port);
					}
				}
				if (connectMode != null) {
					cfg.setConnectMode(connectMode);
				}
				if (threadsCount != null) {
					// threadsCount is parsed untrimmed. A value with spaces or non-digits throws
					// NumberFormatException, which propagates as is instead of as an IOException.
					cfg.setNThreads(Integer.parseInt(threadsCount));
				}
			}
			//获取长度处理类
			if ((lengthEncode != null) && (lengthEncode.trim().length()>0)) {
				cfg.setLengthEncodeClass(lengthEncode);
			}
		} else {
			// On the client side, readTimeout is applied in sync and async modes alike.
			// lengthDecode is trimmed before it is stored, unlike lengthEncode on the server side.
			if (policy != null) {
				cfg.setPolicy(policy);
			}
			if (readTimeout != null) {
				cfg.setReadTimeout(Integer.parseInt(readTimeout));
			}
			if (encoding != null) {
				cfg.setEncoding(encoding);
			}
			if (action != null) {
				if ("toString".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOSTRING);
				} else if ("toSerialize".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOSERIALIZE);
				} else if ("toBytes".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOBYTES);
				} else {
					throw new IOException("Invalid action: " + action);
				}
			}
			
			//获取长度处理类
			if ((lengthDecode != null) && (lengthDecode.trim().length()>0)) {
				cfg.setLengthDecodeClass(lengthDecode.trim());
			}
			if (isAsyn) {
				String url = root.element("common").elementText("url");
				if (url != null) {// url 优先级较高
					String[] params = url.split(":");
					if (params[0] != null) {
						cfg.setHost(params[0]);
					}
					if (params[1] != null) {
						cfg.setMultiPort(params[1]);
					}
				} else {

					String host = element.elementText("host");
					if (host != null) {
						cfg.setHost(host);
					}
					String port = element.elementText("port");
					if (port != null) {
						cfg.setMultiPort(port);
					}
				}
				if (connectMode != null) {
					cfg.setConnectMode(connectMode);
				}
				if (threadsCount != null) {
					cfg.setNThreads(Integer.parseInt(threadsCount));
				}
				if (readTimeout != null) {
					cfg.setReadTimeout((Integer.parseInt(readTimeout)));
				}

			}
		}

	}

	/**
	 * Fills the request config. The async skip rule mirrors the response one: a server handles the
	 * request only for ioDirection 1 (DataIn) and a client only for 2 (DataOut). Example: an
	 * asynchronous server with DataIn parses this section, while an asynchronous client with the
	 * same direction returns here.
	 */
	private void parseProtocolRequest(TCPProtocolConfig config, Element root)
			throws IOException {
		Element element = root.element("request");
		if (isAsyn) {
			if ((isServer && (config.getIODirection() != 1))
					|| (!isServer && (config.getIODirection() != 2))) {
				return;
			}
		}
		TCPBaseConfig cfg = config.getReqConfig();
		String threadsCount = element.elementText("threadsCount");
		String connectMode = element.elementText("connectMode");
		String policy = element.elementText("policy");
		String readTimeout = element.elementText("readTimeout");
		String encoding = element.elementText("encoding");
		String action = element.elementText("action");
		// connectTimeout is read for both sides but applied only in the client branch.
		String connectTime = element.elementText("connectTimeout");
		
		String lengthDecode = element.elementText("lengthDecode");
		String lengthEncode = element.elementText("lengthEncode");
		// A server request stores no host, only the listening port, and only in async mode. When a
		// common url exists, the port is its second ':'-separated piece.
		if (isServer) {
			String url = root.element("common").elementText("url");
			if (url != null) {
				String[] params = url.split(":");
				if (isAsyn) {
					if (params[1] != null) {
						cfg.setMultiPort(params[1]);
					}
					if (connectMode != null) {
						cfg.setConnectMode(connectMode);
					}
					if (threadsCount != null) {
						cfg.setNThreads(Integer.parseInt(threadsCount));
					}
				}

			} else {
				if (isAsyn) {
					String port = element.elementText("port");
					if (port != null) {
						cfg.setMultiPort(port);
					}
					if (connectMode != null) {
						cfg.setConnectMode(connectMode);
					}
					if (threadsCount != null) {
						cfg.setNThreads(Integer.parseInt(threadsCount));
					}
				}
			}

			// policy, readTimeout, encoding, lengthDecode and action apply to a server in every
			// mode.
			if (policy != null) {
				cfg.setPolicy(policy);
			}

			// 长连接时不设置readTimeout
			if (!"long".equals(connectMode)) {
				if (readTimeout != null) {
					cfg.setReadTimeout((Integer.parseInt(readTimeout)));
				}
			}
			if (encoding != null) {
				cfg.setEncoding(encoding);
			}
			if ((lengthDecode != null) && (lengthDecode.trim().length()>0)) {
				cfg.setLengthDecodeClass(lengthDecode.trim());
			}
			if (action != null) {
				if ("toString".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOSTRING);
				} else if ("toSerialize".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOSERIALIZE);
				} else if ("toBytes".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOBYTES);
				} else {
					throw new IOException("Invalid action: " + action);
				}
			}
		} else {
			// For a client, policy, connectTimeout, readTimeout and encoding are skipped when
			// blank, not only when missing. An empty element therefore keeps the existing value
			// instead of failing in Integer.parseInt.
			if ((policy != null) && (policy.trim().length() > 0)) {
				cfg.setPolicy(policy);
			}
			if ((connectTime != null) && (connectTime.trim().length() > 0)) {
				// The blank check tests the trimmed text but parseInt gets the untrimmed one, so "
				// 30 " passes the check and then throws NumberFormatException.
				cfg.setConnectTimeout(Integer.parseInt(connectTime));
			}
			if ((readTimeout != null) && (readTimeout.trim().length() > 0)) {
				cfg.setReadTimeout((Integer.parseInt(readTimeout)));
				// 如果是异步 则设置responseConfig的readTimeout
				if (isAsyn) {
					// An async client reaches this line only with ioDirection 2, and then the
					// response section is skipped by its own rule. This copy is the only place the
					// response config gets a read timeout in that case.
					config.getRespConfig().setReadTimeout(
							(Integer.parseInt(readTimeout)));
				}
			}
			if ((encoding != null) && (encoding.trim().length() > 0)) {
				cfg.setEncoding(encoding);
			}
			if (action != null) {
				if ("toString".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOSTRING);
				} else if ("toSerialize".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOSERIALIZE);
				} else if ("toBytes".equals(action)) {
					cfg.setAction(TCPConstants.DEFAULT_ACTION_TOBYTES);
				} else {
					throw new IOException("Invalid action: " + action);
				}
			}
			//获取长度处理类
			if ((lengthEncode != null) && (lengthEncode.trim().length() > 0)) {
				cfg.setLengthEncodeClass(lengthEncode);
			}
			// As on the response side, in async mode the common url overrides the request's own
			// host and port.
			if (isAsyn) {
				String url = root.element("common").elementText("url");
				if (url != null) {// url 优先级较高
					String[] params = url.split(":");
					if (params[0] != null) {
						cfg.setHost(params[0]);
					}
					if (params[1] != null) {
						cfg.setMultiPort(params[1]);
					}
				} else {
					String host = element.elementText("host");
					if (host != null) {
						cfg.setHost(host);
					}
					String port = element.elementText("port");
					if (port != null) {
						cfg.setMultiPort(port);
					}
				}
				if (connectMode != null) {
					cfg.setConnectMode(connectMode);
				}
				if (threadsCount != null) {
					cfg.setNThreads(Integer.parseInt(threadsCount));
				}
			}
		}
	}

	/**
	 * Fills the common config from the common element, which must exist. threadsCount is trimmed
	 * before parsing here, unlike in the request and response sections, so " 10 " gives 10.
	 */
	private void parseProtocolCommon(TCPProtocolConfig config, Element root) {
		Element element = root.element("common");
		String threadsCount = element.elementText("threadsCount");
		String connectMode = element.elementText("connectMode");
		TCPBaseConfig bc = config.getCommonConfig();
		if (threadsCount != null) {
			bc.setNThreads(Integer.parseInt(threadsCount.trim()));
		}
		if (connectMode != null) {
			bc.setConnectMode(connectMode);
		}
		// A url wins over separate host and port elements. A client takes both host and port from
		// host:port. A server keeps only the port and accepts either form: 6101 and myhost:6101
		// both set port 6101, and any host in the url is dropped.
		String url = element.elementText("url");
		if (url != null) {
			String[] params = url.split(":");
			if (!isServer) {
				if (params[0] != null) {
					bc.setHost(params[0]);
				}
				if (params[1] != null) {
					bc.setMultiPort(params[1]);
				}
			} else {// server
					// 考虑地址为 ip:port 或port的两种情况
				if (params.length > 1) {
					if (params[1] != null) {
						bc.setMultiPort(params[1]);
					}
				} else {
					if (params[0] != null) {
						bc.setMultiPort(params[0]);
					}
				}
			}

		} else {
			// Without a url, a server ignores any host element, and port is taken as given for
			// either side.
			if (!isServer) {
				String host = element.elementText("host");
				if (host != null) {
					bc.setHost(host);
				}
			}
			String port = element.elementText("port");
			if (port != null) {
				bc.setMultiPort(port);
			}
		}

	}

	/**
	 * Must run before the other parse steps because it sets isServer and isAsyn. side must be
	 * exactly server or client, or an IOException is thrown. mode is compared ignoring case and
	 * maps synchronous, asynchronous and pseudo-asynchronous to 0, 1 and 2; only 1 sets isAsyn.
	 */
	private void parseProtocolHeader(TCPProtocolConfig config, Element root)
			throws IOException {
		Element element = root.element("headers");
		// get protocol side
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
		// This runs even when side is absent, copying the current flag: false on a new instance,
		// or whatever an earlier call left.
		config.setServerSide(isServer);

		String protocolName = element.elementText("protocolName");
		if (protocolName != null) {
			config.setProtocolName(protocolName);
		}
		String mode = element.elementText("mode");
		if (mode != null) {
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
		// Only the exact texts DataIn/DataOut and DataIn map to 0 and 1. Every other value,
		// DataOut or a misspelling alike, becomes 2. With no element the config keeps its own
		// direction.
		String ioDirection = element.elementText("ioDirection");
		if (ioDirection != null) {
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
	 * Always emits all five sections in this fixed order, even when one stays empty, such as
	 * request for an async server with ioDirection DataOut. writeProtocolHeaders must run first:
	 * it resets isServer from the config and isAsyn from its mode, and the later writers branch on
	 * both.
	 */
	@Override
	public void write(TCPProtocolConfig config, Writer writer)
			throws IOException {
		Element root = DocumentHelper.createElement("protocol");
		Document document = DocumentHelper.createDocument(root);
		Element headers = root.addElement("headers");
		Element common = root.addElement("common");
		Element request = root.addElement("request");
		Element response = root.addElement("response");
		Element advanced = root.addElement("advanced");
		writeProtocolHeaders(config, headers);
		writeProtocolcommon(config, common);
		writeProtocolrequest(config, request);
		writeProtocolresponse(config, response);
		writeProtocoladvanced(config, advanced);
		// The document is handed to the writer only after every section has been built, so an
		// IOException from a validation step above means this method passes nothing to the writer.
		FormatXmlUtils.format(document, writer);
	}
	/**
	 * 写advanced
	 * @param config
	 * @param advance
	 */
	private void writeProtocoladvanced(TCPProtocolConfig config,Element advance) {
		// Each Properties entry becomes one advance element holding key and value. Properties is a
		// Hashtable, so the order follows its key enumeration, not insertion order; the reader
		// looks entries up by element name and does not depend on that order.
		Properties bc = config.getAdvanced();
		for (Enumeration en = bc.keys(); en.hasMoreElements();) {
			//增加advance节点
			Element el = advance.addElement("advance");
			String key = (String) en.nextElement();
			el.addElement("advancedParamKey").addText(key);
			String value = bc.getProperty(key);
			el.addElement("advancedParamValue").addText(value);						
		}
	}

	/**
	 * 写protocolresponse
	 * 
	 * @param config
	 * @param response
	 * @throws IOException
	 */
	private void writeProtocolresponse(TCPProtocolConfig config,
			Element response) throws IOException {
		// Same async skip rule as parseProtocolResponse. The empty response element that write
		// created stays in the output.
		if (isAsyn) {
			if ((isServer && (config.getIODirection() != 2))
					|| (!isServer && (config.getIODirection() != 1))) {
				return;
			}
		}
		TCPBaseConfig cfg = config.getRespConfig();
		// For a server in async mode, host, policy and connectMode are required and a null value
		// throws IOException. encoding defaults to UTF-8. connectTimeout falls back to
		// TCPConstants.DEFAULT_CONNTIMEOUT and threadsCount to 20 when zero or negative, so 0
		// threads is written as 20.
		if (isServer) {// 服务器方式
			if (isAsyn) {
				String host = cfg.getHost();
				if (host == null) {
					throw new IOException("Host can not be empty");
				} else {
					response.addElement("host").addText(host);
				}
				response.addElement("port").addText(cfg.getMultiPort() + "");
				String policy = cfg.getPolicy();
				if (policy == null) {
					throw new IOException("Policy can not be empty");
				} else {
					response.addElement("policy").addText(policy);
				}
				String encoding = cfg.getEncoding();
				if (encoding == null) {
					encoding = "UTF-8";
				}
				response.addElement("encoding").addText(encoding);
				String connectMode = cfg.getConnectMode();
				if (connectMode == null) {
					throw new IOException(
							"Connect mode can not be empty. Wirite failed!");
				}
				response.addElement("connectMode").addText(connectMode);
				// 连接超时
				int connectTimeout = cfg.getConnectTimeout();
				if (connectTimeout <= 0) {// default
					connectTimeout = TCPConstants.DEFAULT_CONNTIMEOUT;
				}
				response.addElement("connectTimeout").addText(
						connectTimeout + "");
				// 处理线程池的线程数
				int nThreads = cfg.getNThreads();
				if (nThreads <= 0) {
					nThreads = 20;// default
				}
				response.addElement("threadsCount").addText(nThreads + "");
			} else {
				if (cfg.getPolicy() != null) {
					response.addElement("policy").addText(cfg.getPolicy());
				}
				if (cfg.getEncoding() != null) {
					response.addElement("encoding").addText(cfg.getEncoding());
				}
				// This reverses the name mapping used on read. Any code outside the three
				// constants throws IOException, so the config's action must hold one of them when
				// written.
				switch (cfg.getAction()) {
				case TCPConstants.DEFAULT_ACTION_TOSTRING:
					response.addElement("action").addText("toString");
					break;
				case TCPConstants.DEFAULT_ACTION_TOSERIALIZE:
					response.addElement("action").addText("toSerialize");
					break;
				case TCPConstants.DEFAULT_ACTION_TOBYTES:
					response.addElement("action").addText("toBytes");
					break;
				default:
					throw new IOException("Invalid action: " + cfg.getAction());
				}
				// lengthEncode is written only when non-blank, matching the reader, which ignores
				// blank values.
				String lengthEncodeClass = cfg.getLengthEncodeClass();
				if ((lengthEncodeClass != null) && (lengthEncodeClass.trim().length()>0)) {
					response.addElement("lengthEncode").addText(lengthEncodeClass);
				}
			}
		} else {
			// For a client in async mode, policy and connectMode are required, and an empty string
			// counts as missing here. host, port, readTimeout and threadsCount are written as they
			// are, with no defaults.
			if (isAsyn) {
				response.addElement("host").addText(cfg.getHost() + "");
				response.addElement("port").addText(cfg.getMultiPort() + "");
				String policy = cfg.getPolicy();
				if (policy == null || "".equals(policy)) {
					throw new IOException(
							"Policy can not be empty. Write failed!");
				}
				response.addElement("policy").addText(policy);
				response.addElement("readTimeout").addText(
						cfg.getReadTimeout() + "");
				String encoding = cfg.getEncoding();
				if (encoding == null) {
					encoding = "UTF-8";
				}
				response.addElement("encoding").addText(encoding);
				switch (cfg.getAction()) {
				case TCPConstants.DEFAULT_ACTION_TOSTRING:
					response.addElement("action").addText("toString");
					break;
				case TCPConstants.DEFAULT_ACTION_TOSERIALIZE:
					response.addElement("action").addText("toSerialize");
					break;
				case TCPConstants.DEFAULT_ACTION_TOBYTES:
					response.addElement("action").addText("toBytes");
					break;
				default:
					throw new IOException("Invalid action: " + cfg.getAction());
				}
				String connMode = cfg.getConnectMode();
				if (connMode == null || "".equals(connMode)) {
					throw new IOException(
							"Connect mode can not be empty. Write failed!");
				}
				response.addElement("connectMode").addText(connMode);
				response.addElement("threadsCount")
						.addText(cfg.getNThreads() + "");
			} else {// 客户端同步或伪异步 写 action encoding
				if (cfg.getPolicy() != null) {
					response.addElement("policy").addText(cfg.getPolicy());
				}
				if (cfg.getEncoding() != null) {
					response.addElement("encoding").addText(cfg.getEncoding());
				}
				// lengthDecode is written only when non-blank. readTimeout is always written, so a
				// zero timeout round-trips as 0.
				String lengthDecodeClass = cfg.getLengthDecodeClass();
				if ((lengthDecodeClass != null) && (lengthDecodeClass.trim().length() > 0)) {
					response.addElement("lengthDecode").addText(lengthDecodeClass);
				}
				response.addElement("readTimeout").addText(cfg.getReadTimeout()+"");
				switch (cfg.getAction()) {
				case TCPConstants.DEFAULT_ACTION_TOSTRING:
					response.addElement("action").addText("toString");
					break;
				case TCPConstants.DEFAULT_ACTION_TOSERIALIZE:
					response.addElement("action").addText("toSerialize");
					break;
				case TCPConstants.DEFAULT_ACTION_TOBYTES:
					response.addElement("action").addText("toBytes");
					break;
				default:
					throw new IOException("Invalid action: " + cfg.getAction());
				}
			}
		}
	}

	/**
	 * 写protocolrequest
	 * 
	 * @param config
	 * @param request
	 * @throws IOException
	 */
	private void writeProtocolrequest(TCPProtocolConfig config, Element request)
			throws IOException {
		// Same skip rule as parseProtocolRequest: an async server writes the request only for
		// DataIn and an async client only for DataOut.
		if (isAsyn) {
			if ((isServer && (config.getIODirection() != 1))
					|| (!isServer && (config.getIODirection() != 2))) {
				return;
			}
		}
		TCPBaseConfig cfg = config.getReqConfig();
		if (isServer) {// 服务器
			// A server in async mode writes only the port and no host, matching
			// parseProtocolRequest, which stores no host for a server request.
			if (isAsyn) {
				request.addElement("port").addText(cfg.getMultiPort() + "");
				String policy = cfg.getPolicy();
				if (policy == null || "".equals(policy)) {
					throw new IOException(
							"Policy can not be empty. Write failed!");
				}
				request.addElement("policy").addText(policy);
				// readTimeout is left out for a long connection, the same exact-match rule the
				// reader applies, so a written file never adds a timeout to a long connection.
				if ( !"long".equals(cfg.getConnectMode())) {
					request.addElement("readTimeout").addText(
							cfg.getReadTimeout() + "");
				}
				String encoding = cfg.getEncoding();
				if (encoding == null) {
					encoding = "UTF-8";
				}
				request.addElement("encoding").addText(encoding);
				switch (cfg.getAction()) {
				case TCPConstants.DEFAULT_ACTION_TOSTRING:
					request.addElement("action").addText("toString");
					break;
				case TCPConstants.DEFAULT_ACTION_TOSERIALIZE:
					request.addElement("action").addText("toSerialize");
					break;
				case TCPConstants.DEFAULT_ACTION_TOBYTES:
					request.addElement("action").addText("toBytes");
					break;
				default:
					throw new IOException("Invalid action: " + cfg.getAction());
				}
				String connMode = cfg.getConnectMode();
				if (connMode == null || "".equals(connMode)) {
					throw new IOException(
							"Connect mode can not be empty. Write failed!");
				}
				request.addElement("connectMode").addText(connMode);
				request.addElement("threadsCount")
				.addText(cfg.getNThreads() + "");
			} else {// 同步 或者伪异步
				// In sync or pseudo-async mode, policy and encoding are optional for a server, but
				// action must still be one of the three valid codes.
				if (cfg.getPolicy() != null) {
					request.addElement("policy").addText(cfg.getPolicy());
				}
				if (cfg.getEncoding() != null) {
					request.addElement("encoding").addText(cfg.getEncoding());
				}
				request.addElement("readTimeout").addText(
						cfg.getReadTimeout() + "");
				
				String lengthDecodeClass = cfg.getLengthDecodeClass();
				if ((lengthDecodeClass != null) && (lengthDecodeClass.trim().length() > 0)) {
					request.addElement("lengthDecode").addText(lengthDecodeClass);
				}
				switch (cfg.getAction()) {
				case TCPConstants.DEFAULT_ACTION_TOSTRING:
					request.addElement("action").addText("toString");
					break;
				case TCPConstants.DEFAULT_ACTION_TOSERIALIZE:
					request.addElement("action").addText("toSerialize");
					break;
				case TCPConstants.DEFAULT_ACTION_TOBYTES:
					request.addElement("action").addText("toBytes");
					break;
				default:
					throw new IOException("Invalid action: " + cfg.getAction());
				}
			}
		} else {// 客户端
			// A client in async mode requires host, policy and connectMode, and fills the other
			// gaps with defaults. connectTimeout and readTimeout fall back to the TCPConstants
			// defaults, and threadsCount to 20, when not positive. For example, a readTimeout of 0
			// is written as TCPConstants.DEFAULT_READTIMEOUT.
			if (isAsyn) {
				String host = cfg.getHost();
				if (host == null) {
					throw new IOException("Host can not be empty");
				} else {
					request.addElement("host").addText(host);
				}
				request.addElement("port").addText(cfg.getMultiPort() + "");
				String policy = cfg.getPolicy();
				if (policy == null) {
					throw new IOException("Policy can not be empty");
				} else {
					request.addElement("policy").addText(policy);
				}
				String encoding = cfg.getEncoding();
				if (encoding == null) {
					encoding = "UTF-8";
				}
				request.addElement("encoding").addText(encoding);
				String connectMode = cfg.getConnectMode();
				if (connectMode == null) {
					throw new IOException(
							"Connect mode can not be empty. Wirite failed!");
				}
				request.addElement("connectMode").addText(connectMode);
				// 连接超时
				int connectTimeout = cfg.getConnectTimeout();
				if (connectTimeout <= 0) {// default
					connectTimeout = TCPConstants.DEFAULT_CONNTIMEOUT;
				}
				request.addElement("connectTimeout").addText(
						connectTimeout + "");
				// 读超时
				int readTimeOut = cfg.getReadTimeout();
				if (readTimeOut <= 0) {// default
					readTimeOut = TCPConstants.DEFAULT_READTIMEOUT;
				}
				request.addElement("readTimeout").addText(readTimeOut + "");
				// 处理线程池的线程数
				int nThreads = cfg.getNThreads();
				if (nThreads <= 0) {
					nThreads = 20;// default
				}
				request.addElement("threadsCount").addText(nThreads + "");

			} else {// 客户端同步或者伪异步
				// A client in sync mode must have a policy. No host or port is written here; for a
				// client, writeProtocolcommon writes them in the common section.
				String policy = cfg.getPolicy();
				if (policy == null) {
					throw new IOException("Policy can not be empty");
				} else {
					request.addElement("policy").addText(policy);
				}
				switch (cfg.getAction()) {
				case TCPConstants.DEFAULT_ACTION_TOSTRING:
					request.addElement("action").addText("toString");
					break;
				case TCPConstants.DEFAULT_ACTION_TOSERIALIZE:
					request.addElement("action").addText("toSerialize");
					break;
				case TCPConstants.DEFAULT_ACTION_TOBYTES:
					request.addElement("action").addText("toBytes");
					break;
				default:
					throw new IOException("Invalid action: " + cfg.getAction());
				}
				// lengthEncode is emitted only when non-blank, and encoding defaults to UTF-8 as
				// in the async branch.
				String lengthEncodeClass = cfg.getLengthEncodeClass();
				if ((lengthEncodeClass != null) && (lengthEncodeClass.trim().length() > 0)) {
					request.addElement("lengthEncode").addText(lengthEncodeClass);
				}
				String encoding = cfg.getEncoding();
				if (encoding == null) {
					encoding = "UTF-8";
				}
				request.addElement("encoding").addText(encoding);
				
				// 连接超时
				int connectTimeout = cfg.getConnectTimeout();
				if (connectTimeout <= 0) {// default
					connectTimeout = TCPConstants.DEFAULT_CONNTIMEOUT;
				}
				request.addElement("connectTimeout").addText(
						connectTimeout + "");
			}
		}

	}

	/**
	 * 写protocolcommon
	 * 
	 * @param config
	 * @param commen
	 */
	private void writeProtocolcommon(TCPProtocolConfig config, Element commen) {
		// threadsCount is skipped only when exactly zero, so a negative count is still written.
		// host is written only for a client, matching parseProtocolCommon, which ignores host on a
		// server. port is always written, as the text of getMultiPort().
		TCPBaseConfig bc = config.getCommonConfig();
		if (bc.getConnectMode() != null) {
			commen.addElement("connectMode").addText(bc.getConnectMode());
		}
		if (bc.getNThreads() != 0) {
			commen.addElement("threadsCount").addText(bc.getNThreads() + "");
		}
		if (bc.getHost() != null && !config.getServerSide()) {// 如果是客户端则写入host
			commen.addElement("host").addText(bc.getHost());
		}
		commen.addElement("port").addText(bc.getMultiPort() + "");
	}

	/**
	 * 写protocolHeader
	 * 
	 * @param config
	 * @param headers
	 * @throws IOException
	 */
	private void writeProtocolHeaders(TCPProtocolConfig config, Element headers)
			throws IOException {
		// A mode of -1 writes no mode element and leaves isAsyn unchanged from earlier use. Any
		// other mode outside 0 to 2 throws IOException.
		if (config.getProtocolName() != null) {
			headers.addElement("protocolName").addText(
					config.getProtocolName());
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
				throw new IOException("Unrecognized protocol mode: "
						+ config.getMode());
			}
		}
		// Only directions 0, 1 and 2 are written; any other value leaves ioDirection out with no
		// error. DataOut is read back as 2 because read maps every unmatched text to 2.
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
		}
		// side is always written, so a file produced here never leaves the reader to fall back on
		// its leftover isServer flag.
		isServer = config.getServerSide();
		if (isServer) {// 是服务器
			headers.addElement("side").addText("server");
		} else {// 客户端
			headers.addElement("side").addText("client");
		}
	}
	
	/**
	 * Round-trips one configuration file. The ESB configuration is rooted and reloaded first, then
	 * a TCP protocol file is read into a config and written back to a copy.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		ESBConfig.setRoot("F:\\ESB\\server\\configs\\in_conf");
		ESBConfig.getConfig().reload();
		TCPProtocolProcessor processor = new TCPProtocolProcessor();
		TCPProtocolConfig config = processor.read(new FileReader(new File("F:\\case\\tcp6101.xml")));
		
		processor.write(config, new FileWriter(new File("F:\\case\\tcp6101_copy.xml")));
	}
}
