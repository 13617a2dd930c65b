/*
 * Converts FTP protocol configuration between XML and FTPProtocolConfig. read() parses a document
 * whose root holds "headers", "common" and optional "advanced" elements with a SAX reader set not
 * to load external entities or DTDs. It fills the config field by field, building the binding's
 * thread pool along the way. write() rebuilds the same three sections and formats them to the
 * writer. The isServer field is shared by parsing and writing on one instance, so a document
 * without a "side" element inherits the side from the last read or write.
 */
package com.dc.esb.container.protocol.ftp;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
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
import java.util.concurrent.Executors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Description: 读取FTP协议的xml文件
 */
public class FTPProtocolProcessor extends AdvancedProtocolProcessor implements ProtocolProcessor<FTPProtocolConfig> {
	/**
	 * Kept between calls; a headers section without "side" reuses whatever value the previous read
	 * or write left here.
	 */
	private boolean isServer = false;

	@Override
	public FTPProtocolConfig read(Reader reader) throws IOException {
		FTPProtocolConfig config = new FTPProtocolConfig();
		SAXReader tcpReader = new SAXReader();
		// do not resolve external entities of the configuration document
		try {
			// If a feature cannot be set, the failure is printed and parsing continues with the
			// reader's defaults.
			tcpReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			tcpReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			tcpReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document doc = null;
		try {
			// A DocumentException is rewrapped as IOException carrying only its message.
			doc = tcpReader.read(reader);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		// headers and common must be present.
		Element root = doc.getRootElement();
		parseProtocolHeaders(config, root.element("headers"));
		parseProtocolCommon(root.element("common"), config);
		Element advance = root.element("advanced");
		// Only the advanced section is optional; the others are read unconditionally.
		if (advance != null) {
			parseProtocolAdvanced(config, advance);
		}
		return config;
	}

	private void parseProtocolAdvanced(FTPProtocolConfig config, Element advance) {
		// Each "advance" child supplies a key and a value; entries whose value is missing or blank
		// (for example "  ") are skipped, while the key is not checked.
		List<Element> list = advance.elements("advance");
		if (list.size() > 0) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Element el = (Element) it.next();
				String attrName = el.elementText("advancedParamKey");
				String attrValue = el.elementText("advancedParamValue");
				if (attrValue != null && attrValue.trim().length() > 0) {
					config.addAdvancedParam(attrName, attrValue);// 增加新参数
				}
			}
		}
	}

	private void parseProtocolHeaders(FTPProtocolConfig config, Element headers) throws IOException {
		// fill isServer
		String side = headers.elementText("side");
		// A side other than "server" or "client" fails the read; a missing side keeps the current
		// isServer.
		if (side != null) {
			if ("server".equals(side)) {
				// Server
				isServer = true;
			} else if ("client".equals(side)) {
				isServer = false;
			} else {
				throw new IOException("Unrecognized server/client side!");
			}
		}
		config.setServerSide(isServer);

		String protocolName = headers.elementText("protocolName");

		if (protocolName != null) {
			config.setProtocolName(protocolName);
		}

		String ioDirection = headers.elementText("ioDirection");
		if (ioDirection != null) {

			// Any value other than the two matched strings, including "DataOut" or a misspelling,
			// maps to 2; a missing element leaves the default 0.
			if ("DataIn/DataOut".equals(ioDirection)) {
				config.setIODirection(0);
			}

			else if ("DataIn".equals(ioDirection)) {
				config.setIODirection(1);
			} else {
				config.setIODirection(2);
			}
		}

		String id = headers.elementText("id");

		if (id != null) {
			config.setID(id);
		}

		String processorClass = headers.elementText(FTPConstants.FILE_PROC_CLASS);
		if (processorClass != null) {
			config.setFileProcessorClass(processorClass);
		}

		String splitString = headers.elementText("splitRule");
		// Unlike the neighbouring headers, this is set even when null, replacing any earlier
		// value.
		config.setSplitString(splitString);

		String fileTransferClass = headers.elementText(FTPConstants.TRANSFER_CLASS);
		if (fileTransferClass != null) {
			config.setFileTransferClass(fileTransferClass);
		}
		String matchClass = headers.elementText(FTPConstants.FILE_MATCH_CLASS);
		String matchRule = headers.elementText(FTPConstants.MATCH_RULE);

		// The rule is taken only together with a match class; for example, fileMatchClass without
		// matchRule sets the rule to null.
		if (matchClass != null) {
			config.setMatchProcessorClass(matchClass);
			config.setMatchRule(matchRule);
		}

		String cycle = headers.elementText("cycle");
		if (cycle != null) {
			// A non-numeric cycle throws NumberFormatException out of read.
			config.setCycle(Long.valueOf(cycle));
		}

		String endDo = headers.elementText("endDo");
		if (endDo != null) {
			config.setEndDo(endDo);
		}

		String maxAllowSize = headers.elementText("maxAllowSize");
		// There is no null check: a missing maxAllowSize or blockSize element makes
		// Integer.valueOf(null) throw NumberFormatException.
		config.setMaxAllowSize(Integer.valueOf(maxAllowSize));
		String blockSize = headers.elementText("blockSize");
		config.setBlockSize(Integer.valueOf(blockSize));

		String saveToFile = headers.elementText("saveToFile");
		// Boolean.valueOf is true only for "true" in any case; anything else, including a missing
		// element, gives false.
		config.setSaveToFile(saveToFile == null ? false : Boolean.valueOf(saveToFile));
	}

