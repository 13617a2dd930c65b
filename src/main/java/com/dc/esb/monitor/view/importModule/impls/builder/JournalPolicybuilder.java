/*
 * Turns the first TransConfigDataBean decoded from the "basexml" JSON in the history map into a
 * single wastestrategy element under wastestrategys. The element holds flow type, channel,
 * service, flow level and flow position, plus a fixed status of "pass". The document is saved
 * below ZIPDIR through targetPath when the bean's resource path is accepted, and build always
 * returns null.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.resource.IDEResourcePackResource;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//交易策略
public class JournalPolicybuilder implements IBuilder<Object>{

	@Override
	public String build(Map<String, byte[]> history, Object bean) {
		ImportDataBean data = (ImportDataBean) bean;
		List<TransConfigDataBean> models = null;
		TransConfigDataBean model = null;
		try {
			// The UTF-8 JSON array is decoded via the Guava TypeToken, and only its first entry
			// drives the output.
			models = new Gson().fromJson(new String(history.get("basexml"), "utf-8"), new TypeToken<List<TransConfigDataBean>>() {
			}.getType());
			model = models.get(0);
		} catch (JsonSyntaxException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = builder.newDocument();

		Element wastestrategys = doc.createElement("wastestrategys");
		doc.appendChild(wastestrategys);
		
		Element wastestrategy = doc.createElement("wastestrategy");
		wastestrategys.appendChild(wastestrategy);

		// Each child element copies one model field; channelName and serviceName take the channel
		// id and service id, and flowPosition takes the flow location.
		Element flowType = doc.createElement("flowType");
		flowType.appendChild(doc.createTextNode(model.getFlowType()));
		wastestrategy.appendChild(flowType);
		
		Element channelName = doc.createElement("channelName");
		channelName.appendChild(doc.createTextNode(model.getChannelId()));
		wastestrategy.appendChild(channelName);
		
		Element serviceName = doc.createElement("serviceName");
		serviceName.appendChild(doc.createTextNode(model.getServiceId()));
		wastestrategy.appendChild(serviceName);
		
		Element flowLevel =doc.createElement("flowLevel");
		flowLevel.appendChild(doc.createTextNode(model.getFlowLevel()));
		wastestrategy.appendChild(flowLevel);
		
		Element flowPosition =doc.createElement("flowPosition");
		flowPosition.appendChild(doc.createTextNode(model.getFlowLocation()));
		wastestrategy.appendChild(flowPosition);
		
		// status is always written as "pass", whatever the model holds.
		Element status =doc.createElement("status");
		status.appendChild(doc.createTextNode("pass"));
		wastestrategy.appendChild(status);
		
		// The document is saved only if targetPath returns a path inside ZIPDIR.
		String target = targetPath(data.getResourcePath());
		if (target != null) {
			FileTools.saveXmlFile(doc, target);
		}
		return null;
	}

	/**
	 * Resolves the base and the joined path canonically and returns the joined string only when
	 * the target is strictly below the base. ".." escapes, the base itself and an IOException all
	 * yield null.
	 */
	private static String targetPath(String resourcePath) {
		String path = IDEResourcePackResource.ZIPDIR + File.separator + resourcePath;
		try {
			File base = new File(IDEResourcePackResource.ZIPDIR + File.separator).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			if (!target.equals(base) && target.toPath().startsWith(base.toPath())) {
				return path;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
