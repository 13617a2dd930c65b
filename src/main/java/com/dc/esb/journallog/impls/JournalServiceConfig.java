/*
 * Keeps per-service journal settings in two Properties maps keyed "channelId:serviceId", one
 * holding the flow level and one the flow location. getConfig creates the single instance and
 * first fills the maps from a local translog_conf.xml. It then runs LoadJournalConfigSendInvoker,
 * whose admin reply is merged into the same maps and saved raw to the autobak file. Setters and
 * removers change the maps only in memory. flushConfigFile rebuilds an XML properties document
 * from them and writes it to the autobak file. Both setJournalConfig overloads merge entries
 * without clearing keys already present.
 */
package com.dc.esb.journallog.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.util.TransMSGTools;
import com.dc.esb.journallog.interfaces.IJournalServiceConfig;
import com.dc.esb.project.bean.JouralPolicyResource;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JournalServiceConfig implements IJournalServiceConfig {
	/**
	 * Log output from this class is written under the LoadJournalConfigSendInvoker logger
	 * category.
	 */
	private static final MyLog log = MyLogHelper.getFactory().getLog(
													LoadJournalConfigSendInvoker.class);
	/**
	 * Flow level per "channelId:serviceId" key, for example "C01:S001" -> "2".
	 */
	public Properties flow_flags = new Properties();
	/**
	 * Flow location per the same key; flushConfigFile iterates only this map, so a key present
	 * only in flow_flags is never written out.
	 */
	public Properties flow_locs = new Properties();
	private static IJournalServiceConfig config = null;

	private JournalServiceConfig() {
	}

	/**
	 * Builds one inProps element per flow_locs entry by splitting the key at ':', so "C01:S001"
	 * yields ChannelId C01 and ServiceId S001. A key without ':' throws
	 * ArrayIndexOutOfBoundsException, and extra parts after a second ':' are dropped. A key
	 * missing from flow_flags gives a null level, and Properties.put rejects null with
	 * NullPointerException.
	 */
	public void flushConfigFile() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document doc;
		Node root;
		builder = factory.newDocumentBuilder();
		doc = builder.newDocument();
		root = doc.createElement("properties");

		Set<Map.Entry<Object, Object>> entrySet = flow_locs.entrySet();
		for (Map.Entry<Object, Object> entry : entrySet) {
			Properties one = new Properties();
			String key = (String) entry.getKey();
			String level = (String) flow_flags.get(key);
			String loc = (String) entry.getValue();
			String[] keysplit = key.split(":");
			one.put("ChannelId", keysplit[0]);
			one.put("ServiceId", keysplit[1]);
			one.put("FlowLevel", level);
			one.put("FlowLocation", loc);
			addChild(one, root, doc);
		}

		// The root is attached only after all children are built, so the document has exactly one
		// element under it.
		doc.appendChild(root);
		saveToFile(doc);
	}

	/**
	 * Children are appended in the fixed order ChannelId, ServiceId, FlowLevel, FlowLocation.
	 */
	private void addChild(Properties transctrl, Node root, Document doc) {
		String channelId = (String) transctrl.get("ChannelId");
		String serviceId = (String) transctrl.get("ServiceId");
		String flowLevel = (String) transctrl.get("FlowLevel");
		String flowLoc = (String) transctrl.get("FlowLocation");
		Node newChild = doc.createElement("inProps");
		Node child1 = createEntry(doc, "ChannelId", channelId);
		Node child2 = createEntry(doc, "ServiceId", serviceId);
		Node child3 = createEntry(doc, "FlowLevel", flowLevel);
		Node child4 = createEntry(doc, "FlowLocation", flowLoc);
		newChild.appendChild(child1);
		newChild.appendChild(child2);
		newChild.appendChild(child3);
		newChild.appendChild(child4);
		root.appendChild(newChild);
	}

	/**
	 * Produces an element of the form <entry key="FlowLevel">2</entry>.
	 */
	private Node createEntry(Document doc, String keyAttr, String context) {
		Element entryNode = doc.createElement("entry");
		Attr keyAttribute = doc.createAttribute("key");
		keyAttribute.setNodeValue(keyAttr);
		Node textNode = doc.createTextNode(context);
		entryNode.setAttributeNode(keyAttribute);
		entryNode.appendChild(textNode);
		return entryNode;
	}

	/**
	 * Writes only to <installRoot>/conf/translog/autobak/translog_conf.xml and creates missing
	 * directories. If newTransformer fails, transformer stays null and the setOutputProperty call
	 * throws NullPointerException. Transform errors are only printed.
	 */
	private void saveToFile(Document doc) {
		File fCfg = new File(ESBConfig.getConfig().getInstallRoot()
						+ File.separator + "conf" + File.separator + "translog"
						+ File.separator + "autobak", "translog_conf.xml");
		if (!fCfg.getParentFile().exists()) {
			fCfg.getParentFile().mkdirs();
		}
		Transformer transformer = null;
		try {
			transformer = TransformerFactory.newInstance().newTransformer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(fCfg);
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With esb.management "true" (the default), reads conf/translog/translog_conf.xml; with
	 * "false", reads the autobak copy. A missing file is logged as a warning and leaves the maps
	 * unchanged. If packProps fails, respProps stays null and setJournalConfig throws
	 * NullPointerException, which getConfig catches.
	 */
	private void loadFromLocal() {
		Properties respProps = null;
		FileInputStream in = null;
		String path = ESBConfig.getConfig().getInstallRoot() + File.separator
				+ "conf" + File.separator + "translog";
		String conFile = path + File.separator + "translog_conf.xml";
		String autobakFile = path + File.separator + "autobak" + File.separator
				+ "translog_conf.xml";
		try {
			String esb_management = ESBConfig.getConfig().getProperty(
					"esb.management", "true");
			if (esb_management != null
					&& esb_management.equalsIgnoreCase("true")) {
				in = new FileInputStream(conFile);
			} else if (esb_management != null
					&& esb_management.equalsIgnoreCase("false")) {
				in = new FileInputStream(autobakFile);
			}

			// The whole file is buffered in memory in 1024-byte chunks before it is parsed.
			ByteArrayOutputStream datas = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = 0;
			try {
				while ((length = in.read(buffer)) != -1) {
					datas.write(buffer, 0, length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				respProps = TransMSGTools.packProps(datas.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 加载流水配置信息
			setJournalConfig(respProps);
		} catch (FileNotFoundException e) {
			log.warn(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
	}

	/**
	 * Overwrites the same autobak file with the bytes exactly as received; write errors are
	 * printed, not thrown.
	 */
	public static void saveToFile(byte[] data) {
		String path = ESBConfig.getConfig().getInstallRoot() + File.separator
				+ "conf" + File.separator + "translog" + "/autobak";
		File fCfg = new File(path);
		if (!fCfg.exists()) {
			fCfg.mkdirs();
		}
		File file = new File(path + "/translog_conf.xml");
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each value must be a nested Properties holding the four keys, and the outer key is used only
	 * for lookup. Properties.setProperty rejects null, so an entry lacking FlowLevel or
	 * FlowLocation throws NullPointerException. Entries processed before it stay applied.
	 */
	public void setJournalConfig(Properties respProps) {
		Properties transctrl = null;
		Set set = respProps.keySet();
		Iterator it = set.iterator();
		String servicekey;
		while (it.hasNext()) {
			servicekey = (String) it.next();
			transctrl = (Properties) respProps.get(servicekey);
			String channelId = (String) transctrl.get("ChannelId");
			String serviceId = (String) transctrl.get("ServiceId");
			String flowLevel = (String) transctrl.get("FlowLevel");
			String flowLoc = (String) transctrl.get("FlowLocation");
			setFlowFlags(channelId + ":" + serviceId, flowLevel);
			setFlowLocs(channelId + ":" + serviceId, flowLoc);
		}
	}

	/**
	 * Same merge for policy resources: channel "C01" and service "S001" store their level and
	 * position under "C01:S001".
	 */
	public void setJournalConfig(List<JouralPolicyResource> resource) {
		for (JouralPolicyResource r : resource) {

			String channelId = r.getChannel();
			String serviceId = r.getService();
			String flowLevel = r.getJourallevel();
			String flowLoc = r.getJouralposition();
			setFlowFlags(channelId + ":" + serviceId, flowLevel);
			setFlowLocs(channelId + ":" + serviceId, flowLoc);
		}
	}

	/**
	 * The field is assigned before loading, so the nested getConfig call made by
	 * LoadJournalConfigSendInvoker returns this instance instead of recursing. The local file is
	 * loaded first, so the admin reply overrides any keys it also contains. A RuntimeException
	 * from the local load is logged and does not stop the remote request.
	 */
	public static IJournalServiceConfig getConfig() {
		if (config == null) {
			synchronized (JournalServiceConfig.class) {
				if (config == null) {
					config = new JournalServiceConfig();
					try {
						((JournalServiceConfig) config).loadFromLocal();
					} catch (RuntimeException e) {
						log.error(e);
					}
					// 管理模式:向管理端加载流水配置(LOADJOURNALCONFIGCOMMAND)
					new LoadJournalConfigSendInvoker().invoke(null);
				}
			}
		}
		return config;
	}

	/**
	 * Returns the live map, so changes made through it alter this configuration directly.
	 */
	public Properties getFlowFlags() {
		return flow_flags;
	}

	public Properties getFlowLocs() {
		return flow_locs;
	}

	public void setFlowFlags(String key, String value) {
		flow_flags.setProperty(key, value);
	}

	public void setFlowLocs(String key, String value) {
		flow_locs.setProperty(key, value);
	}

	public void removeFlowFlags(String key) {
		flow_flags.remove(key);
	}

	public void removeFlowLocs(String key) {
		flow_locs.remove(key);
	}

	/**
	 * Sets an install root and triggers getConfig, which runs both the local load and the admin
	 * request.
	 */
	public static void main(String args[]) {
		ESBConfig.setRoot("E:\\20140324\\SmartESB\\configs\\in_conf");
		JournalServiceConfig.getConfig();
	}

}
