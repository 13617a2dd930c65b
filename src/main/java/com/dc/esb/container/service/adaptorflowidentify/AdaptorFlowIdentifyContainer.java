/*
 * Keeps two in-memory string lookups, one from a channel id to an inbound target and one from a
 * service id to an outbound target, filled once from adapterIdentify.xml under the install root
 * when the singleton is first built. parseXml turns the document's inflow and outflow elements
 * into source-to-target maps keyed "inflow" and "outflow", and updateMem merges those maps into
 * the concurrent tables. getInAdaptor and getOutAdaptor read the tables, save writes their current
 * content back as flowrule elements, and clearAll empties both.
 */
package com.dc.esb.container.service.adaptorflowidentify;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class AdaptorFlowIdentifyContainer
{
	private static AdaptorFlowIdentifyContainer instance = null;

	private Map<String, String> inmap = new ConcurrentHashMap<String, String>();

	private Map<String, String> outmap = new ConcurrentHashMap<String, String>();

	/**
	 * Computed when the instance is created, so ESBConfig must already know its install root
	 * before the first getInstance call.
	 */
	private String rootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "adapterIdentify";

	private static final String ADAPTERIDENTIFY_FILENAME = "adapterIdentify.xml";

	private static final String NODE_INFLOW = "inflow";

	private static final String NODE_OUTFLOW = "outflow";

	private static final String NODE_FLOWRULE = "flowrule";

	private static final String KEY_INFLOW = "inflow";

	private static final String KEY_OUTFLOW = "outflow";

	public static AdaptorFlowIdentifyContainer getInstance()
	{
		if (instance == null)
		{
			synchronized (AdaptorFlowIdentifyContainer.class)
			{
				if (instance == null)
				{
					instance = new AdaptorFlowIdentifyContainer();
				}
			}
		}
		return instance;
	}

	private AdaptorFlowIdentifyContainer()
	{
		// Loading in the constructor means the file is read once per instance; later file changes
		// need an explicit parseXml and updateMem call.
		loadFromLocal();
	}

	@SuppressWarnings({ "unchecked", "unused" })
	private void loadFromLocal()
	{
		try
		{
			File identifyFolder = new File(rootPath);
			// A missing folder or file is not an error: both tables simply stay empty.
			if (identifyFolder.exists())
			{
				File identifyFile = new File(rootPath,ADAPTERIDENTIFY_FILENAME);
				if (identifyFile.exists())
				{
					SAXReader reader = new SAXReader();
					Document doc = reader.read(identifyFile);
					Map<String, Map<String, String>> inoutflow = parseXml(doc);
					updateMem(inoutflow);
				}
			}
		}
		catch (DocumentException e)
		{
			// A malformed file is only printed, leaving both tables empty.
			e.printStackTrace();
		}
	}

	public void updateMem(Map<String, Map<String, String>> inoutflow)
	{
		// Merges rather than replaces: keys already present are overwritten, other keys stay, so
		// call clearAll first to get an exact copy of the new rules.
		Map<String, String> map = inoutflow.get(KEY_INFLOW);
		if (map != null && map.size() > 0)
		{
			inmap.putAll(map);
		}
		Map<String, String> map1 = inoutflow.get(KEY_OUTFLOW);
		if (map1 != null && map1.size() > 0)
		{
			outmap.putAll(map1);
		}
	}

	public Map<String, Map<String, String>> parseXml(Document doc)
	{
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
		Element rootElm = doc.getRootElement();
		@SuppressWarnings("unchecked")
		List<Element> inouteles = rootElm.elements();
		if (inouteles != null && inouteles.size() > 0)
		{
			// Child elements with names other than inflow and outflow are ignored; the root
			// element's own name is not checked.
			for (Element ele : inouteles)
			{
				if ("inflow".equals(ele.getName()))
				{
					@SuppressWarnings("unchecked")
					List<Element> inele = ele.elements();
					if (inele != null && inele.size() > 0)
					{
						Map<String, String> inflowMap = new HashMap<String, String>();
						// Every child of inflow is read whatever its name; an entry lacking either
						// source or target is skipped, and a repeated source keeps its last
						// target.
						for (Element one : inele)
						{
							Attribute sourceAtrr = one.attribute("source");
							Attribute targetAtrr = one.attribute("target");
							String source = null;
							String target = null;
							if (sourceAtrr != null)
							{
								source = sourceAtrr.getValue();
							}
							if (targetAtrr != null)
							{
								target = targetAtrr.getValue();
							}
							if(source != null && target != null)
							{
								inflowMap.put(source, target);
							}
						}
						// A second inflow element replaces the map from the first one rather than
						// adding to it. An inflow with no children puts nothing, so updateMem
						// keeps its existing table.
						map.put(KEY_INFLOW, inflowMap);
					}
				}
				else if ("outflow".equals(ele.getName()))
				{
					@SuppressWarnings("unchecked")
					List<Element> outele = ele.elements();
					if (outele != null && outele.size() > 0)
					{
						Map<String, String> outflowMap = new HashMap<String, String>();
						for (Element one : outele)
						{
							Attribute sourceAtrr = one.attribute("source");
							Attribute targetAtrr = one.attribute("target");
							String source = null;
							String target = null;
							if (sourceAtrr != null)
							{
								source = sourceAtrr.getValue();
							}
							if (targetAtrr != null)
							{
								target = targetAtrr.getValue();
							}
							if(source != null && target != null)
							{
								outflowMap.put(source, target);
							}
						}
						map.put(KEY_OUTFLOW, outflowMap);
					}
				}
			}
		}

		return map;
	}

	public String getInAdaptor(String channelid)
	{
		// Returns null when the channel id has no rule.
		if (inmap.containsKey(channelid))
		{
			return inmap.get(channelid);
		}
		return null;
	}

	public String getOutAdaptor(String serviceid)
	{
		if (outmap.containsKey(serviceid))
		{
			return outmap.get(serviceid);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public void save(File file) throws IOException
	{
		Document root = DocumentHelper.createDocument();
		// The written layout (flowrules root, inflow and outflow holding flowrule elements with
		// source and target attributes) is what parseXml reads back.
		Element r = DocumentHelper.createElement("flowrules");
		root.add(r);
		// An empty table writes no inflow element at all, so an empty container saves just the
		// root.
		if (inmap != null && inmap.size() > 0)
		{
			Element inNode = r.addElement(NODE_INFLOW);
			Set<Map.Entry<String, String>> entrySet = inmap.entrySet();
			for (Map.Entry<String, String> one : entrySet)
			{
				Element ruleNode = inNode.addElement(NODE_FLOWRULE);
				ruleNode.addAttribute("source", one.getKey());
				ruleNode.addAttribute("target", one.getValue());
			}
		}
		if (outmap != null && outmap.size() > 0)
		{
			Element outNode = r.addElement(NODE_OUTFLOW);
			Set<Map.Entry<String, String>> entrySet = outmap.entrySet();
			for (Map.Entry<String, String> one : entrySet)
			{
				Element ruleNode = outNode.addElement(NODE_FLOWRULE);
				ruleNode.addAttribute("source", one.getKey());
				ruleNode.addAttribute("target", one.getValue());
			}
		}
		OutputFormat xmlFormat = new OutputFormat();
		xmlFormat.setEncoding("UTF-8");
		xmlFormat.setNewlines(true);
		xmlFormat.setIndent(true);
		xmlFormat.setIndent("    ");
		// Overwrites the whole file; close flushes the writer, so output is incomplete if write
		// throws before it.
		XMLWriter xmlWriter = new XMLWriter(new FileWriter(file), xmlFormat);
		xmlWriter.write(root);
		xmlWriter.close();
	}

	public void clearAll()
	{
		inmap.clear();
		outmap.clear();
	}
}
