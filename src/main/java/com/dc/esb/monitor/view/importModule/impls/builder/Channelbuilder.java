/*
 * Turns the first ServiceModel decoded from the JSON stored under the "basexml" key of the history
 * map into a small XML document and writes it below IDEResourcePackResource.ZIPDIR. build decodes
 * the JSON, fills a fixed tree of child elements under a "root" element, then asks targetPath for
 * a destination built from the bean's resource path. The document is saved only when targetPath
 * accepts that path, and build returns null in every case.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.model.ServiceModel;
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

public class Channelbuilder  implements IBuilder<Object> {
	@Override
	public String build(Map<String, byte[]> history, Object bean) {
		ImportDataBean data = (ImportDataBean) bean;
		List<ServiceModel> models = null;
		ServiceModel model = null;
        try {
        	//将basexml文件转为bean对象
            models = new Gson().fromJson(new String(history.get("basexml"), "utf-8"), new TypeToken<List<ServiceModel>>(){}.getType());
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
		Element root = doc.createElement("root");
		doc.appendChild(root);
		
		Element id = doc.createElement("id");
		// Both id and nickName carry the model name, while type is always the fixed text
		// "channel".
		id.appendChild(doc.createTextNode(model.getName()));
		root.appendChild(id);
		
		Element type = doc.createElement("type");
		type.appendChild(doc.createTextNode("channel"));
		root.appendChild(type);
		
		Element nickName = doc.createElement("nickName");
		nickName.appendChild(doc.createTextNode(model.getName()));
		root.appendChild(nickName);
		
		
		Element category = doc.createElement("category");
		// A null group is written as an empty category element, not as a null text node.
		category.appendChild(doc.createTextNode(model.getGroup()==null?"":model.getGroup()));
		root.appendChild(category);
		
		Element description = doc.createElement("description");
		description.appendChild(doc.createTextNode(""));
		root.appendChild(description);
		
		Element passThrough = doc.createElement("passThrough");
		passThrough.appendChild(doc.createTextNode("false"));
		root.appendChild(passThrough);
		
		Element contribution = doc.createElement("contribution");
		contribution.appendChild(doc.createTextNode(""));
		root.appendChild(contribution);
		
		Element adapterFlow = doc.createElement("adapterFlow");
		// adapterFlow and protocols are container elements, each given a single child: the adapter
		// reference and the protocol name.
		root.appendChild(adapterFlow);
		
		Element ref = doc.createElement("ref");
		ref.appendChild(doc.createTextNode(model.getAdapter()));
		adapterFlow.appendChild(ref);
		
		Element protocols = doc.createElement("protocols");
		root.appendChild(protocols);
		
		Element protocol = doc.createElement("protocol");
		protocol.appendChild(doc.createTextNode(model.getProtocol()));
		protocols.appendChild(protocol);
		
		// The resource path is taken as relative to ZIPDIR; when targetPath rejects it, the built
		// document is simply dropped.
		String target = targetPath(data.getResourcePath());
		if (target != null) {
			FileTools.saveXmlFile(doc, target);
		}
		return null;
	}

	/**
	 * Joins ZIPDIR and the relative resource path, then canonicalizes both the base and the joined
	 * path so "." and ".." segments and symbolic links are resolved. It returns the joined,
	 * non-canonical string only when the canonical target lies strictly inside the canonical base.
	 * For example, "a/b.xml" passes, while "../x.xml" and "." both give null. Path.startsWith
	 * compares whole name elements, so a sibling such as "ZIPDIR2/x" does not count as inside. An
	 * IOException also gives null.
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
