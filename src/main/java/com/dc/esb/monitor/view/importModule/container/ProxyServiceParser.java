/*
 * Turns a proxy service import into a ServiceModel wrapped in a list. The name comes from the text
 * of the root's id child element, or an empty string when that element is absent. On "add" the
 * model also gets the project id, the adapter references under adapterFlow, and a ProxyConfig
 * holding the separate "proxyConf" entry re-serialized as XML. On "del" only the name is set, and
 * other commands give an empty list.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.serviceMng.proxySvcMng.ProxyConfig;
import com.dc.esb.rest.model.ServiceModel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ProxyServiceParser implements IParser {

	@Override
	public Object parse(ImportDataBean dataBean) throws Exception {
		String cmd = dataBean.getResourceCmd();
		Map<String, byte[]> in = dataBean.getIn();
		List returnObj = new ArrayList();
		ServiceModel serviceModel = new ServiceModel();
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		byte[] bytes = in.get("basexml");
		String content1 = new String(bytes, "utf-8");
		Document doc = reader.read(new ByteArrayInputStream(content1.getBytes("utf-8")));
		Element root = doc.getRootElement();
		String name = root.selectSingleNode("id") == null ? "" : root.selectSingleNode("id")
				.getText();
		if ("add".equals(cmd)) {
			serviceModel.setProjectid(dataBean.getProjectid());
			serviceModel.setName(name);
			// setAdapter is called once per ref element, in document order; with no ref elements
			// it is never called.
			List adapterFlow = root.selectNodes("adapterFlow/ref");
			for (Iterator it = adapterFlow.iterator(); it.hasNext();) {
				Node n = (Node) it.next();
				serviceModel.setAdapter(n.getText());
			}

			// The add path requires a proxyConf entry, because without it the byte array is null
			// and the String constructor throws. The same reader instance parses this second
			// document after the first.
			byte[] proxyConfBytes = in.get("proxyConf");
			String content = new String(proxyConfBytes, "utf-8");
			Document confDoc = reader.read(new ByteArrayInputStream(content.getBytes("utf-8")));

			ProxyConfig conf = new ProxyConfig();
			conf.setProjectid(dataBean.getProjectid());
			conf.setEngineConfig(confDoc.asXML());
			serviceModel.setConf(conf);

			returnObj.add(serviceModel);
		} else if ("del".equals(cmd)) {
			serviceModel.setName(name);
			returnObj.add(serviceModel);
		}

		return returnObj;
	}
	

}