	private void parseProtocolCommon(Element commen, FTPProtocolConfig config) {

		FTPBinding binding = config.getCommonConfig();

		String threadsCount = commen.elementText(FTPConstants.THREADS_COUNT);
		String url = commen.elementText("url");
		String userName = commen.elementText(FTPConstants.USER_NAME);
		String password = commen.elementText(FTPConstants.PASSWORD);
		String localPath = commen.elementText(FTPConstants.LOCAL_PATH);
		String remotePath = commen.elementText(FTPConstants.REMOTE_PATH);
		String splitString = commen.elementText("splitRule");

		splitString = splitString == null ? "" : splitString;

		// The encoding is fixed to UTF-8; the XML has no element for it.
		binding.setEncoding("UTF-8");
		if (url != null && url.trim().length() > 0) {
			// A combined url is split on ':'; for example, "myhost:21" gives host "myhost" and
			// port 21, and "myhost" alone gives port 0.
			String[] params = url.split(":");
			binding.setHostName(params[0]);
			int port = (params.length < 2 || params[1] == null ? 0 : Integer.valueOf(params[1]));
			binding.setPort(port);
		} else {
			// Separate host and port are used only when url is blank. A blank port becomes 0, and
			// a blank host leaves the binding's host untouched.
			String host = commen.elementText(FTPConstants.HOST);
			String port = commen.elementText(FTPConstants.PORT);
			if (host != null && host.trim().length() > 0) {
				binding.setHostName(host);
				binding.setPort(port == null || port.trim().length() == 0 ? 0 : Integer.valueOf(port.trim()));
			}
		}

		// A missing or empty count becomes 1. For example, "-3" creates a one-thread pool while
		// the config still records -3.
		int threadPoolSize = (threadsCount == null || threadsCount.equals("")) ? 1 : Integer.valueOf(threadsCount);

		// Each read creates a new fixed thread pool and stores it in the binding.
		binding.setServices(Executors.newFixedThreadPool(threadPoolSize < 1 ? 1 : threadPoolSize));

		binding.setUserName(userName);
		binding.setPassword(password);
		binding.setLocalPath(localPath);
		binding.setRemotePath(remotePath);
		config.setThreadPoolSize(threadPoolSize);

	}

