package com.dc.esb.monitor.impls.metadata.parse;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.model.FixMedataNode;
import com.dc.esb.monitor.impls.metadata.model.MetadataElement;
import com.dc.esb.monitor.impls.metadata.utils.MetadataUtils;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;
import com.dc.esb.monitor.interfaces.metadata.parse.IMetadataParse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 该类为将wsdl 文件转换成IMetadataElement 类型 可以直接将wsdl文件进行元数据解析，也可以将wsdl 文件和与之所关联的xsd
 * 文件一块进行元数据解析
 */

public class WSDLMetadataParse extends Parse implements IMetadataParse {

	/** 产生日志记录类实例 */
	private static MyLog log = MyLogHelper.getFactory().getLog(WSDLMetadataParse.class);

	/**
	 * The import, types and schema elements are matched by their literal prefixed names, so no
	 * imports are found in a document that uses other prefixes.
	 */
	private static final String IMPORT = "xs:import";

	private static final String TYPES = "wsdl:types";

	private static final String SCHEMA = "xs:schema";

	/**
	 * Both suffix constants are compared case-insensitively against the suffix of each renamed
	 * import in parse.
	 */
	private static final String WSDL = "wdsl";

	private static final String XSD = "xsd";

	/**
	 * Holds the renamed import names from the latest setWSDLImportFile call. It is null until the
	 * first call, and every call, including the nested ones reached from parse, replaces it.
	 */
	private List<String> importList = null;

	/**
	 * 该字段用于存贮该WSDL文件本身以及与之关联的xsd文件
	 */
	private RelationFileBean bean;

	/**
	 * Looks up a related file's bytes by name and returns null when the name is not a key.
	 */
	private byte[] getRelataionFile(String fileName, RelationFileBean bean) {

		Map<String, byte[]> files = bean.getRelationFile();

		return files.get(fileName);
	}

	/**
	 * Removes mainFile from the map the current bean returns and hands that same map back, so the
	 * caller gets the remaining related files.
	 */
	private Map<String, byte[]> getRelationXSDFile(String mainFile) {

		Map<String, byte[]> relationFile = bean.getRelationFile();
		relationFile.remove(mainFile);

		return relationFile;
	}

	/**
	 * Returns the text after the last dot, e.g. "PersonService_0.xsd" gives "xsd". A name with no
	 * dot is returned whole, since lastIndexOf gives -1 and the start index becomes 0.
	 */
	private String getFilePostfix(String fileName) {

		return fileName.substring((fileName.lastIndexOf(".") + 1));
	}

	/**
	 * Returns the text before the last dot, e.g. "PersonService.wsdl" gives "PersonService". A
	 * name with no dot makes substring throw StringIndexOutOfBoundsException.
	 */
	private String getFileName(String fileName) {

		return fileName.substring(0, fileName.lastIndexOf("."));
	}

	private void setDataType(List<IMetadataElement> list, String type) {

		for (IMetadataElement ele : list) {

			ele.setDataType(type);
		}
	}

	/**
	 * 该方法为创建一个根结点元数据
	 * 
	 * @param nodeName
	 *            为根结点名称
	 * @return 为根结点元数据
	 */
	public IMetadataNode createRootMetadataNode(String nodeName) {

		IMetadataNode rootNode = new FixMedataNode();
		rootNode.setNodeName(nodeName);

		return rootNode;
	}

