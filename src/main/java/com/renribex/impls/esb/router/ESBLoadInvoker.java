/*
 * Loads routing configuration from the cluster admin service and installs it in the router. invoke
 * sends the request to SystemAdminService until a reply arrives and splits the reply into a
 * service document and a router document. It maps logical provider URLs to physical ones,
 * optionally merges WAS locations, and appends the extra entries of conf/mxsd_process.xml to the
 * service document. RouterManager is then reloaded, routing threads are started, and the service
 * map and router addresses are saved on background threads. The request headers are kept in
 * origProp and copied afresh for each send.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.was.client.LocationHolder;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.util.MessageBundleFactory;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.router.IRouterManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class ESBLoadInvoker implements ICompInvoker {
	private MyLog log = MyLogHelper.getFactory().getLog(ESBLoadInvoker.class);

	/**
	 * Client obtained from ConsumerClient.getInstance(); invoke sets its config before each load.
	 */
	private ConsumerClient listener = ConsumerClient.getInstance();

	private Properties origProp;

	/**
	 * Time argument passed to each send, read once when the class is initialized.
	 */
	private static final long TIME = ESBConfig.getConfig().getSleepTime();

	@SuppressWarnings("unchecked")
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		byte[] reg = null;
		String cluster = ESBConfig.getConfig().getProperty("cluster.identify");

		try {
			listener.setConfig(ClientConfig.getInstance());
			// This header is set on the caller's own Properties, which become origProp, so every
			// copied attempt carries it.
			headers.setProperty("MXSD_DISTINCT_TO", "adminSrv");

			int j = 0;
			setOrigProp(headers);
			// There is no attempt limit: the loop ends only on a non-null reply or when send
			// throws, which becomes AdminServiceException 1000; j numbers the retries in the log.
			while (reg == null) {

				Properties prop = getOrigProp();
				reg = listener.send(cluster, "SystemAdminService", body, TIME, prop);
				if (reg != null) {
					break;
				}
				if (log.isErrorEnabled())
					log.error(MessageBundleFactory.getErrMsg(5000) + " >>Retry" + (j++));
				// This only rebinds the local variable; the next attempt still copies origProp.
				headers = prop;
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(MessageBundleFactory.getErrMsg(1000), e);
			throw new AdminServiceException(1000);
		}

		ByteArrayInputStream iServiceConf = null;
		ByteArrayInputStream iRouterConf = null;
		try {
			String compositeConf = new String(reg);
			if (log.isInfoEnabled()) {
				log.info("成功获取配置");
			}
			if (log.isDebugEnabled()) {
				log.debug(compositeConf);
			}
			// The reply holds two XML documents joined by "&&&&", service config first and router
			// config second; a reply without the separator makes conf[1] throw, which is reported
			// as error 4001.
			String[] conf = compositeConf.split("&&&&");
			String serviceConf = toPhsicAddress(conf[0]);
			String routerConf = toPhsicAddress(conf[1]);

			if (ESBConfig.getConfig().getProperty("usewas") != null
					&& "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas"))) {
				serviceConf = LocationHolder.getInstance().merge(serviceConf);
				routerConf = LocationHolder.getInstance().merge(routerConf);
				iServiceConf = new ByteArrayInputStream(serviceConf.getBytes());

			}
			log.debug("mailbox: " + routerConf);
			// addAddtionalConfig returns null if reading or parsing fails, and that null is what
			// reload then receives.
			iServiceConf = addAddtionalConfig(serviceConf);
			iRouterConf = new ByteArrayInputStream(routerConf.getBytes());
			IRouterManager routerManager = RouterManager.getInstance();
			routerManager.reload(iServiceConf, iRouterConf);
			RoutingFactory.startRouter(ESBConfig.createThreadPool("pool-ESBLoadInvoker-router"));
		} catch (Exception e1) {
			if (log.isErrorEnabled())
				log.error(MessageBundleFactory.getErrMsg(4001), e1);
			throw new AdminServiceException(4001);
		} finally {
			if (null != iServiceConf)
				try {
					iServiceConf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (null != iRouterConf)
				try {
					iRouterConf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// These savers run only after a successful reload, since every failure above throws.
		new Thread(new SRSaver(RouterProxy.getServices())).start();
		try {
			IRouterManager routerManager = RouterManager.getInstance();
			new Thread(new MailBoxSaver(routerManager.getRouterAddress())).start();
			return ICompInvoker.SUCCESS;
		} catch (IOException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		} catch (SAXException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		}
		// Reached only when the router address lookup fails; the service map save has already been
		// started.
		return null;
	}

	// parses XML text without resolving external entities or DTDs
	private static Document parseText(String text) throws SAXException, DocumentException {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(text));
	}

	/**
	 * Copies each child element of the mxsd_process.xml root, found in the install root's conf
	 * directory, into the root of the service document and returns the result as pretty-printed
	 * XML bytes. Without that file the service document is only reformatted; on any error null is
	 * returned.
	 */
	private ByteArrayInputStream addAddtionalConfig(String serviceConf) {
		ByteArrayInputStream serviceConfIs = null;
		try {
			Document doc = parseText(serviceConf);
			String instroot = ESBConfig.getConfig().getInstallRoot();
			File fCfg = new File(instroot + File.separator + "conf", "mxsd_process.xml");
			if (null != fCfg && fCfg.isFile()) {
				FileInputStream in = new FileInputStream(fCfg);
				int t = -1;
				int i = 0;
				// The buffer is sized from available() and filled one byte at a time until end of
				// file.
				byte[] buffer = new byte[in.available()];
				while ((t = in.read()) != -1) {
					buffer[i] = (byte) t;
					i++;
				}
				in.close();
				String addtionnalCfg = new String(buffer);
				Document doc2 = parseText(addtionnalCfg);
				Element root = doc2.getRootElement();
				List<Element> children = root.elements();
				for (Element node : children) {
					// A clone is added because each node still belongs to doc2's tree, and dom4j
					// will not add an element that already has a parent.
					doc.getRootElement().add((Element) node.clone());
				}
				if (log.isInfoEnabled()) {
					StringWriter sw = new StringWriter();
					XMLWriter writer = new XMLWriter(sw, new OutputFormat("\t", true));
					writer.write(doc2);
					String docStr = sw.getBuffer().toString();
					log.info("Addtional ServiceRoute : " + docStr);
				}
			}

			StringWriter sw = new StringWriter();
			XMLWriter writer = new XMLWriter(sw, new OutputFormat("\t", true));
			writer.write(doc);
			String docStr = sw.getBuffer().toString();

			if (log.isInfoEnabled()) {
				log.info("ServiceRoute : " + docStr);
			}
			byte[] retBIS = docStr.getBytes();
			serviceConfIs = new ByteArrayInputStream(retBIS);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return serviceConfIs;
	}

	private void setOrigProp(Properties prop) {
		this.origProp = prop;
	}

	/**
	 * Returns a fresh copy of origProp so one attempt's changes don't reach the next; when
	 * origProp was never set, it creates an empty one and returns that same object.
	 */
	private Properties getOrigProp() {
		if (origProp == null)
			origProp = new Properties();
		else if (origProp.keySet() != null) {
			Properties copyProp = new Properties();
			for (Iterator it = origProp.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				copyProp.setProperty(key, origProp.getProperty(key));
			}
			return copyProp;
		}
		return origProp;
	}

	/**
	 * Parses the document, looks up each root child's providerURL in LogicAddressMappingManager
	 * and, when a physical address is known, replaces the providerURL text; unmapped entries keep
	 * their logical value. Any Throwable is logged and null is returned.
	 */
	private String toPhsicAddress(String logicAddress) {
		try {
			Document doc = parseText(logicAddress);
			Element rootElement = doc.getRootElement();
			List<Element> list = rootElement.elements();
			for (Element element : list) {
				Address logic = readAddress(element);
				String phsic = LogicAddressMappingManager.getInstance().getPhsicAddress(logic.getProviderURL());
				if (null != phsic) {
					element.element("providerURL").setText(phsic);
				}
			}
			StringWriter sw = new StringWriter();
			XMLWriter writer = new XMLWriter(sw, new OutputFormat("\t", true));
			writer.write(doc);
			return sw.getBuffer().toString();
		} catch (Throwable e) {
			log.error(e, e);
		}
		return null;
	}

	/**
	 * Turns each child element into a property named by its tag with its trimmed text, e.g.
	 * <providerURL> q1 </providerURL> gives providerURL=q1; a repeated tag keeps the last value.
	 */
	private Address readAddress(Element item) {
		List<Element> propList = item.elements();
		Properties serviceprops = new Properties();
		for (int j = 0; j < propList.size(); j++) {
			Element itemProp = propList.get(j);
			serviceprops.setProperty(itemProp.getName(), itemProp.getTextTrim());
		}
		return new Address(serviceprops);
	}
}
