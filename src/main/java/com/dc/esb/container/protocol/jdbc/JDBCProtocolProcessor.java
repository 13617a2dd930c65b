/*
 * Converts a JDBC protocol configuration between its XML form and a JDBCProtocolConfig using
 * dom4j. read parses the document and hands each optional top-level section (headers, common,
 * request, response, advanced) to its own reader, which copies child texts into the config; write
 * builds the same sections and calls one writer per section before formatting the tree out. The
 * side flag passes through the isServer field, which both readHeaders and writeHeaders set, so one
 * processor instance carries the last side it saw between calls. readCommon and writeCommon use
 * the same element names.
 */
package com.dc.esb.container.protocol.jdbc;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class JDBCProtocolProcessor implements ProtocolProcessor<JDBCProtocolConfig> {

	/**
	 * Last side read from a headers section or taken from a config in writeHeaders; starts as
	 * client and is kept when a headers section has no side element.
	 */
	private boolean isServer = false;

	/**
	 * Each section is optional; a missing one leaves the config fields at their defaults. A
	 * malformed document becomes an IOException carrying the full parser exception text.
	 */
	@Override
	public JDBCProtocolConfig read(Reader reader) throws IOException {
		JDBCProtocolConfig config = new JDBCProtocolConfig();
		SAXReader jdbcReader = new SAXReader();
		// do not resolve external entities or DTDs
		try {
			jdbcReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			jdbcReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			jdbcReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// A rejected feature only prints its stack trace; parsing goes on with the parser's
			// default for that feature.
			e.printStackTrace();
		}
		Document doc = null;
		try {
			doc = jdbcReader.read(reader);
		} catch (DocumentException e) {
			throw new IOException("Error found when reading JDBCProtocolConfig, \n" + ExceptionHelper.fullPrintException(e));
		}
		// A parse failure is reported as an IOException above, so doc is set when this line runs.
		Element root = doc.getRootElement();
		Element headers = root.element("headers");
		if (headers != null) {
			readHeaders(headers, config);
		}
		Element common = root.element("common");
		if (common != null) {
			readCommon(common, config);
		}
		Element reqElement = root.element("request");
		if (reqElement != null) {
			readRequest(reqElement, config);
		}
		Element resElement = root.element("response");
		if (resElement != null) {
			readResponse(resElement, config);
		}
		Element advElement = root.element("advanced");
		if (advElement != null) {
			readAdvanced(advElement, config);
		}
		return config;
	}

	/**
	 * Any connType other than exactly datasource, including a missing element, is treated as
	 * direct: sourcename is then ignored and username, password, url and driver are copied. For
	 * example, connType jdbc stores direct and reads url. Absent elements leave the existing field
	 * values unchanged.
	 */
	private void readCommon(Element root, JDBCProtocolConfig config) {
		JDBCBaseConfig cfg = config.getCommonConfig();
		boolean isDataSource = true;
		String jdbcType = root.elementText("jdbctype");
		if(jdbcType !=null){
			cfg.setJdbcType(jdbcType);
		}
		String connType = root.elementText("connType");
		// The comparison is case-sensitive, so DataSource also falls to direct.
		if (JDBCConstants.DATASOURCE_CONNTYPE.equals(connType)) {
			isDataSource = true;
			cfg.setConnType(JDBCConstants.DATASOURCE_CONNTYPE);
		} else {
			cfg.setConnType(JDBCConstants.DIRECT_CONNTYPE);
			isDataSource = false;
		}
		if(isDataSource){
			String sourceName = root.elementText("sourcename");
			if(sourceName != null){
				cfg.setSourceName(sourceName);
			}
		}else{
			String username = root.elementText("username");
			if (username != null) {
				cfg.setUsername(username);
			}
			String password = root.elementText("password");
			if (password != null) {
				cfg.setPassword(password);
			}
			String url = root.elementText("url");
			if (url != null) {
				cfg.setUrl(url);
			}
			String driver = root.elementText("driver");
			if (driver != null) {
				cfg.setDriver(driver);
			}
		}
		// Operator names are copied for both connection types.
		String preOperator = root.elementText("preMsgOperator");
		if(preOperator != null){
			cfg.setPreOperator(preOperator);
		}
		String postOperator = root.elementText("postMsgOperator");
		if(postOperator != null){
			cfg.setPostOperator(postOperator);
		}
		
	}

	/**
	 * side must be exactly server or client, case-sensitive, or the whole read fails; mode accepts
	 * only synchronous in any letter case, stored as 0. The side is applied to the config even
	 * when the element is absent, taking the value isServer already holds.
	 */
	private void readHeaders(Element root, JDBCProtocolConfig config) throws IOException {
		String side = root.elementText("side");
		if (side != null) {
			if ("server".equals(side)) {
				isServer = true;
			} else if ("client".equals(side)) {
				isServer = false;
			} else {
				throw new IOException("Unrecognized server/client side!");
			}

		}
		String protocolName = root.elementText("protocolName");
		if (protocolName != null) {
			config.setProtocolName(protocolName);
		}
		String mode = root.elementText("mode");
		// When mode is absent, the config keeps its int default of 0, the same value synchronous
		// maps to.
		if (mode != null) {
			if ("synchronous".equalsIgnoreCase(mode)) {
				config.setMode(0);
			} else {
				throw new IOException("Unrecognized protocol mode: " + mode);
			}

		}
		String id = root.elementText("id");
		if (id != null) {
			config.setID(id);
		}
		config.setServerSide(isServer);
	}

	private void readResponse(Element root, JDBCProtocolConfig config) {

	}

	private void readRequest(Element root, JDBCProtocolConfig config) {

	}

	private void readAdvanced(Element root, JDBCProtocolConfig config) {

	}

	/**
	 * Sections are appended in the order headers, advanced, common, request, response, which fixes
	 * their order in the output, while they are filled in a different order; read looks them up by
	 * name, so either order parses. Any failure, including an unsupported mode, is rethrown as an
	 * IOException with the full exception text.
	 */
	@Override
	public void write(JDBCProtocolConfig config, Writer writer) throws IOException {
		try {
			Element root = DocumentHelper.createElement("protocol");
			Document document = DocumentHelper.createDocument(root);
			Element headers = root.addElement("headers");
			Element advanced = root.addElement("advanced");
			Element common = root.addElement("common");
			Element request = root.addElement("request");
			Element response = root.addElement("response");

			writeHeaders(headers, config);
			writeCommon(common, config);
			writeRequest(request, config);
			writeResponse(response, config);
			writeAdvanced(advanced, config);
			// Formatting runs last, after every section is filled, so a throw in any section sends
			// nothing to the writer.
			FormatXmlUtils.format(document, writer);
		} catch (Exception e) {
			throw new IOException("Error found when writing JDBCProtocolConfig, \n" + ExceptionHelper.fullPrintException(e));
		}

	}

	private void writeResponse(Element root, JDBCProtocolConfig config) {

	}

	private void writeRequest(Element root, JDBCProtocolConfig config) {

	}

	private void writeAdvanced(Element root, JDBCProtocolConfig config) {

	}

	/**
	 * Only mode 0 can be written; -1 omits the element and any other value aborts the write. A
	 * config built by read always has mode 0 here, since read stores no other value. The side
	 * element is always written.
	 */
	private void writeHeaders(Element root, JDBCProtocolConfig config) throws IOException {
		if (config.getProtocolName() != null) {
			root.addElement("protocolName").addText(config.getProtocolName());
		}
		if (config.getID() != null) {
			root.addElement("id").addText(config.getID());
		}
		if (config.getMode() != -1) {
			switch (config.getMode()) {
			case 0:
				root.addElement("mode").addText("synchronous");
				break;
			default:
				throw new IOException("Unrecognized protocol mode: " + config.getMode());
			}

		}
		// Copying the side into isServer means a later read on this instance whose headers lack
		// side inherits this value.
		this.isServer = config.getServerSide();
		if (isServer) {
			root.addElement("side").addText("server");
		} else {
			root.addElement("side").addText("client");
		}

	}

	/**
	 * connType is written exactly as stored, and only datasource selects the sourcename branch;
	 * any other value writes username, password, driver and url. Null fields are skipped, matching
	 * readCommon, which leaves a field unset when its element is absent. Failures are printed and
	 * rethrown as an IOException carrying only the message.
	 */
	private void writeCommon(Element root, JDBCProtocolConfig config) throws IOException {
		JDBCBaseConfig cfg = config.getCommonConfig();
		String connType = cfg.getConnType();
		boolean isDataSource = JDBCConstants.DATASOURCE_CONNTYPE.equals(connType);
		try {
			String jdbcType = cfg.getJdbcType();
			if(jdbcType !=null){
				root.addElement("jdbctype").addText(jdbcType);
			}
			root.addElement("connType").addText(connType);
			if (isDataSource) {
				String sourcename = cfg.getSourceName();
				if (sourcename != null) {
					root.addElement("sourcename").addText(sourcename);
				}
			} else {
				String username = cfg.getUsername();
				if (username != null) {
					root.addElement("username").addText(username);
				}
				String password = cfg.getPassword();
				if (password != null) {
					root.addElement("password").addText(password);
				}
				String driver = cfg.getDriver();
				if (driver != null) {
					root.addElement("driver").addText(driver);
				}
				String url = cfg.getUrl();
				if (url != null) {
					root.addElement("url").addText(url);
				}

			}
			String preOperator = cfg.getPreOperator();
			if(preOperator != null){
				root.addElement("preMsgOperator").addText(preOperator);
			}
			String postOperator = cfg.getPostOperator();
			if(postOperator != null){
				root.addElement("postMsgOperator").addText(postOperator);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}

	}

	/**
	 * Round-trip check: sets up the global ESB configuration, reads jdbcSyn.xml found beside this
	 * class on the classpath, prints the config, then writes it back to a string and prints the
	 * XML.
	 */
	public static void main(String... args) throws Exception {
		ESBConfig.setRoot("E:\\SP2_2017020\\SmartESB\\configs\\out_conf");
		ESBConfig.getConfig().reload();
		JDBCProtocolProcessor processor = new JDBCProtocolProcessor();
		FileReader reader = new FileReader(new File(JDBCProtocolProcessor.class.getResource("jdbcSyn.xml").toURI()));
		JDBCProtocolConfig config = processor.read(reader);
		reader.close();
		System.out.println(config.toString());
		Writer writer = new StringWriter();
		processor.write(config, writer);
		System.out.println(writer.toString());
	}

}