	/**
	 * Requires a main-file map with at least one entry; only the first entry its iterator yields
	 * is parsed, and that name must contain a dot. The result lists the main document first, typed
	 * by its suffix and given the bean's operation, then the metadata of each renamed import in
	 * importList order.
	 */
	public List<IMetadataElement> parse(RelationFileBean bean, String elementName) {

		List<IMetadataElement> eleList = new LinkedList<IMetadataElement>();

		// Stored before wsdlParse runs, because setWSDLImportFile reads the relation map through
		// this field.
		this.bean = bean;
		Map<String, byte[]> main = bean.getMainFile();

		String name = main.keySet().iterator().next();

		byte[] data = main.get(name);
		InputStream in = null;
		in = new ByteArrayInputStream(data);

		// This call renames the imports inside the main document and fills importList, which the
		// loop below reads.
		IMetadataElement ele = wsdlParse(in, elementName);
		ele.setDataType(getFilePostfix(name));
		ele.setOperation(bean.getOperation());
		eleList.add(ele);

		if (importList.size() > 0) {

			for (int i = 0; i < importList.size(); i++) {

				String fileName = importList.get(i);

				// Renamed names keep the original suffix. A name ending in the WSDL constant is
				// parsed as another WSDL document, one ending in xsd goes to
				// RelationMeatadataParse, and any other suffix is skipped.
				if (getFilePostfix(fileName).equalsIgnoreCase(WSDL)) {// 如果是wsdl文件

					byte[] impFile = getRelataionFile(fileName, bean);
					// This call may itself call parse with a new bean, which replaces both the
					// bean and importList fields.
					List<IMetadataElement> element = wsdlParse(impFile, fileName);
					setDataType(element, "wdsl");

					eleList.addAll(element);

				} else if (getFilePostfix(fileName).equalsIgnoreCase(XSD)) {// 如果是xsd文件

					byte[] impFile = getRelataionFile(fileName, bean);

					RelationMeatadataParse parse = new RelationMeatadataParse();

					// The schema's related files are the rest of the relation map, after its own
					// entry is removed.
					Map<String, byte[]> file = getRelationXSDFile(fileName);

					RelationFileBean relBean = new RelationFileBean();

					Map<String, byte[]> mainF = new HashMap<String, byte[]>();
					mainF.put(fileName, impFile);
					relBean.setMainFile(mainF);
					relBean.setRelationFile(file);

					List<IMetadataElement> xsdList = parse.parse(relBean, elementName);
					// The first returned element is renamed to the import's new file name, so the
					// returned list must not be empty here.
					xsdList.get(0).setElementName(fileName);
					setDataType(xsdList, XSD);
					eleList.addAll(xsdList);

				}

			}

		}

		return eleList;

	}

	/**
	 * Copies the bytes so that the entry under the new key is its own array.
	 */
	private byte[] cloneByte(byte[] by) {

		byte[] clone = new byte[by.length];

		System.arraycopy(by, 0, clone, 0, by.length);

		return clone;
	}

