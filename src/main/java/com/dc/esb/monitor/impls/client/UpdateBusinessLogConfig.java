/*
 * Applies a business-log configuration pushed as an admin message and reloads the logging
 * components. invoke unpacks the body into CompositeData, then in order rewrites the folder in
 * configuration.xml, rewrites the switch and global keys in log-interceptor.xml, reinitializes
 * InterceptorConfigurator and then JoranConfigurator and FileHandler, and finally rewrites the
 * business service filter file and refreshes the ESB_LOG service. The first step that fails
 * answers FAILED, and any files written by earlier steps keep their new contents. Both XML files
 * are read from and written to the log directory under the install root.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.log.InterceptorConfigurator;
import com.dc.esb.log.JoranConfigurator;
import com.dc.esb.log.baseservice.WriteBussinessLogService;
import com.dc.esb.log.handler.FileHandler;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateBusinessLogConfig implements ICompInvoker {

	private static MyLog log = MyLogHelper.getFactory().getLog(UpdateBusinessLogConfig.class);
	private static final String FOLDER = "folder";
	private static final String KEYS = "global-keys";
	private static final String KEY = "key";
	private static final String PATH_CONFIG = "configuration.xml";
	private static final String INTERCEPTOR_CONFIG = "log-interceptor.xml";
	/**
	 * The log directory under the install root; loadConfig and saveToFile resolve both XML file
	 * names against it.
	 */
	private String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "log";

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		NewConvertUtil convertUtil = new NewConvertUtil();
		CompositeData compositeData = convertUtil.unpack(body);
		try {
			// The configuration files are written before the configurators reload, so each init
			// reads the new values.
			if (!updatePathConfig(compositeData)) {
				return ICompInvoker.FAILED;
			}
			if (!updateInterceptorConfig(compositeData)) {
				return ICompInvoker.FAILED;
			}
			try {
				InterceptorConfigurator.getInstance().init();
			} catch (Exception e) {
				log.error("config file update  success! ,But InterceptorConfigurator reInit failed!", e);
				return ICompInvoker.FAILED;
			}
			try {
				JoranConfigurator.getInstance().init();
				FileHandler.getInstance();
			} catch (Exception e) {
				log.error("config file update  success! ,But JoranConfigurator reInit failed!", e);
				return ICompInvoker.FAILED;
			}
			// Runs only after both reloads succeed; its own errors are logged and do not change
			// the SUCCESS reply.
			updateBusinessFilter(compositeData);
			return ICompInvoker.SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AdminServiceException();
		}
	}

	private Document loadConfig(String fileName) throws Exception {
		// copyInputStream reads the file fully into memory and closes it before parsing, so the
		// parser works on bytes, not on the open file.
		InputStream in = new FileInputStream(new File(path, fileName));
		BufferedInputStream buffered = new BufferedInputStream(new ByteArrayInputStream(copyInputStream(in)));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(buffered);
	}

	private boolean updatePathConfig(CompositeData compositeData) {
		// A missing folder field becomes "", and an empty folder never overwrites the file.
		String folder = compositeData.getField(FOLDER) == null ? "" : compositeData.getField(FOLDER).strValue();
		Document document = null;
		try {
			document = loadConfig(PATH_CONFIG);
		} catch (Exception e) {
			log.error("Config file: [" + PATH_CONFIG + "] load failed!", e);
			return false;
		}
		boolean update = false;
		Element root = document.getDocumentElement();
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equalsIgnoreCase(FOLDER)) {
					// Only direct children of the root named folder are changed. The comparison
					// ignores case, so "Logs" replacing "logs" counts as no change and the file is
					// not rewritten.
					if (!(node.getTextContent().equalsIgnoreCase(folder)) && !"".equals(folder)) {
						node.setTextContent(folder);
						update = true;
					}
				}
			}
		}
		if (update) {
			try {
				saveToFile(PATH_CONFIG, document);
			} catch (Exception e) {
				log.error("Config file: [" + PATH_CONFIG + "] update failed!", e);
				return false;
			}
		}
		return true;
	}

	private boolean updateInterceptorConfig(CompositeData compositeData) {
		Array keys = compositeData.getArray("keys");
		String on = compositeData.getField("on").strValue();
		Document document = null;
		try {
			document = loadConfig(INTERCEPTOR_CONFIG);
		} catch (Exception e) {
			log.error("Config file: [" + INTERCEPTOR_CONFIG + "] load failed!", e);
			return false;
		}
		Element root = document.getDocumentElement();
		// A blank or null switch value is written as "false".
		root.setAttribute("on", on == null || on.trim().length() == 0 ? "false" : on);
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node globalKeys = list.item(i);
			if (globalKeys.getNodeType() == Node.ELEMENT_NODE) {
				// Each global-keys element is emptied and refilled from the same key list. If the
				// file has no such element, the keys are dropped. The file is saved even when
				// nothing changed.
				if (globalKeys.getNodeName().equalsIgnoreCase(KEYS)) {
					deleteAllOldKey(globalKeys);
					addNewNode(keys, globalKeys, document);
				}
			}
		}
		try {
			saveToFile(INTERCEPTOR_CONFIG, document);
		} catch (Exception e) {
			log.error("Config file: [" + INTERCEPTOR_CONFIG + "] update failed!", e);
			return false;
		}
		return true;
	}

	/**
	 * Rows with an empty key are skipped: rows "a", "", "b" add two key elements.
	 */
	private void addNewNode(Array keys, Node globalKeys, Document document) {
		for (int i = 0; i < keys.size(); i++) {
			CompositeData row = keys.getStruct(i);
			String content = row.getField(KEY).strValue();
			if (StringUtils.isNotEmpty(content)) {
				Element newKey = document.createElement(KEY);
				newKey.setTextContent(content);
				globalKeys.appendChild(newKey);
			}
		}
	}

	private void deleteAllOldKey(Node node) {
		NodeList nodes = node.getChildNodes();
		// The NodeList is live, so removing from its end shrinks it until every child is gone,
		// text and whitespace nodes included.
		while (nodes.getLength() > 0) {
			Node oldKey = nodes.item(nodes.getLength() - 1);
			node.removeChild(oldKey);
		}
	}

	private byte[] copyInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		int count;
		// A short read writes only its count bytes and a full read writes the whole 1024-byte
		// buffer, so the copy matches the stream exactly. Both streams are closed only after a
		// successful read.
		while ((count = in.read(bytes)) != -1) {
			if (count < 1024) {
				out.write(bytes, 0, count);
				continue;
			}
			out.write(bytes);
		}
		byte[] serverBytes = out.toByteArray();
		out.close();
		in.close();
		return serverBytes;
	}

	private void doc2XmlFile(Document document, File file) throws Exception {
		Class<?> providerClass;
		// The JDK's internal XSLTC factory is loaded by name and created reflectively;
		// Class.forName throws ClassNotFoundException on a runtime that lacks it.
		providerClass = Class.forName("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		TransformerFactory tFactory = (TransformerFactory) providerClass.newInstance();
		Transformer transformer = tFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(file);
		transformer.transform(source, result);
	}

	/**
	 * Synchronized on this instance, so writes made through one invoker do not interleave.
	 */
	private synchronized void saveToFile(String fileName, Document document) throws Exception {
		File file = new File(path, fileName);
		doc2XmlFile(document, file);
	}

	public static void main(String[] args) throws Exception {
	}

	private void updateBusinessFilter(CompositeData compositeData) {
		// This is the conf directory, not the log directory held in the field.
		String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "conf" + File.separator;
		File file = new File(path + "bussunessServicesFilter");
		// The filter file is deleted and recreated empty, so an empty service list leaves an empty
		// file instead of the old entries.
		file.delete();
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		StringBuilder builder = new StringBuilder();
		String content = "";
		Array array = compositeData.getArray("bussunessServices");
		if (array.size() != 0) {
			for (int i = 0; i < array.size(); i++) {
				builder.append(array.getField(i).strValue()).append(";");
			}
			// Entries are joined with ";" and the trailing separator is removed: A, B, C gives
			// "A;B;C". getBytes() uses the platform default charset.
			content = builder.deleteCharAt(builder.length() - 1).toString();
			try {
				FileOutputStream outputStream = new FileOutputStream(file);
				outputStream.write(content.getBytes());
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// A ServiceMaintainException from the lookup or the refresh is only logged.
			WriteBussinessLogService logService = (WriteBussinessLogService) ServiceContainer.getInstance().getService("ESB_LOG");
			logService.refreshFilter();
		} catch (ServiceMaintainException e) {
			log.error(e.getMessage(), e);
		}

	}

}