	@Override
	public void write(FTPProtocolConfig config, Writer writer)
			throws IOException {
		try {
			// Sections are written as headers, advanced, common; read() finds them by name, so
			// this order does not matter to it.
			Element root = DocumentHelper.createElement("protocol");
			Document document = DocumentHelper.createDocument(root);
			Element headers = root.addElement("headers");
			Element advanced = root.addElement("advanced");
			Element commen = root.addElement("common");
			writeHeaders(config, headers);
			writeCommon(config, commen);
			writeAdvanced(config, advanced);

			// Any failure, including the mode IOException from writeHeaders, is rewrapped as
			// IOException with only its message.
			FormatXmlUtils.format(document, writer);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	private void writeAdvanced(FTPProtocolConfig config, Element advance) {
		Properties bc = config.getAdvanced();
		// Properties keys come back in hash-table order, not insertion order, so the advance
		// entries may be reordered.
		Enumeration en = bc.keys();
		while (en.hasMoreElements()) {
			Element el = advance.addElement("advance");
			String key = (String) en.nextElement();
			el.addElement("advancedParamKey").addText(key);
			String value = bc.getProperty(key);
			el.addElement("advancedParamValue").addText(value);
		}
	}

	private void writeHeaders(FTPProtocolConfig config, Element headers) throws IOException {
		if (config.getProtocolName() != null) {
			headers.addElement("protocolName").addText(config.getProtocolName());
		}

		if (config.getID() != null) {
			headers.addElement("id").addText(config.getID());
		}

		if (config.getEndDo() != null) {
			headers.addElement("endDo").addText(config.getEndDo());
		}
		// saveToFile is always written, so a round trip keeps it explicit.
		headers.addElement("saveToFile").addText(config.isSaveToFile() ? "true" : "false");
		String processorClass = config.getFileProcessorClass();
		if (processorClass != null) {
			headers.addElement(FTPConstants.FILE_PROC_CLASS).addText(processorClass);
		}
		String fileTransferClass = config.getFileTransferClass();
		if (fileTransferClass != null) {
			headers.addElement(FTPConstants.TRANSFER_CLASS).addText(fileTransferClass);
		}

		// The rule is written only alongside a match class, mirroring how read() accepts it.
		String matchClass = config.getMatchProcessorClass();
		if (matchClass != null) {
			headers.addElement(FTPConstants.FILE_MATCH_CLASS).addText(matchClass);
			String matchRule = config.getMatchRule();
			if (matchRule != null) {
				headers.addElement(FTPConstants.MATCH_RULE).addText(matchRule);
			}
		}
		// A null split string is written as an empty element; reading it back gives "" rather than
		// null.
		headers.addElement("splitRule").addText(config.getSplitString() == null ? "" : config.getSplitString());
		headers.addElement("maxAllowSize").addText(String.valueOf(config.getMaxAllowSize()));
		headers.addElement("blockSize").addText(String.valueOf(config.getBlockSize()));
		// FTPProtocolConfig.getMode always returns 0, so this branch runs. The "mode" element it
		// writes is not read back by read().
		if (config.getMode() != -1) {
			headers.addElement("mode").addText("synchronous");

			// A direction outside 0..2 writes no element, and reading that document back leaves
			// the default 0.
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

			headers.addElement("cycle").addText(String.valueOf(config.getCycle()));
			// Writing also updates this instance's isServer, which a later read() falls back on
			// when "side" is absent.
			isServer = config.getServerSide();
			if (isServer) {
				headers.addElement("side").addText("server");
			} else {
				headers.addElement("side").addText("client");
			}
		} else {
			throw new IOException("Unrecognized protocol mode: " + config.getMode());
		}
	}

	private void writeCommon(FTPProtocolConfig config, Element commen) {
		FTPBinding bc = config.getCommonConfig();
		// The recorded count is written even if it is 0 or negative; read() would again build a
		// one-thread pool from it.
		commen.addElement(FTPConstants.THREADS_COUNT).addText(config.getThreadPoolSize() + "");
		// host and port are written as separate elements; read takes them when no combined url
		// element is present.
		commen.addElement(FTPConstants.HOST).addText(bc.getHostName());
		commen.addElement(FTPConstants.PORT).addText("" + bc.getPort());
		commen.addElement(FTPConstants.USER_NAME).addText(bc.getUserName());
		commen.addElement(FTPConstants.PASSWORD).addText(bc.getPassword());
		commen.addElement(FTPConstants.LOCAL_PATH).addText(bc.getLocalPath());
		commen.addElement(FTPConstants.REMOTE_PATH).addText(bc.getRemotePath());
	}

	/**
	 * Manual round trip: reloads ESBConfig from a fixed root, parses the ftp.xml resource located
	 * next to this class, then prints the config and its re-serialized XML.
	 */
	public static void main(String... args) throws Exception {
		ESBConfig.setRoot("E:\\SP2_2017020\\SmartESB\\configs\\in_conf");
		ESBConfig.getConfig().reload();
		FTPProtocolProcessor processor = new FTPProtocolProcessor();
		FileReader reader = new FileReader(new File(FTPProtocolProcessor.class.getResource("ftp.xml").toURI()));
		FTPProtocolConfig config = processor.read(reader);
		reader.close();
		System.out.println(config.toString());

		Writer writer = new StringWriter();
		processor.write(config, writer);
		System.out.println(writer.toString());
	}

}
