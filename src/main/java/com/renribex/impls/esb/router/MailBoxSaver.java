/*
 * Writes a backup of the router mailbox addresses to an XML file under the install root's
 * conf/autobak folder. A saver is built either from the mailbox manager, taking its additional
 * mailboxes first and then the router's own addresses, or from a plain address array. run() then
 * writes one inbox element per address, and addMailbox runs it on a thread of its own.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IAddress;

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

public class MailBoxSaver implements Runnable {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			MailBoxSaver.class);
	private File filePath;
	/**
	 * The constructors only append, so the order here sets the numbering of the inbox elements.
	 */
	private List<IAddress> routerAddress = new ArrayList<IAddress>();

	public MailBoxSaver(MailboxManager config) {
		if (config != null) {
			IAddress[] old = null;
			try {
				// If the router addresses cannot be read, the error is logged and the backup holds
				// only the additional mailboxes.
				old = RouterManager.getInstance().getRouterAddress();
			} catch (Exception e) {
				log.error(e, e);
			}
			// A null additional-mailbox list counts as empty.
			int size = config.getAddtionalMailbox() == null ? 0 : config
					.getAddtionalMailbox().size();
			for (int i = 0; i < size; i++) {
				routerAddress.add(config.getAddtionalMailbox().get(i));
			}
			if (old != null) {
				for (int i = 0; i < old.length; i++) {
					routerAddress.add(old[i]);
				}
			}
		}
	}
	
	public MailBoxSaver(IAddress[] routerAddresses) {
		if (routerAddresses != null) {
			for (int i = 0; i < routerAddresses.length; i++) {
				routerAddress.add(routerAddresses[i]);
			}
		}
	}

	public void run() {
		try {
			Document doc = DocumentHelper.createDocument();
			doc.addComment(DateFormat.getDateTimeInstance().format(new Date()));
			Element root = doc.addElement("router");
			if (routerAddress != null) {
				// The index starts at 1 so names are 1-based: three addresses give inboxes "1",
				// "2" and "3".
				for (int i = 1; i <= routerAddress.size(); i++) {
					IAddress addr = routerAddress.get(i - 1);
					Element element = root.addElement("inbox");
					element.addAttribute("name", String.valueOf(i));
					Element JNDIContextFactoryElement = element
							.addElement("JNDIContextFactory");
					JNDIContextFactoryElement.setText(addr
							.getJNDIContextFactory());
					Element ProviderURLElement = element
							.addElement("ProviderURL");
					ProviderURLElement.setText(addr.getProviderURL());
					Element QueueConnectionFactoryElement = element
							.addElement("QueueConnectionFactory");
					QueueConnectionFactoryElement.setText(addr
							.getQueueConnectionFactory());
					Element SessionCountElement = element
							.addElement("SessionCount");
					SessionCountElement.setText(String.valueOf(addr
							.getSessionCount()));
					Element QueueNameElement = element.addElement("QueueName");
					QueueNameElement.setText(addr.getQueueName());
					Element isBatchMessageElement = element.addElement("isBatchMessage");
					// Concatenation writes the flag as "true" or "false".
					isBatchMessageElement.setText(addr.isBatchMessage()+"");
				}
			}
			save(doc);
		} catch (Throwable th) {
			if (log.isWarnEnabled()) {
				log.warn("备份Mailbox时失败", th);
			}
		}
	}

	private void save(Document doc) {
		File folder = new File(ESBConfig.getConfig().getInstallRoot()
				+ File.separator + "conf" + File.separator + "autobak");
		if (!folder.exists()) {
			// If the folders cannot be made, opening the stream below throws an IOException, which
			// is logged.
			folder.mkdirs();
		}
		// The file name is fixed, so each save replaces the previous backup.
		this.filePath = new File(folder, "mxsd_processbox.xml");
		XMLWriter writer = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
			// Indents with a tab and puts each element on a new line.
			writer = new XMLWriter(fos, new OutputFormat("\t", true));
			writer.write(doc);
			writer.flush();
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
