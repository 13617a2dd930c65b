/*
 * Imports a base service by writing two files under ZIPDIR. One is an XML descriptor at the bean's
 * resource path. The other is the uploaded jar bytes at the same path with ".xml" replaced by
 * ".jar". The history map supplies the implementation class name ("uploadzip_fileName"), the
 * service JSON ("basexml") and the jar bytes ("uploadzip_byte"). The descriptor holds id, type
 * "base", a numeric location code, nickName, category, an empty lastModified, impl and an empty
 * contribution. The method returns null.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.resource.IDEResourcePackResource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseServicebuilder implements IBuilder<Object> {

	@Override
	public String build(Map<String, byte[]> history, Object bean) {
		ImportDataBean data = (ImportDataBean) bean;
		Service model = null;
		try {
			String serviceimpl = new String(history.get("uploadzip_fileName"), "utf-8");
			// With excludeFieldsWithoutExposeAnnotation, only Service fields marked @Expose are
			// filled from the JSON. Pretty printing and HTML escaping settings affect only
			// serialization.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();
			model = gson.fromJson(new String(history.get("basexml"), "utf-8"), Service.class);
			// The descriptor is written before the jar. If saving the jar fails, the descriptor
			// has already been written.
			saveDoc(model, serviceimpl, data);
			byte[] bs = history.get("uploadzip_byte");
			// String.replace changes every ".xml" occurrence, e.g. "svc/a.xml" becomes
			// "svc/a.jar".
			String resourcePath = data.getResourcePath().replace(".xml", ".jar");
			FileTools.saveFile(bs, pathUnder(IDEResourcePackResource.ZIPDIR, IDEResourcePackResource.ZIPDIR + File.separator + resourcePath));
		} catch (JsonSyntaxException e1) {
			throw new IllegalArgumentException("Invalid base service JSON", e1);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	private void saveDoc(Service model, String serviceimpl, ImportDataBean data) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = builder.newDocument();
		Element root = doc.createElement("root");
		doc.appendChild(root);

		Element id = doc.createElement("id");
		id.appendChild(doc.createTextNode(model.getName()));
		root.appendChild(id);

		Element type = doc.createElement("type");
		type.appendChild(doc.createTextNode("base"));
		root.appendChild(type);

		Element location = doc.createElement("location");
		String locationStr = model.getLocation();
		// The match ignores case: "LOCAL_IN" gives "1" and "local_out" gives "2". Any other value,
		// including null (equalsIgnoreCase(null) is false), gives "3".
		if("local_in".equalsIgnoreCase(locationStr)){
			locationStr = "1";
		}else if("local_out".equalsIgnoreCase(locationStr)){
			locationStr = "2";
		}else{
			locationStr = "3";
		}
		location.appendChild(doc.createTextNode(locationStr));
		root.appendChild(location);

		Element niceName = doc.createElement("nickName");
		niceName.appendChild(doc.createTextNode(model.getName()));
		root.appendChild(niceName);

		Element category = doc.createElement("category");
		category.appendChild(doc.createTextNode("service"));
		root.appendChild(category);

		Element lastModified = doc.createElement("lastModified");
		// lastModified is written with empty text.
		lastModified.appendChild(doc.createTextNode(""));
		root.appendChild(lastModified);

		Element impl = doc.createElement("impl");
		impl.appendChild(doc.createTextNode(serviceimpl));
		root.appendChild(impl);
		
		Element contribution = doc.createElement("contribution");
		root.appendChild(contribution);
		FileTools.saveXmlFile(doc,  pathUnder(IDEResourcePackResource.ZIPDIR, IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath()));
	}

	/**
	 * Canonicalizes base and target and throws IllegalArgumentException unless the target lies
	 * under base plus a separator. For example, base "/zip" accepts "/zip/s.jar" but rejects
	 * "/zip/../s.jar". Returns the path as given.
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