	/**
	 * Rewrites every non-empty schemaLocation under types/schema/import to mainFile + "_" + count +
	 * "." + suffix and moves the bytes in the relation map to that key, e.g. main "PersonService",
	 * first import "a.xsd" becomes "PersonService_0.xsd".
	 */
	public void setWSDLImportFile(Element root, String mainFile) {

		int count = 0;

		// A fresh list is created on each call, and only names whose bytes were rekeyed are added
		// to it.
		importList = new ArrayList<String>();

		NodeList child = root.getChildNodes();
		for (int i = 0; i < child.getLength(); i++) {

			Node node = child.item(i);

			// Only element children are examined; text, comments and processing instructions are
			// skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE) {

				Element element = (Element) node;
				String nodeName = element.getNodeName();

				if (nodeName.equals(TYPES)) {

					NodeList typeChildren = element.getChildNodes();
					for (int j = 0; j < typeChildren.getLength(); j++) {
						Node typeChild = typeChildren.item(j);
						if (typeChild.getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) typeChild;
							String nodeN = elem.getNodeName();
							if (nodeN.equals(SCHEMA)) {

								Element schemaElement = (Element) typeChild;
								NodeList schemaChildren = schemaElement.getChildNodes();

								for (int n = 0; n < schemaChildren.getLength(); n++) {

									Node schemaChild = schemaChildren.item(n);
									if (schemaChild.getNodeType() == Node.ELEMENT_NODE) {
										Element el = (Element) schemaChild;
										String nodeNa = el.getNodeName();
										if (nodeNa.equals(IMPORT)) {
											String fileName = el.getAttribute("schemaLocation");

											// getAttribute returns an empty string when the
											// attribute is absent, so an import without a location
											// is left unchanged.
											if (fileName != null && !"".equals(fileName)) {

												Map<String, byte[]> map = bean.getRelationFile();
												// The location must be a key of the relation map;
												// otherwise map.get returns null and cloneByte
												// throws NullPointerException.
												byte[] by = cloneByte(map.get(fileName));

												// count runs over all imports of this document, so
												// imports in different schema elements get distinct
												// new names.
												String newFileName = mainFile + "_" + count++ + "."
														+ getFilePostfix(fileName);

												map.remove(fileName);
												map.put(newFileName, by);

												// The DOM itself is rewritten, so the metadata tree
												// built afterwards from this document carries the
												// new name.
												el.setAttribute("schemaLocation", newFileName);

												importList.add(newFileName);
											}

										}

									}
								}

							}
						}
					}

				}
			}
		}

	}

	/**
	 * Builds the metadata for one WSDL stream. elementName serves both as the element's name and,
	 * without its suffix, as the prefix for renamed imports.
	 */
	private IMetadataElement wsdlParse(InputStream in, String elementName) {

		IMetadataElement element = new MetadataElement();
		element.setElementName(elementName);

		Document doc = MetadataUtils.getDocument(in);

		Element root = doc.getDocumentElement();

		// Runs before the tree is built, so the attributes copied into metadata nodes already hold
		// the new import names.
		setWSDLImportFile(root, getFileName(elementName));

		String nodeName = root.getNodeName();
		IMetadataNode rootNode = createRootMetadataNode(nodeName);
		element.setRootMeatadataNode(rootNode);

		if (root.hasAttributes()) {
			setMetadataAttribute(root, rootNode);
		}
		String path = "";
		setMetadataNode(root, rootNode, path);

		return element;
	}

	/**
	 * Parses an imported WSDL given as bytes, renaming its own imports with its name as the
	 * prefix. If it has imports, the file goes through parse as a main file along with the
	 * remaining related files, and those elements come first in the result. One more element,
	 * built from the bytes through the stream overload, comes last.
	 */
	private List<IMetadataElement> wsdlParse(byte[] file, String fileName) {

		List<IMetadataElement> eleList = new LinkedList<IMetadataElement>();

		Document doc = MetadataUtils.getDocument(new ByteArrayInputStream(file));

		Element root = doc.getDocumentElement();

		String mainFileName = getFileName(fileName);

		setWSDLImportFile(root, mainFileName);

		if (importList.size() > 0) {

			RelationFileBean relBean = new RelationFileBean();
			Map<String, byte[]> main = new HashMap<String, byte[]>();
			main.put(fileName, file);
			relBean.setMainFile(main);

			Map<String, byte[]> files = getRelationXSDFile(fileName);
			relBean.setRelationFile(files);

			List<IMetadataElement> list = parse(relBean, fileName);

			eleList.addAll(list);

		}

		// A new DOM is read from the same byte array, so the renaming done above on the first DOM
		// does not carry into this one.
		IMetadataElement element = wsdlParse(new ByteArrayInputStream(file), fileName);
		element.setDataType(getFilePostfix(fileName));
		eleList.add(element);

		return eleList;
	}

	/**
	 * Builds a new DOM whose root takes its namespace from a trimmed xmlns limit when one exists.
	 * It copies the root's limits as attributes, adds the child nodes, and only then attaches the
	 * root to the document and serializes it.
	 */
	public String IMetadataConversion(IMetadataElement element) {

		Document doc = MetadataUtils.createDoucument();

		IMetadataNode rootNode = element.getRootMetadataNode();
		Element ele = null;

		if (rootNode.hasLimits() && rootNode.getLimits().getLimiteValue("xmlns") != null) {
			String xmlns = rootNode.getLimits().getLimiteValue("xmlns").trim();
			ele = doc.createElementNS(xmlns, rootNode.getNodeName());
		} else {
			ele = doc.createElement(rootNode.getNodeName());
		}

		if (rootNode.hasLimits()) {
			setElementAttribute(ele, rootNode);
		}

		setElementNode(doc, ele, rootNode);

		doc.appendChild(ele);

		return MetadataUtils.documentToString(doc);
	}

	/**
	 * 不支持直接从文件流解析wsdl，始终返回null
	 * 
	 * @param in
	 *            文件流
	 * @param elementName
	 *            文件名称
	 * @return null
	 */
	public IMetadataElement parse(InputStream in, String elementName) {

		return null;
	}

	public void setMetadataNode(Element ele, IMetadataNode currNode, String path) {

		if (ele.hasChildNodes()) {

			NodeList elementNodes = ele.getChildNodes();

			// Each sibling's path is built from parentPath, so resetting path after the recursive
			// call does not affect the next sibling.
			String parentPath = path;

			for (int i = 0; i < elementNodes.getLength(); i++) {

				StringBuffer buf = new StringBuffer();

				Node node = elementNodes.item(i);

				if (node.getNodeType() == Node.ELEMENT_NODE) {

					Element element = (Element) node;

					path = parentPath + element.getNodeName();

					if (element.hasAttribute("name")) {
						buf.append("[");
						buf.append("name=");
						buf.append(element.getAttribute("name"));
						buf.append("]");
					}

					path = path + buf + "/";

					IMetadataNode childNode = new FixMedataNode();
					childNode.setNodeName(element.getNodeName());

					if (element.hasAttributes()) {

						setMetadataAttribute(element, childNode);
					}
					currNode.addMetadataNode(childNode);
					childNode.setParentNode(currNode);

					setMetadataNode(element, childNode, path);

					path = "";
				}

			}

		} else {

			// Only an element with no child nodes at all reaches this branch; an element holding
			// just text has child nodes and leaves the loop with no element children.
			if (ele.hasAttributes()) {
				setMetadataAttribute(ele, currNode);
			}
		}
	}

	/**
	 * 该方法为使用得方法将IMetadataElement元数据实例转化为相应的类型的文件数据
	 * 
	 * @param element
	 *            为运行实例的元数据实例
	 * @return
	 */
	public Object conversion(IMetadataElement element) {

		return IMetadataConversion(element);
	}

	/**
	 * Sizes the buffer from available() and reads once. On IOException it logs and returns null,
	 * and any opened stream is closed in the finally block.
	 */
	private static byte[] getFileByte(File file) {

		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int length = in.available();
			byte[] byt = new byte[length];

			in.read(byt);

			return byt;

		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} finally {

			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Wires one main WSDL and three schema files into a bean, then prints the name, data type and
	 * type of each returned element.
	 */
	public static void main(String[] args) {

		RelationFileBean bean = new RelationFileBean();

		Map<String, byte[]> main = new HashMap<String, byte[]>();
		String fileName = "PersonService.wsdl";
		main.put(fileName, getFileByte(new File("E:/metadataTest/New_WSDL_PersonService/PersonService.wsdl")));

		bean.setMainFile(main);

		Map<String, byte[]> imp = new HashMap<String, byte[]>();
		imp.put("headerOfResponse.xsd", getFileByte(new File("E:/metadataTest/New_WSDL_PersonService/headerOfResponse.xsd")));
		imp.put("headerOfRequest.xsd", getFileByte(new File("E:/metadataTest/New_WSDL_PersonService/headerOfRequest.xsd")));
		imp.put("PersonService.xsd", getFileByte(new File("E:/metadataTest/New_WSDL_PersonService/PersonService.xsd")));

		bean.setRelationFile(imp);

		WSDLMetadataParse parse = new WSDLMetadataParse();
		List<IMetadataElement> element = parse.parse(bean, fileName);

		for (int i = 0; i < element.size(); i++) {

			System.out.println(element.get(i).getElementName());
			System.out.println(" data type =" + element.get(i).getDataType());
			System.out.println(" type =" + element.get(i).getType());

			System.out.println("###########################################");

		}

	}
}
