package com.renribex.impls.esb.client;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The services a client handles asynchronously, listed in &lt;install root&gt;/conf/
 * mxsd_client_asynService.xml as &lt;service name="..."/&gt; elements. No file means no such
 * service; a file that cannot be read throws, and the client then starts its listeners anyway.
 */
public class AsynServiceAssemble {
	public static final String CONFIG_FILE = "mxsd_client_asynService.xml";
	private static AsynServiceAssemble instance;
	private final Set<String> services = new HashSet<String>();

	public static synchronized AsynServiceAssemble getInstance() throws Exception {
		if (instance == null) {
			AsynServiceAssemble a = new AsynServiceAssemble();
			a.load(new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "conf", CONFIG_FILE));
			// instance is set only after a load succeeds, so a failed read throws again on the
			// next call instead of caching a partial set.
			instance = a;
		}
		return instance;
	}

	private void load(File file) throws Exception {
		if (!file.isFile())
			return;
		// Every service element counts, at any depth of the document.
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getElementsByTagName("service");
		for (int i = 0; i < list.getLength(); i++) {
			services.add(((Element) list.item(i)).getAttribute("name"));
		}
	}

	public boolean isAsynService(String serviceName) {
		return services.contains(serviceName);
	}
}
