/*
 * Backs up the in-memory service routing table to an XML file, running as a Runnable so the caller
 * can hand it to a thread. run expects the map to go from service name to a Vector of
 * ServiceConfig. It removes entries that are equal by name and node id from those vectors in
 * place, then adds one Service element per remaining entry with its address fields, and save
 * writes that document. It also builds a second router document of inbox entries, and once the
 * file is written it starts a MailBoxSaver thread for the router address. Any Throwable is caught
 * and logged as a warning, so a failed backup does not escape run.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.router.IServiceConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class SRSaver implements Runnable {

    private static final MyLog log = MyLogHelper.getFactory().getLog(SRSaver.class);
    private File filePath;
    /**
     * This is the caller's map itself, not a copy, so the duplicate removal below changes the
     * vectors that other code reads from it.
     */
    private Map config;

    public SRSaver(Map config) {
        this.config = config;
    }

    public void run() {
        try {
            if (this.config != null) {
                Document doc = DocumentHelper.createDocument();
                // DateFormat.format accepts a Number as milliseconds, so the Long yields the
                // current date and time in the default locale's style, stored as an XML comment
                // before the root.
                doc.addComment(DateFormat.getDateTimeInstance().format(new Long(new Date().getTime())));
                Element root = doc.addElement("Services");

                Document box = DocumentHelper.createDocument();
                box.addComment(DateFormat.getDateTimeInstance().format(new Long(new Date().getTime())));
                Element boxroot = box.addElement("router");
                int i = 0;
                // An empty map still produces a saved file with an empty Services root.
                if (config.size() > 0) {
                    Iterator svcList = config.keySet().iterator();
                    while (svcList.hasNext()) {
                        String name = (String) svcList.next();
                        // Each value must be a Vector whose elements are ServiceConfig, or the
                        // casts below throw ClassCastException and only the warning is left.
                        Vector<IServiceConfig> confs = (Vector<IServiceConfig>) config.get(name);
                        // drop duplicate entries (same name and node id)
                        for (int k = 0; k < confs.size(); k++) {
                            ServiceConfig sc = (ServiceConfig) confs.get(k);
                            // Scanning j from the end down to k+1 keeps the indexes still to visit
                            // valid after a removal. Example: [A/n1, B/n2, A/n1] at k=0 drops
                            // index 2, giving [A/n1, B/n2]. Entries that differ only in loop ip or
                            // address also collapse to the first one, because equals ignores both.
                            for (int j = confs.size() - 1; j > k; j--) {
                                ServiceConfig sc2 = (ServiceConfig) confs.get(j);
                                if (sc.equals(sc2)) {
                                    confs.remove(j);
                                }
                            }
                        }
                        for (IServiceConfig c : confs) {
                            String nodeID = ((ServiceConfig) c).getNodeID();
                            String loopip = ((ServiceConfig) c).getLoopip();
                            Element e = root.addElement("Service");
                            e.addAttribute("name", name);
                            // A blank or null node id or loop ip is left out rather than written
                            // as an empty attribute.
                            if (nodeID != null && nodeID.trim().length() > 0)
                                e.addAttribute("nodeid", nodeID);
                            if (loopip != null && loopip.trim().length() > 0)
                                e.addAttribute("loopip", loopip);

                            // Every entry must have an address; its fields are copied as text,
                            // with SessionCount and isBatchMessage turned into strings.
                            IAddress addr = c.getAddress();

                            Element JNDIContextFactory = e.addElement("JNDIContextFactory");
                            JNDIContextFactory.setText(addr.getJNDIContextFactory());
                            Element ProviderURL = e.addElement("ProviderURL");
                            ProviderURL.setText(addr.getProviderURL());
                            Element queueConnectionFactory = e.addElement("QueueConnectionFactory");
                            queueConnectionFactory.setText(addr.getQueueConnectionFactory());
                            Element sessionCount = e.addElement("SessionCount");
                            sessionCount.setText(String.valueOf(addr.getSessionCount()));
                            Element QueueName = e.addElement("QueueName");
                            QueueName.setText(addr.getQueueName());
                            Element deliveryMode = e.addElement("DeliveryMode");
                            deliveryMode.setText(addr.getDeliveryMode());
                            Element batchMessage = e.addElement("isBatchMessage");
                            batchMessage.setText(addr.isBatchMessage() + "");

                            // i counts across all services, not per name, so only the very first
                            // entry gets the extra tcp inbox. Example: three entries in total give
                            // inboxes named 0 (tcp), then 1, 2 and 3 (memory).
                            if (i == 0) {
                                Element ci = boxroot.addElement("inbox");
                                ci.addAttribute("name", String.valueOf(i++));
                                ci.addElement("JNDIContextFactory").setText(addr.getJNDIContextFactory());
                                ci.addElement("ProviderURL").setText("tcp://127.0.0.1:4141");
                                ci.addElement("QueueConnectionFactory").setText(addr.getQueueConnectionFactory());
                                ci.addElement("QueueName").setText("default.out");
                                ci.addElement("SessionCount").setText("20");
                                ci.addElement("isBatchMessage").setText(addr.isBatchMessage() + "");
                            }
                            Element ci = boxroot.addElement("inbox");
                            ci.addAttribute("name", String.valueOf(i++));
                            ci.addElement("JNDIContextFactory").setText(addr.getJNDIContextFactory());
                            ci.addElement("ProviderURL").setText("memory://127.0.0.1");
                            ci.addElement("QueueConnectionFactory").setText(addr.getQueueConnectionFactory());
                            ci.addElement("QueueName").setText("default.out");
                            ci.addElement("SessionCount").setText("20");
                            ci.addElement("isBatchMessage").setText(addr.isBatchMessage() + "");
                        }
                    }
                }
                // save logs its own IO errors instead of throwing, so the mailbox thread is still
                // started when the file could not be written.
                save(doc);
                // 增加mailbox属性配置
                new Thread(new MailBoxSaver(RouterManager.getInstance().getRouterAddress())).start();
            }
        } catch (Throwable th) {
            if (log.isWarnEnabled()) {
                log.warn("备份服务路由配置时失败", th);
            }
        }
    }

    private void save(Document doc) {
        File folder = new File(ESBConfig.getConfig().getInstallRoot()
                + File.separator + "conf" + File.separator + "autobak");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The same file name is reused, so FileOutputStream truncates and replaces the previous
        // backup on each run.
        filePath = new File(folder, "mxsd_process.xml");
        XMLWriter writer = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            // Tab indentation with new lines on gives one element per line.
            writer = new XMLWriter(fos, new OutputFormat("\t", true));
            writer.write(doc);
        } catch (IOException ie) {
            if (log.isErrorEnabled()) {
                log.error(ie, ie);
            }
        } finally {
            // The writer is closed before the stream; a failed writer close is logged.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error(e, e);
                    }
                }
            }
            // The stream is closed separately because the writer is null when its constructor
            // failed, which would otherwise leave fos open; errors on this close are ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
