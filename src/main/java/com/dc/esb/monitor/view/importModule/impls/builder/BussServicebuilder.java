/*
 * Imports a business service. The service JSON ("basexml") becomes an XML descriptor at the bean's
 * resource path under ZIPDIR. A jar named after the model is generated beside it, holding
 * EsbDeployInfo.xml and an SCA composite that points at the implementation class. When the
 * implementation class from "uploadzip_fileName" is not the default business service, the uploaded
 * jar bytes are also saved beside the descriptor, named after the resource. build calls saveDoc,
 * and saveDoc calls saveNoClassJar, so the generated jar always exists before any uploaded jar is
 * written. build returns null.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.monitor.view.util.ZipUtils;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.resource.IDEResourcePackResource;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BussServicebuilder implements IBuilder<Object> {

	@Override
	public String build(Map<String, byte[]> history, Object bean) {
		ImportDataBean data = (ImportDataBean) bean;
		try {
			String serviceimpl = new String(history.get("uploadzip_fileName"), "utf-8");
			ServiceModel model;
			// Both branches parse the model and write the descriptor (with its generated jar).
			// Only the non-default implementation also stores the uploaded jar.
			if (serviceimpl.equals("com.dc.esb.container.service.DefaultBusinessService")) {
				model = new Gson().fromJson(new String(history.get("basexml"), "utf-8"), ServiceModel.class);
				saveDoc(model, serviceimpl, data);
			} else {
				model = new Gson().fromJson(new String(history.get("basexml"), "utf-8"), ServiceModel.class);
				saveDoc(model, serviceimpl, data);
				byte[] bs = history.get("uploadzip_byte");
				// Written to the descriptor's directory as <resourceName>.jar. For example,
				// resourcePath "biz/Svc.xml" with resource name "Svc" gives ZIPDIR/biz/Svc.jar.
				// When the resource name equals the model name, this is the same path the
				// generated jar was zipped to just before.
				FileTools.saveFile(bs, pathUnder(IDEResourcePackResource.ZIPDIR, new File(IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath()).getParent() + File.separator + data.getResourceName() + ".jar"));
			}

		} catch (JsonSyntaxException e1) {
			e1.printStackTrace();
			// JSON errors are printed and rethrown unchanged. Encoding errors are only printed.
			throw e1;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	private void saveDoc(ServiceModel model, String serviceimpl, ImportDataBean data) {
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
		type.appendChild(doc.createTextNode("business"));
		root.appendChild(type);

		Element niceName = doc.createElement("nickName");
		niceName.appendChild(doc.createTextNode(model.getName()));
		root.appendChild(niceName);

		Element category = doc.createElement("category");
		category.appendChild(doc.createTextNode("service"));
		root.appendChild(category);

		Element lastModified = doc.createElement("lastModified");
		lastModified.appendChild(doc.createTextNode(""));
		root.appendChild(lastModified);

		Element impl = doc.createElement("impl");
		impl.appendChild(doc.createTextNode(serviceimpl));
		root.appendChild(impl);
		// passThrough is always written as "true".
		Element passThrough = doc.createElement("passThrough");
		passThrough.appendChild(doc.createTextNode("true"));
		root.appendChild(passThrough);
		Element contribution = doc.createElement("contribution");
		root.appendChild(contribution);

		Element servicesystem = doc.createElement("servicesystem");
		// A null system or protocol is written as empty text.
		servicesystem.appendChild(doc.createTextNode(model.getSystem()==null?"":model.getSystem()));
		root.appendChild(servicesystem);

		Element adapterFlow = doc.createElement("adapterFlow");
		Element ref = doc.createElement("ref");
		ref.appendChild(doc.createTextNode(model.getAdapter()));
		adapterFlow.appendChild(ref);
		root.appendChild(adapterFlow);

		Element protocols = doc.createElement("protocols");
		Element protocol = doc.createElement("protocol");
		protocols.appendChild(protocol);
		protocol.appendChild(doc.createTextNode(model.getProtocol()==null?"":model.getProtocol()));
		root.appendChild(protocols);
		// The descriptor is saved before the jar is generated. saveNoClassJar catches its own
		// exceptions, so a failed jar leaves the descriptor in place without failing build.
		FileTools.saveXmlFile(doc, pathUnder(IDEResourcePackResource.ZIPDIR, IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath()));
		saveNoClassJar(data, model, serviceimpl);
	}

	/**
	 * Canonicalizes both paths and throws IllegalArgumentException unless the target starts with
	 * base plus a separator. For example, base "/zip" rejects "/zip/../a.jar" and "/zipx/a.jar".
	 * The original path is returned.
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

	private void saveNoClassJar(ImportDataBean data, ServiceModel model, String serviceimpl) {
		// The staging directory lives under LOSER and is named by the current time in
		// milliseconds. compositedir is its META-INF/sca-deployables subfolder.
		String tempdir = IDEResourcePackResource.LOSER + File.separator + new Date().getTime();
		String compositedir = new File(tempdir) + File.separator + "META-INF" + File.separator + "sca-deployables";
		try {
			if (!new File(tempdir).exists()) {
				new File(tempdir).mkdirs();
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = null;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			Document doc = builder.newDocument();
			// The deploy info records container type "lsc", the model name as contribution name
			// and service version "0".
			Element EsbDeployInfo = doc.createElement("EsbDeployInfo");
			Element ContainerType = doc.createElement("ContainerType");
			ContainerType.appendChild(doc.createTextNode("lsc"));
			EsbDeployInfo.appendChild(ContainerType);
			Element ContributionName = doc.createElement("ContributionName");
			ContributionName.appendChild(doc.createTextNode(model.getName()));
			EsbDeployInfo.appendChild(ContributionName);
			Element ServiceVersion = doc.createElement("ServiceVersion");
			ServiceVersion.appendChild(doc.createTextNode("0"));
			EsbDeployInfo.appendChild(ServiceVersion);
			doc.appendChild(EsbDeployInfo);
			FileTools.saveXmlFile(doc, tempdir, "EsbDeployInfo.xml");

			if (!new File(compositedir).exists()) {
				new File(compositedir).mkdirs();
			}
			Document composite = builder.newDocument();
			Element comp = composite.createElement("composite");
			Element component = composite.createElement("component");
			component.setAttribute("name", model.getName());
			comp.appendChild(component);
			Element implementation = composite.createElement("implementation.java");
			implementation.setAttribute("class", serviceimpl);
			component.appendChild(implementation);
			// appendChild of a node already in comp moves it to the end. comp therefore still
			// holds a single component.
			comp.appendChild(component);
			composite.appendChild(comp);
			// The composite file is named <modelName>.composite and must resolve inside
			// compositedir.
			FileTools.saveXmlFile(composite, pathUnder(compositedir, compositedir + File.separator + model.getName() + ".composite"));
			// The jar is named after the model, not the resource, and sits in the descriptor's
			// directory under ZIPDIR.
			String zippath = pathUnder(IDEResourcePackResource.ZIPDIR, new File(IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath()).getParent() + File.separator + model.getName() + ".jar");
			// Zips the whole staging directory, including EsbDeployInfo.xml and the META-INF tree.
			ZipUtils.createZip(tempdir, zippath);
		} catch (Exception e) {
			// Failures in staging, XML writing or zipping are printed only.
			e.printStackTrace();
		} finally {
			// Runs on success and failure, so the staging directory never outlives the call.
			FileTools.deleteDir(new File(tempdir)); 
		}
	}
}
