package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.IServices;
import com.renribex.interfaces.esb.client.IServiceAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes the client's service addresses to conf/autobak/mxsd_client.xml under the install root,
 * the file that ConsoleLoadLoop empties to a bare client element before loading. Each service
 * gives a Service element per in address and an inbox element per out address, named after the
 * service, with the address fields as child elements. Failures are only logged.
 */
public class ClientConfigSaver implements Runnable {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ClientConfigSaver.class);

	private final IServices services;

	public ClientConfigSaver(IServices services) {
		this.services = services;
	}

	public void run() {
		try {
			Document doc = DocumentHelper.createDocument();
			// A timestamp comment, so the file shows when it was last written.
			doc.addComment(DateFormat.getDateTimeInstance().format(new Date()));
			Element root = doc.addElement("client");
			if (services != null) {
				// Services with no address object are skipped and leave no element.
				for (String name : services.getAllService().keySet()) {
					IServiceAddress address = services.getIServiceAddress(name);
					if (address == null) {
						continue;
					}
					List<IAddress> in = address.getInboxSet();
					// With no inbox set, the single in address stands in for it, giving one
					// Service element.
					if ((in == null || in.isEmpty()) && address.getInAddress() != null) {
						in = new ArrayList<IAddress>();
						in.add(address.getInAddress());
					}
					if (in != null) {
						for (IAddress addr : in) {
							addAddress(root, "Service", name, addr);
						}
					}
					// Each out address becomes an element named inbox, repeated per address like
					// the in addresses.
					if (address.getOutboxSet() != null) {
						for (IAddress addr : address.getOutboxSet()) {
							addAddress(root, "inbox", name, addr);
						}
					}
				}
			}
			save(doc);
		} catch (Throwable th) {
			if (log.isWarnEnabled()) {
				log.warn("备份客户端服务配置时失败", th);
			}
		}
	}

	private void addAddress(Element root, String tag, String name, IAddress addr) {
		Element e = root.addElement(tag);
		e.addAttribute("name", name);
		String nodeId = addr.getID();
		// Blank ids and loop addresses are left out rather than written as empty attributes.
		if (nodeId != null && nodeId.trim().length() > 0) {
			e.addAttribute("nodeid", nodeId);
		}
		String loopip = addr.getLoopip();
		if (loopip != null && loopip.trim().length() > 0) {
			e.addAttribute("loopip", loopip);
		}
		addText(e, IAddress.ADR_JNDI, addr.getJNDIContextFactory());
		addText(e, IAddress.ADR_URL, addr.getProviderURL());
		addText(e, IAddress.ADR_CONN, addr.getQueueConnectionFactory());
		// Session count and batch flag are always written, as text. The location flag appears only
		// when true.
		addText(e, IAddress.SESSIONCOUNT, String.valueOf(addr.getSessionCount()));
		addText(e, IAddress.ADR_QUEUE, addr.getQueueName());
		addText(e, IAddress.DELIVERY_MODE, addr.getDeliveryMode());
		addText(e, IAddress.BATCH_MESSAGE, String.valueOf(addr.isBatchMessage()));
		// A missing LOCATIONDEPEND element stands for false.
		if (addr.isLocationDepend()) {
			addText(e, IAddress.LOCATIONDEPEND, "true");
		}
	}

	private void addText(Element parent, String tag, String value) {
		// A null value gives no element at all, not an empty one.
		if (value != null) {
			parent.addElement(tag).setText(value);
		}
	}

	/**
	 * Saves run on their own threads; the class lock keeps two of them from writing the file at
	 * the same time.
	 */
	private void save(Document doc) throws IOException {
		File folder = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "conf"
				+ File.separator + "autobak");
		// The result of mkdirs is not checked. If the folder cannot be made, opening the file
		// throws and run logs it.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		synchronized (ClientConfigSaver.class) {
			FileOutputStream out = new FileOutputStream(new File(folder, "mxsd_client.xml"));
			XMLWriter writer = new XMLWriter(out, new OutputFormat("\t", true));
			try {
				writer.write(doc);
				writer.flush();
			} finally {
				writer.close();
				out.close();
			}
		}
	}
}
