/*
 * Applies admin requests that change metadata and definition files under the install root,
 * choosing the file from the MXSD_TARGET, MXSD_PROJECT, MXSD_OPERATION and MXSD_DEFINITION_ENAME
 * headers. A non-blank project name selects projects/<project>/metadata, which is created when
 * absent; otherwise the shared metadata directory is used. checkedPath rejects any resolved path
 * that leaves its base directory. METADATA requests merge into, reset or prune metadata.xml and
 * then reload the metadata manager, while INTERFACE and DEFINITION requests write the body to the
 * named file or delete it.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.file.FilesUtils;
import com.dc.esb.container.util.file.XMLMergeUtil;
import com.dc.governance.metadata.impls.parser.MetaDataManagerImpl;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceDefinitionInvoker implements ICompInvoker {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			ServiceDefinitionInvoker.class);
	private String filetPath = ESBConfig.getConfig().getInstallRoot()
			+ File.separatorChar + "metadata";
	/**
	 * The @@ marker is replaced by the project name in invoke.
	 */
	private String metaDataFilePath = ESBConfig.getConfig().getInstallRoot()
			+ File.separatorChar + "projects" + File.separatorChar + "@@" + File.separatorChar + "metadata";
	private String projectsPath = ESBConfig.getConfig().getInstallRoot()
			+ File.separatorChar + "projects";

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		String projectName = headers.getProperty("MXSD_PROJECT");
		String operate = headers.getProperty("MXSD_OPERATION");
		String targe = headers.getProperty("MXSD_TARGET");
		// A target or operation that matches no branch changes no file and still returns SUCCESS.
		if (targe.equalsIgnoreCase("METADATA")) {
			String file=null;
			if(isProject(projectName)){
				// quoteReplacement keeps a '$' or '\' in the project name literal, where
				// replaceFirst would otherwise read '$1' as a group reference. A name such as ../x
				// resolves outside projects and makes checkedPath throw.
				file = checkedPath(projectsPath, metaDataFilePath.replaceFirst("@@",Matcher.quoteReplacement(projectName)));
				File projectFile = new File(file);
				if(!projectFile.exists())
				    projectFile.mkdirs();
				file +=  File.separatorChar + "metadata.xml";
			}else{
				file = filetPath + File.separatorChar + "metadata.xml";
			}
			if (operate.equals("append")) {
				append(file, new ByteArrayInputStream(body));
			} else if (operate.equals("clear")) {
				clearFile(file);
			} else if (operate.equals("delete")) {
				deleteFileByIndex(file, new ByteArrayInputStream(body));
			}
			// The reload runs after every METADATA operation and its failure is only printed;
			// append and delete failures are thrown before this point.
			try {
				MetaDataManagerImpl.getInstance().loadMetaData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (targe.equalsIgnoreCase("INTERFACE")) {
			String fileName = headers.getProperty("MXSD_DEFINITION_ENAME");
			String file=null;
			if(isProject(projectName)){
				file = checkedPath(projectsPath, metaDataFilePath.replaceFirst("@@",Matcher.quoteReplacement(projectName)));
				File projectFile = new File(file);
				if(!projectFile.exists())
				    projectFile.mkdirs();
				// The file name is checked against the project directory itself, so a name whose
				// .. segments climb out of it is rejected.
				file = checkedPath(projectFile.getPath(), file + File.separatorChar + fileName);
			}else{
				file = checkedPath(filetPath, filetPath + File.separatorChar + fileName);
			}			
			if (operate.equals("add")) {
				FilesUtils.CreateFiles(file, body);
			} else if (operate.equals("delete")) {
				FilesUtils.DeleteFile(file);
			}
		} else if (targe.equalsIgnoreCase("DEFINITION")) {
			String fileName = headers.getProperty("MXSD_DEFINITION_ENAME");
			String file=null;
			if(isProject(projectName)){
				file = checkedPath(projectsPath, metaDataFilePath.replaceFirst("@@",Matcher.quoteReplacement(projectName)));
				File projectFile = new File(file);
				if(!projectFile.exists())
				    projectFile.mkdirs();
				file = checkedPath(projectFile.getPath(), file + File.separatorChar + fileName);
			}else{
				file = checkedPath(filetPath, filetPath + File.separatorChar + fileName);
			}
			if (operate.equals("add")) {
				FilesUtils.CreateFiles(file, body);
			} else if (operate.equals("delete")) {
				FilesUtils.DeleteFile(file);
			}
		}
		return SUCCESS;
	}

	/**
	 * A metadata root with no children, written by clearFile.
	 */
	static byte[] EMPTY_METADATA = "<?xml version=\"1.0\" encoding=\"utf-8\"?><metadata></metadata>"
			.getBytes();

	/**
	 * Deleting and then recreating leaves the file in place even when it did not exist before.
	 */
	void clearFile(String fileName) {
		FilesUtils.DeleteFile(fileName);
		FilesUtils.CreateFiles(fileName, EMPTY_METADATA);
	}

	void append(String fileName, InputStream input) {
		try {
			XMLMergeUtil.isMerging(new File(fileName), input);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("failed to merge into " + fileName, e);
		}
	}

	/**
	 * Removes from the stored document's root each child whose node name matches, by ==, the name
	 * of some child of the request document's root, then rewrites the file through a temporary
	 * copy.
	 */
	void deleteFileByIndex(String file, InputStream in) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		Document doc_main = null;
		Document doc_vice = null;
		try {
			// no external entities or DTDs from the request body
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			doc_main = db.parse(file);
			doc_vice = db.parse(in);
		} catch (Exception e) {
			e.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("文件打开失败");
			}
			throw new IllegalStateException("failed to parse " + file, e);
		}
		// Both documents were parsed above; a parse failure has already been thrown.
		Element root_main = doc_main.getDocumentElement();
		Element root_vice = doc_vice.getDocumentElement();
		NodeList list_main = root_main.getChildNodes();
		NodeList list_vice = root_vice.getChildNodes();
		int len_main = list_main.getLength();
		int len_vice = list_vice.getLength();
		// Removing a child shifts the next one into index j, hence j-- before continuing the outer
		// loop; len_main is fixed from before any removal.
		main: for (int j = 0; j < len_main; j++) {
			// 此处一定要单独设节点 否则因为root_main是 一直在变的 所以根本删除不干净
			Node e = list_main.item(j);
			// the list shrinks as nodes are removed
			if (e == null) {
				break;
			}
			for (int i = 0; i < len_vice; i++) {
				Node node = list_vice.item(i);
				if (node.getNodeName() == e.getNodeName()) {
					root_main.removeChild(e);
					log.info(e.getNodeName() + "在文件" + file + "中被刪除");
					j--;
					continue main;
				}
			}
		}
		Document doc = root_main.getOwnerDocument();
		// The transform writes into a separate file, which then replaces the original.
		File target = new File(file);
		File tmp = new File(file + ".tmp");
		boolean written;
		try {
			written = writeTo(doc, tmp);
		} catch (Exception e) {
			e.printStackTrace();
			written = false;
		}
		if (!written) {
			tmp.delete();
			throw new IllegalStateException("failed to write " + file);
		}
		// Either failure throws; when the delete fails, the original is unchanged and the .tmp
		// file remains.
		if (!target.delete() || !tmp.renameTo(target)) {
			throw new IllegalStateException("could not replace " + file + " with " + tmp.getPath());
		}
	}

	/**
	 * Returns false after printing the trace when the transformer cannot be created or the
	 * transform fails; output is encoded as UTF-8.
	 */
	private static boolean writeTo(Document doc, File out) throws Exception {
		boolean isOver = false;
		// 创建XML的DOM模型源
		DOMSource doms = new DOMSource(doc);
		// 创建数据的结果对象,并关联新文件
		StreamResult sr = new StreamResult(out);
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			//设置输出为UTF-8格式
			Properties properties = t.getOutputProperties();
			properties.setProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperties(properties);
			t.transform(doms, sr);
			isOver = true;
		} catch (TransformerConfigurationException tce) {
			tce.printStackTrace();
		} catch (TransformerException te) {
			te.printStackTrace();
		}
		return isOver;
	}
	/**
	 * Null, empty and whitespace-only names all mean no project.
	 */
	private boolean isProject(String project){
		return project!=null && project.trim().length()>0;
	}

	/**
	 * Returns path unchanged when its canonical form lies strictly under base's canonical
	 * directory. The trailing separator stops /r/metadata2/a from passing for base /r/metadata,
	 * and base itself fails. I/O errors during canonicalisation also become
	 * IllegalArgumentException.
	 */
	private static String checkedPath(String base, String path) {
		try {
			String baseDir = new File(base).getCanonicalPath();
			String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
			if (!new File(path).getCanonicalPath().startsWith(prefix)) {
				throw new IllegalArgumentException("path is outside " + base + ": " + path);
			}
			return path;
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid path: " + path, e);
		}
	}
}
