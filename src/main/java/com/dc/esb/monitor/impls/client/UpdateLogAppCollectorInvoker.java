/*
 * Rewrites the directory lists in conf/collectors.xml from a packed request, then reloads the log
 * backup preloader. invoke parses the file into the shared document field through loadConfig and
 * unpacks the body into its "business" and "platform" arrays. For each root-level collector
 * element whose name attribute matches one of those words, it clears the element's children and
 * appends one dirPath element per non-empty entry. saveToFile then writes that same document field
 * back to the file, so loadConfig must run before addNewNode and saveToFile.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.launcher.preload.IPreLoader;
import com.dc.esb.container.launcher.preload.PreLoaderManager;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.LogAutoBackPreLoader;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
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

public class UpdateLogAppCollectorInvoker implements ICompInvoker {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			UpdateLogAppCollectorInvoker.class);
	
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		
		try {
			// The document field is replaced on every call and later read by addNewNode and
			// saveToFile; if loading fails, FAILED is returned before anything is changed.
			document = loadConfig();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return ICompInvoker.FAILED;
		}
		
		NewConvertUtil convertUtil = new NewConvertUtil();
		CompositeData cd = convertUtil.unpack(body);
		Array busi = cd.getArray("business");
		Array plat = cd.getArray("platform");
		Element root = document.getDocumentElement();
		NodeList list = root.getChildNodes();
		
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			// Type 1 is the DOM element node type, so text and comment nodes between collectors
			// are skipped.
			if (node.getNodeType() != 1) {
				continue;
			}
			if (!node.getNodeName().equalsIgnoreCase("collector")) {
				continue;
			}
			String type = node.getAttributes().getNamedItem("name").getNodeValue();
			
			// Both the element name and the name attribute are matched without regard to case, so
			// a collector named "Business" also receives the business array.
			if ("business".equalsIgnoreCase(type)) {
				// Old children are removed first, so the request replaces the list rather than
				// adding to it; a collector whose name matches neither word keeps its children.
				deleteAllOldNode(node);
				addNewNode(busi, node);
			}
			if ("platform".equalsIgnoreCase(type)) {
				deleteAllOldNode(node);
				addNewNode(plat, node);
			}
		}
		
		try {
			// The preloader is reloaded only after the file has been written; an exception from
			// either step returns FAILED.
			saveToFile();
			List<IPreLoader> lpreloader = PreLoaderManager.getInstance().getPreLoaders();
			// only the first log backup preloader is reloaded
			for(IPreLoader preloader:lpreloader){
				if(preloader instanceof LogAutoBackPreLoader){
					LogAutoBackPreLoader load=(LogAutoBackPreLoader)preloader;
					load.reLoad();
					break;
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return ICompInvoker.FAILED;
		}
		
		return ICompInvoker.SUCCESS;
	}
	
	private void addNewNode(Array keys, Node parent) {
		
		for (int i = 0; i < keys.size(); i++) {
			Field row = keys.getField(i);
			String content = row.strValue();
			if (StringUtils.isNotEmpty(content)) {
				Element keyNode = document.createElement("dirPath");
				keyNode.setTextContent(content);
				parent.appendChild(keyNode);
			}
		}
	}
	
	/**
	 * getChildNodes returns a live list whose length shrinks after each removal, so removing the
	 * last item until the length is zero empties the node, whitespace text nodes included.
	 */
	private void deleteAllOldNode(Node node) {
		
		NodeList nodes = node.getChildNodes();

		while (nodes.getLength() > 0) {
			Node oldKey = nodes.item(nodes.getLength() - 1);
			node.removeChild(oldKey);
		}
	}
	
	/**
	 * Reads the whole file into memory and closes it before parsing, from the same install-root
	 * conf path that saveToFile writes to.
	 */
	private Document loadConfig() throws Exception {

		String path = ESBConfig.getConfig().getInstallRoot() + File.separator
				+ "conf";
		InputStream in = new FileInputStream(new File(path, "collectors.xml"));
		BufferedInputStream bufferedIn = new BufferedInputStream(
				new ByteArrayInputStream(copyInputStream(in)));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				bufferedIn);
	}
	
	/**
	 * Copies the stream in 1024-byte reads, writing only count bytes for a short read; a 2500-byte
	 * file is written as 1024, 1024 and 452 bytes. Both streams are closed only when the copy
	 * completes.
	 */
	private byte[] copyInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		int count;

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
		// The JDK-internal XSLTC factory is loaded by class name instead of through
		// TransformerFactory.newInstance(), so a runtime without that class throws here.
		Class providerClass = Class.forName("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		TransformerFactory tFactory = (TransformerFactory)providerClass.newInstance();
		Transformer transformer = tFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(file);
		// The identity transform writes the whole DOM as UTF-8, replacing the file's previous
		// contents.
		transformer.transform(source, result);
	}
	
	/**
	 * The lock is on this instance, so it orders saves made through the same invoker object only.
	 */
	private synchronized void saveToFile() throws Exception {

		String path = ESBConfig.getConfig().getInstallRoot() + File.separator
				+ "conf";
		File file = new File(path, "collectors.xml");
		doc2XmlFile(document, file);
	}
	
	private Document document;
	
	/**
	 * Builds a request with one business path and two platform paths, packs it, and runs it
	 * through invoke against the configured install root.
	 */
	public static void main(String[] args) throws Exception {
		NewConvertUtil convertUtil = new NewConvertUtil();
		CompositeData cd=new CompositeData();
		Array bussinessArray=new Array();
		Field buss = new Field(new FieldAttr(FieldType.FIELD_STRING,50));
		buss.setValue("E://logs//");
		bussinessArray.addField(buss);
		Array platformArray=new Array();
		Field plat1 = new Field(new FieldAttr(FieldType.FIELD_STRING,50));
		plat1.setValue("D://1030//SmartESB//bin//log//in");
		Field plat2 = new Field(new FieldAttr(FieldType.FIELD_STRING,50));
		plat2.setValue("D://1030//SmartESB//bin//log//out");
		platformArray.addField(plat1);
		platformArray.addField(plat2);
		cd.addArray("business", bussinessArray);
		cd.addArray("platform", platformArray);
		UpdateLogAppCollectorInvoker appCollectorInvoker=new UpdateLogAppCollectorInvoker();
		appCollectorInvoker.invoke(convertUtil.pack(cd), null);
	}
}
