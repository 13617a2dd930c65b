/*
 * Keeps an in-memory mapping from a direct service name to its reversed service and reversed
 * channel, shared through one lazily created instance. loadFromLocal reads config elements from
 * reversalConfig.xml under the install root and passes each one to registerReversedService, which
 * updates both maps. Every register or delete then calls save, which rewrites the whole current
 * set. Lookups read the maps directly, and the maps are plain HashMaps with no locking of their
 * own.
 */
package com.dc.esb.reversal.config;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ReversalServiceConfig {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ReversalServiceConfig.class);

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static ReversalServiceConfig config = null;

	/**
	 * Both maps are keyed by the direct service name, and registerReversedService writes to both
	 * together.
	 */
	private Map<String, String> servicesMap = new HashMap<String, String>();
	private Map<String, String> channelsMap = new HashMap<String, String>();


	private String filename = "reversalConfig.xml";

	/**
	 * Built once, when the instance is constructed; an install root of /opt/esb gives
	 * /opt/esb/reversal/reversalConfig.xml and /opt/esb/reversal/autobak/reversalConfig.xml.
	 */
	private String filePath = ESBConfig.getConfig().getInstallRoot() + "/reversal/" + filename;
	private String filePathAutobak = ESBConfig.getConfig().getInstallRoot() + "/reversal/autobak/" + filename;

	/**
	 * The class-level lock means concurrent first calls create only one instance.
	 */
	public static ReversalServiceConfig getInstance() {
		synchronized (ReversalServiceConfig.class) {
			if (config == null)
				config = new ReversalServiceConfig();
		}
		return config;
	}

	private ReversalServiceConfig() {

	}

	/**
	 * A repeated directService overwrites both earlier values. Each call saves at once, so loading
	 * n entries writes the file n times.
	 */
	public void registerReversedService(String directService, String reversedService, String reversedChannel)
			throws ConfigException {

		if (log.isInfoEnabled()) {
			log.info("Register reversed service mapping: " + directService + "-->" + "[" + reversedService + "; "
					+ reversedChannel + "]");
		}

		servicesMap.put(directService, reversedService);
		channelsMap.put(directService, reversedChannel);

		save();
	}

	// Writes the current mappings to the backup file, not to the file read by loadFromLocal
	private void save() {
		File f = new File(filePathAutobak);
		// mkdirs creates the reversal/autobak directories if they are absent; a failed
		// createNewFile only prints a stack trace, and the write is still attempted.
		f.getParentFile().mkdirs();
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);

			// A fresh document is built on each save, so the file holds exactly the current
			// servicesMap keys, one config element per key with three attributes.
			Document doc = DocumentFactory.getInstance().createDocument();
			Element rootElem = DocumentFactory.getInstance().createElement("configs");
			doc.add(rootElem);

			// Elements follow HashMap iteration order, so their order in the file can change
			// between saves.
			for (String directService : servicesMap.keySet()) {
				String reversedService = servicesMap.get(directService);
				String reversedChannel = channelsMap.get(directService);

				Element elem = DocumentFactory.getInstance().createElement("config");
				rootElem.add(elem);

				elem.add(DocumentFactory.getInstance().createAttribute(elem, "service", directService));
				elem.add(DocumentFactory.getInstance().createAttribute(elem, "reversedService", reversedService));
				elem.add(DocumentFactory.getInstance().createAttribute(elem, "reversedChannel", reversedChannel));
			}
			XMLWriter writer = new XMLWriter(fos, OutputFormat.createPrettyPrint());
			writer.write(doc);
		} catch (Exception e) {
			// Any failure while building or writing is printed and swallowed, and the stream is
			// still closed in finally.
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void deleteReversedService(String directService) {
		if (log.isInfoEnabled()) {
			log.info("Delete reversed service mapping of " + directService);
		}
		// Only servicesMap is changed here; channelsMap keeps its entry, so getReversedChannel
		// still returns the old channel for this key.
		servicesMap.remove(directService);

		save();
	}

	public String getReversedService(String directService) {
		return servicesMap.get(directService);
	}

	public String getReversedChannel(String directService) {
		return channelsMap.get(directService);
	}

	/**
	 * Does nothing when the file is missing or unreadable; entries already in memory are kept and
	 * file entries are added on top of them.
	 */
	public void loadFromLocal() {
		File f = new File(filePath);
		if (f.exists() && f.canRead()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);

				SAXReader reader = new SAXReader();
				Document doc = reader.read(fis);

				List<Node> nodes = doc.selectNodes("/configs/config");

				if (nodes != null) {
					for (Node n : nodes) {
						// If an attribute is missing, selectSingleNode returns null and getText
						// throws. The outer catch prints the error and ends the load, and earlier
						// elements stay registered.
						String directService = n.selectSingleNode("@service").getText();
						String reversedService = n.selectSingleNode("@reversedService").getText();
						String reversedChannel = n.selectSingleNode("@reversedChannel").getText();
						this.registerReversedService(directService, reversedService, reversedChannel);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
