/*
 * Turns the first ClassifyBean decoded from the "basexml" JSON in the history map into a
 * wastegroups/wastegroup XML document. The group holds the name, the node position, a fixed status
 * of "pass", and two lists: defWasteInfos built from the optional list's data and cusWasteInfos
 * built from the extend list. The document is saved below ZIPDIR only when targetPath accepts the
 * bean's resource path, and build always returns null.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassifyBean;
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

//交易分类
public class JournalClassifybuilder implements IBuilder<Object>{

	@Override
	public String build(Map<String, byte[]> history, Object bean) {
		ImportDataBean data = (ImportDataBean) bean;
		List<ClassifyBean> models = null;
		ClassifyBean model = null;
		try {
			// The Guava TypeToken supplies the List<ClassifyBean> type to Gson; only element 0 of
			// the decoded array is used.
			models = new Gson().fromJson(new String(history.get("basexml"), "utf-8"), new TypeToken<List<ClassifyBean>>() {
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

		Element wastegroups = doc.createElement("wastegroups");
		doc.appendChild(wastegroups);

		Element wastegroup = doc.createElement("wastegroup");
		wastegroups.appendChild(wastegroup);

		Element wasteGroupName = doc.createElement("wasteGroupName");
		// The group name and node position are taken directly from the decoded model.
		wasteGroupName.appendChild(doc.createTextNode(model.getName()));
		wastegroup.appendChild(wasteGroupName);

		Element nodePosition = doc.createElement("nodePosition");
		nodePosition.appendChild(doc.createTextNode(model.getLocation()));
		wastegroup.appendChild(nodePosition);
		
		Element status = doc.createElement("status");
		status.appendChild(doc.createTextNode("pass"));
		wastegroup.appendChild(status);
			
		Element defWasteInfos = doc.createElement("defWasteInfos");
		wastegroup.appendChild(defWasteInfos);

		// Each Param from the optional list's data becomes a defWasteInfo, with name as wastename
		// and description as wastedesc, in list order. An empty list leaves defWasteInfos empty.
		List<Param> params = model.getOptionalList().getData();
		if(params.size() > 0){
			for (Param p : params) {
				Element defWasteInfo = doc.createElement("defWasteInfo");
				defWasteInfos.appendChild(defWasteInfo);
	
				Element wastename = doc.createElement("wastename");
				wastename.appendChild(doc.createTextNode(p.getName()));
				defWasteInfo.appendChild(wastename);

				Element wastedesc = doc.createElement("wastedesc");
				wastedesc.appendChild(doc.createTextNode(p.getDescription()));
				defWasteInfo.appendChild(wastedesc);
			}	
		}

		Element cusWasteInfos = doc.createElement("cusWasteInfos");
		wastegroup.appendChild(cusWasteInfos);

		// The extend params form cusWasteInfos with the same shape; for example, two extend params
		// give two cusWasteInfo children in list order.
		List<Param> params2 = model.getExtend();
		if(params2.size() > 0){
			for (Param p : params2) {
				Element cusWasteInfo = doc.createElement("cusWasteInfo");
				cusWasteInfos.appendChild(cusWasteInfo);
	
				Element wastename = doc.createElement("wastename");
				wastename.appendChild(doc.createTextNode(p.getName()));
				cusWasteInfo.appendChild(wastename);
	
				Element wastedesc = doc.createElement("wastedesc");
				wastedesc.appendChild(doc.createTextNode(p.getDescription()));
				cusWasteInfo.appendChild(wastedesc);
	
			}
		}

		// The document is written only when targetPath keeps the relative resource path inside
		// ZIPDIR.
		String target = targetPath(data.getResourcePath());
		if (target != null) {
			FileTools.saveXmlFile(doc, target);
		}
		return null;
	}

	/**
	 * Returns ZIPDIR plus the separator and the resource path when its canonical form lies
	 * strictly within the canonical ZIPDIR. For example, "g/c.xml" passes, while "../c.xml" or "."
	 * gives null, as does an IOException.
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
