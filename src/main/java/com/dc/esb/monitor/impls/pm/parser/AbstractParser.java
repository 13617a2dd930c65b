/*
 * Converts between the monitor's Protocol view object and a stored IProtocolBind by round-tripping
 * a ProtocolConfig through a processor that each subclass supplies. transform writes the current
 * config to text with assemble and stores that text in a new ProtocolBind. reverse reads the text
 * back with parse and copies the bind's fields onto a new Protocol. parse first passes the text
 * through repalceLogicUrl, which on some node types lets a subclass rewrite addresses via
 * getPhsicUrl.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.interfaces.IBindParser;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class   AbstractParser implements IBindParser {
	/**
	 * The processor writes the config into an in-memory writer, and the resulting text is what
	 * transform stores as the bind's config.
	 */
	public String assemble(ProtocolConfig bind) throws Exception {
		StringWriter sw = new StringWriter();
		ProtocolProcessor processor = getProtocolProcessor();
		processor.write(bind, sw);
		return sw.toString();
	}

	/**
	 * Address rewriting runs before reading, so the returned config may hold physical addresses
	 * while the stored text keeps the logical ones.
	 */
	public ProtocolConfig parse(String bindUri) throws Exception {
		ProtocolProcessor processor = getProtocolProcessor();
		return (ProtocolConfig) processor.read(new StringReader(repalceLogicUrl(bindUri)));
	}

	@Override
	public IProtocolBind transform(Protocol protocol) throws Exception {
		ProtocolBind protocolBind = new ProtocolBind();
		protocolBind.setLocations(protocol.getLocations());
		protocolBind.setInnerBind(protocol.getCurProtocol());
		String uri = this.assemble(protocolBind.getInnerBind());
		protocolBind.setConfig(uri);
		// A null project id is stored as an empty string.
		protocolBind.setProjectid(protocol.getProjectid() == null ?"": protocol.getProjectid());
		return protocolBind;
	}

	public Protocol reverse(IProtocolBind protocolBind) throws Exception {
		Protocol protocol = new Protocol();
		protocol.setType(protocolBind.getType());
		protocol.setLocations(protocolBind.getLocations());
		ProtocolConfig binding = this.parse(protocolBind.getConfig());
		protocol.setCurProtocol(binding);
		protocol.setName(binding.getID());
		protocol.setID(binding.getID());

        // These casts require the bind to be a ProtocolBind; any other IProtocolBind
        // implementation raises ClassCastException.
        protocol.setRequestAdapter(((ProtocolBind) protocolBind).getRequestAdapter());
        protocol.setResponseAdaprer(((ProtocolBind) protocolBind).getResponseAdaprer());
        protocol.setThreadPool(((ProtocolBind) protocolBind).getThreadPool());
		protocol.setProjectid(((ProtocolBind) protocolBind).getProjectid());
        return protocol;
	}

	/**
	 * 校验解析结果
	 */
	public String validate(IProtocolBind bind) {
		// Checks run in order and stop at the first failure, returning its message, or null when
		// all pass; e.g. a bind with an id but an empty type returns "Null Type" without its
		// config being examined.
		if (null == bind)
			return "NULL Object";
		if (null == bind.getProtocolId() || "".equals(bind.getProtocolId()))
			return "NULL ID";
		if (null == bind.getType() || "".equals(bind.getType()))
			return "Null Type";
		if (null == bind.getConfig() || "".equals(bind.getConfig()))
			return "Inaccurate config ";
		// Only types that ProtocolManager does not count as extension types must also carry an
		// inner bind.
		if(!ProtocolManager.getInstance().isExtType(bind.getType()) &&( null == bind.getInnerBind() || "".equals(bind.getInnerBind())))
			return "NULL config ";
		if(ProtocolManager.getInstance().isExtType(bind.getType())){
			// extension types get no further check
		}
		return null;
	}

	private void _validateXml(String normalConfig) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.parse(new ByteArrayInputStream(normalConfig.getBytes("utf-8")));
	}
	/**
	 * Rewriting happens only for node types 1 and 2; on any other node type the text is read as
	 * given.
	 */
	public String repalceLogicUrl(String logicUrl) {
		if(ESBConfig.getConfig().getNodeType() != 2 
				&& ESBConfig.getConfig().getNodeType() != 1) return logicUrl;
		return this.getPhsicUrl(logicUrl);
	}
	public abstract ProtocolProcessor getProtocolProcessor();
	/**
	 * The default returns the text unchanged; subclasses override it to map addresses inside the
	 * config XML.
	 */
	public String getPhsicUrl(String logicUrl){
		return logicUrl;
	}
}
