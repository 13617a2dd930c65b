/*
 * Imports a channel system. "basexml" holds a JSON array of ServiceSys, and the first entry
 * becomes a servicesystems XML document written to the bean's resource path under ZIPDIR. The
 * servicesystem element holds name, description, status "pass", and protocols from the protocol
 * adaptors. It also holds params as flat name/value elements and services with each service's name
 * and receive protocol. The method returns null.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.servicesystem.ServiceSysParam;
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

public class ChannelSystembuilder implements IBuilder<Object> {

	@Override
	public String build(Map<String, byte[]> history, Object bean) {
		ImportDataBean data = (ImportDataBean) bean;
		List<ServiceSys> models = null;
		ServiceSys model = null;
		try {
			// The anonymous TypeToken subclass captures the generic type List<ServiceSys>, so Gson
			// builds typed ServiceSys entries rather than maps.
			models = new Gson().fromJson(new String(history.get("basexml"), "utf-8"), new TypeToken<List<ServiceSys>>() {
			}.getType());
			// Only the first system in the array is used, and later entries are ignored. An empty
			// array makes get(0) throw IndexOutOfBoundsException, which these catch clauses do not
			// handle.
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
		Element servicesystems = doc.createElement("servicesystems");
		doc.appendChild(servicesystems);

		Element servicesystem = doc.createElement("servicesystem");
		servicesystems.appendChild(servicesystem);

		Element serviceSystemName = doc.createElement("serviceSystemName");
		serviceSystemName.appendChild(doc.createTextNode(model.getName()));
		servicesystem.appendChild(serviceSystemName);

		Element serviceSystemDesc = doc.createElement("serviceSystemDesc");
		// A null description becomes empty text.
		serviceSystemDesc.appendChild(doc.createTextNode(model.getDescription()==null?"":model.getDescription()));
		servicesystem.appendChild(serviceSystemDesc);

		Element status = doc.createElement("status");
		status.appendChild(doc.createTextNode("pass"));
		servicesystem.appendChild(status);

		Element protocols = doc.createElement("protocols");
		servicesystem.appendChild(protocols);
		List<Protocol> ps = model.getProtocolAdaptor();
		// Each protocol adaptor contributes one protocol element holding its name. An empty list
		// leaves protocols empty.
		if (ps.size() > 0) {
			for (Protocol p : ps) {
				Element protocol = doc.createElement("protocol");
				protocol.appendChild(doc.createTextNode(p.getName()));
				protocols.appendChild(protocol);
			}
		}
		
		Element params = doc.createElement("params");
		servicesystem.appendChild(params);
		List<ServiceSysParam> ssp = model.getServSysParams();
		if (ssp.size() > 0) {
			// Params are flattened into alternating siblings with no wrapper. For example, a=1 and
			// b=2 give name a, value 1, name b, value 2, so readers pair them by position.
			for (ServiceSysParam p : ssp) {
				Element name = doc.createElement("name");
				name.appendChild(doc.createTextNode(p.getName()));
				params.appendChild(name);
				Element value = doc.createElement("value");
				value.appendChild(doc.createTextNode(p.getValue()));
				params.appendChild(value);
			}
		}
		
		Element services = doc.createElement("services");
		servicesystem.appendChild(services);
		List<Service> ses = model.getServices();
		if (ses.size() > 0) {
			// Each service becomes a service element holding its name and its receive protocol.
			for (Service p : ses) {
				Element service = doc.createElement("service");
				services.appendChild(service);
				Element serivcename = doc.createElement("serivcename");
				serivcename.appendChild(doc.createTextNode(p.getName()));
				service.appendChild(serivcename);
				Element protocol = doc.createElement("protocol");
				protocol.appendChild(doc.createTextNode(p.getRecv_protocol()));
				service.appendChild(protocol);
			}
		}
		// The output path is ZIPDIR plus the resource path, checked by pathUnder to stay inside
		// ZIPDIR.
		FileTools.saveXmlFile(doc, pathUnder(IDEResourcePackResource.ZIPDIR, IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath()));
		return null;
	}

	/**
	 * Throws IllegalArgumentException when the canonical target does not start with the canonical
	 * base plus a separator, or when canonicalization fails. For example, base "/zip" rejects
	 * "/zip/../sys.xml". The path is returned as passed.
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
