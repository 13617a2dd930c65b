/*
 * Writes one identification rule as XML, built from parsed import data and a backup rule list
 * stored in history. build looks up a parser for the bean's resource type through ImplsLoad,
 * parses the bean, and treats the list entry at index 1 as the current rule. It decodes the
 * "basexml" JSON into IdentifyRuleBean sets and searches them for the PositionedDynamic whose set
 * name and rule name agree with the current rule. If one is found, its fields fill a
 * channels/channel document that is saved under ZIPDIR via targetPath; otherwise nothing is
 * written. The method returns null in both cases.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.component.PositionedDynamic;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleBean;
import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importModule.loader.ImplsLoad;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.resource.IDEResourcePackResource;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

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

public class IdentifySystembuilder implements IBuilder<Object> {

	@Override
	public String build(Map<String, byte[]> history, Object bean) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = builder.newDocument();
		// The loader instance is obtained ahead of the static getParserCompute call, and the
		// returned object is discarded.
		ImplsLoad.getInstance();
		ImportDataBean data = (ImportDataBean) bean;
		String objType = data.getResourceType();
		IParser parserImpl = ImplsLoad.getParserCompute(objType);
		Object object = null;

		try {
			object = parserImpl.parse(data);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		List<IdentifyRuleBean> list = (List<IdentifyRuleBean>) object;
		// The parsed result is cast to a list and read at index 1, which requires at least two
		// entries.
		IdentifyRuleBean currBean = list.get(1);
		List<IdentifyRuleBean> model = null;
		
		try {
			// The history bytes are read as UTF-8 JSON and hold the stored rule sets that the loop
			// below searches.
			model = new Gson().fromJson(new String(history.get("basexml"), "utf-8"), new TypeToken<List<IdentifyRuleBean>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        PositionedDynamic bakBean = null;
		// The set name must equal the current bean's name, and the rule name must equal that of
		// the current bean's first rule. Because the search never stops early, a later match
		// overwrites an earlier one.
		for (IdentifyRuleBean ifrb : model) {
			if (ifrb.getName().equals(currBean.getName())) {
				for (PositionedDynamic p : ifrb.getRuleList()) {
					if (p.getRuleName().equals(currBean.getRuleList().get(0).getRuleName())) {
						bakBean = p;
					}
				}
			}
		}
		// 处理备份模型对象
		
		if (bakBean == null) {
			// Without a matching backup rule there is nothing to emit, so the method exits before
			// the document gains a root.
			return null;
		}

		Element channels = doc.createElement("channels");
		doc.appendChild(channels);

		Element channel = doc.createElement("channel");
		channels.appendChild(channel);

		Element ruleId = doc.createElement("ruleId");
		// ruleId takes the current bean's name; all other fields are copied from the matched
		// backup rule, with a fixed status of "pass".
		ruleId.appendChild(doc.createTextNode(currBean.getName()));
		channel.appendChild(ruleId);

		Element ruleName = doc.createElement("ruleName");
		ruleName.appendChild(doc.createTextNode(bakBean.getRuleName()));
		channel.appendChild(ruleName);

		Element ruleType = doc.createElement("ruleType");
		ruleType.appendChild(doc.createTextNode(bakBean.getType()));
		channel.appendChild(ruleType);

		Element msgType = doc.createElement("msgType");
		msgType.appendChild(doc.createTextNode(bakBean.getMessageStyle()));
		channel.appendChild(msgType);

		Element connChar = doc.createElement("connChar");
		connChar.appendChild(doc.createTextNode(bakBean.getMergeRules()));
		channel.appendChild(connChar);

		Element nameSpace = doc.createElement("nameSpace");
		nameSpace.appendChild(doc.createTextNode(bakBean.getNameSpace()));
		channel.appendChild(nameSpace);

		Element serviceid = doc.createElement("serviceid");
		serviceid.appendChild(doc.createTextNode(bakBean.getServiceid()));
		channel.appendChild(serviceid);
		
		Element status = doc.createElement("status");
		status.appendChild(doc.createTextNode("pass"));
		channel.appendChild(status);

		Element implClass = doc.createElement("implClass");
		implClass.appendChild(doc.createTextNode(bakBean.getImpClass()));
		channel.appendChild(implClass);

		// getFOODS supplies one xpath child per string, in order; when the list is empty, the
		// xpaths element stays empty.
		List<String> xpathsList = bakBean.getData().getFOODS();
		Element xpaths = doc.createElement("xpaths");
		channel.appendChild(xpaths);
		if(xpathsList.size()>0){
			for (String path : xpathsList) {
				Element xpath = doc.createElement("xpath");
				xpath.appendChild(doc.createTextNode(path));
				xpaths.appendChild(xpath);
			}
		}

		Element expresses = doc.createElement("expresses");
		channel.appendChild(expresses);

		bakBean.getExpressionMapping();
		// Each Param yields an express element holding exp, set from the name, and serviceid, set
		// from the value.
		List<Param> expList = bakBean.getExpressionMapping1();
		if(expList.size() > 0){
			for (Param p : expList) {
				Element express = doc.createElement("express");
				expresses.appendChild(express);
	
				Element exp = doc.createElement("exp");
				exp.appendChild(doc.createTextNode(p.getName()));
				express.appendChild(exp);
	
				Element eserviceid = doc.createElement("serviceid");
				eserviceid.appendChild(doc.createTextNode(p.getValue()));
				express.appendChild(eserviceid);
			
			}	
		}

		// The save happens only if targetPath confirms that the resource path stays inside ZIPDIR.
		String target = targetPath(data.getResourcePath());
		if (target != null) {
			FileTools.saveXmlFile(doc, target);
		}
		return null;
	}

	/**
	 * Canonicalizes ZIPDIR and ZIPDIR plus the resource path. It returns the joined string only if
	 * the canonical target lies below the base and is not equal to it; otherwise, and on an
	 * IOException, it returns null.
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
