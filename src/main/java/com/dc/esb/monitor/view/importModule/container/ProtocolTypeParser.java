/*
 * Builds a BindingDefine describing a protocol type from the "basexml" entry when the command is
 * "add". For "del" or any other command it returns an empty list. The bytes go straight to the
 * reader without a string round trip, so the XML declaration or the parser default decides the
 * encoding.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ProtocolTypeParser implements IParser {
	@Override
	public Object parse(ImportDataBean dataBean) throws Exception {
		String cmd = dataBean.getResourceCmd();
		Map<String, byte[]> in = dataBean.getIn();
		List returnObj = new ArrayList();
		BindingDefine bean = new BindingDefine();

        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        byte[] bytes = in.get("basexml");
        Document doc = reader.read(new ByteArrayInputStream(bytes));
        if ("add".equals(cmd)) {
        	Element root = doc.getRootElement();
        	// Each child read here (id, configImpl, parserImpl, connectorImpl, location) must
        	// exist, because element() returns null for an absent one and getText then throws. The
        	// id is used as both the name and the type name.
        	String id = root.element("id").getText();
        	bean.setName(id);
        	bean.setTypeName(id);
        	bean.setConfigImpl(root.element("configImpl").getText());
        	bean.setParserImpl(root.element("parserImpl").getText());
        	bean.setInvokerImpl(root.element("connectorImpl").getText());
        	bean.setLocation(root.element("location").getText());
        	// The container type is the location text parsed as an integer. A location of "1"
        	// gives 1, while a non-numeric location throws NumberFormatException and aborts the
        	// import.
        	bean.setContainerType(Integer.parseInt(root.element("location").getText()));
        	bean.setProjectid(dataBean.getProjectid());

            returnObj.add(bean);
        } else if ("del".equals(cmd)) {
        	
        }
        return returnObj;
	}
}
