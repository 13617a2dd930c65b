/*
 * Turns an adapter model, sent as JSON under the "basexml" key of the history map, into a flows
 * XML document. The document is written to the bean's resource path under ZIPDIR. One flow element
 * gets the model's name, its lowercased type as location, and the resource type as flowType. Each
 * flow item becomes a service element carrying id, forcedExec and rule. A flow-level parameters
 * element and an attributes list with owner/key/value follow. The method returns null.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.model.AdapterAttribute;
import com.dc.esb.rest.model.AdapterModel;
import com.dc.esb.rest.model.AdapterParam;
import com.dc.esb.rest.resource.IDEResourcePackResource;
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

public class AdapterFlowbuilder implements IBuilder<Object> {

	@Override
	public String build(Map<String, byte[]> history, Object bean) {
		ImportDataBean data = (ImportDataBean) bean;
		AdapterModel model = null;
		try {
			// The "basexml" bytes are decoded as UTF-8 and mapped to AdapterModel by Gson. Parse
			// and encoding errors are only printed, leaving model null.
			model = new Gson().fromJson(new String(history.get("basexml"), "utf-8"), AdapterModel.class);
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
		// Only the root is created with a namespace. Children made with createElement carry no
		// namespace URI.
		Element flows = doc.createElementNS("http://com/dc/esb/xmlbean/adaptor/flow", "flows");
		doc.appendChild(flows);
		Element flow = doc.createElement("flow");
		flow.setAttribute("name", model.getName());
		// Location is the model type lowercased, e.g. type "TCP" gives location "tcp".
		flow.setAttribute("location", model.getType().toLowerCase());
		flow.setAttribute("flowType", data.getResourceType());
		flows.appendChild(flow);
		List<AdapterParam> flowitems = model.getFlow();
		if(flowitems != null ){
			for(AdapterParam param : flowitems){
				Element service = doc.createElement("service");
				service.setAttribute("id", param.getId());
				// Written as the text "true" or "false".
				service.setAttribute("forcedExec", Boolean.toString(param.isForcedExec()));
				// Only the identify steps carry the model's identify rule id. For example, id
				// "ServiceIdentify" gets getIdentifyRuleid(), while any other id gets an empty
				// rule.
				if("ServiceIdentify".equals(param.getId()) || "SystemIdentify".equals(param.getId())){
					service.setAttribute("rule", model.getIdentifyRuleid());
				}else{
					service.setAttribute("rule", "");
				}
				flow.appendChild(service);
				Element parameters = doc.createElement("parameters");
				if(param.getAttribute() != null){
					for(AdapterAttribute aat : param.getAttribute())
					{
						Element parameter = doc.createElement("parameter");
						
						parameters.appendChild(parameter);
					}
				}
				service.appendChild(parameters);
			}
		}
		// This flow-level parameters element is always empty. It is appended after all services
		// and before attributes, which fixes the child order of flow.
		Element parameters = doc.createElement("parameters");
		flow.appendChild(parameters);
		List<AdapterAttribute> attribute = model.getAttribute();
		Element attributes = doc.createElement("attributes");
		flow.appendChild(attributes );
		if(attribute != null)
		{
			for(AdapterAttribute attr : attribute){
				Element att = doc.createElement("attribute");
				att.setAttribute("owner", attr.getOwner());
				att.setAttribute("key", attr.getKey());
				att.setAttribute("value",attr.getValue());
				attributes.appendChild(att);
			}
		}
		// The target is ZIPDIR plus separator plus the bean's resource path. pathUnder rejects it
		// if it resolves outside ZIPDIR.
		FileTools.saveXmlFile(doc, pathUnder(IDEResourcePackResource.ZIPDIR, IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath()));
		return null;
	}

	/**
	 * Both paths are canonicalized, and the target must start with the base plus a trailing
	 * separator. With base "/zip", "/zip/a/b.xml" passes, while "/zip/../x.xml" (canonical
	 * "/x.xml") and "/zipx/a.xml" throw IllegalArgumentException. The trailing separator keeps
	 * sibling directories sharing the prefix from matching. An IOException during canonicalization
	 * is also rethrown as IllegalArgumentException. The uncanonicalized path is returned.
	 */
	private static String pathUnder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!targetPath.startsWith(prefix)) {
				throw new IllegalArgumentException("Path is outside of " + base + ": " + path);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid path: " + path, e);
		}
		return path;
	}

}
