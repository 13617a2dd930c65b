/*
 * Finds WSDL operations' request or response elements and the XML Schema declarations behind them,
 * reading WSDL and XSD documents from local files or over HTTP GET. A WSDL is loaded, split into
 * the documents its wsdl:import entries name, and then queried by XPath. The path runs portType
 * operation to message part to element, and from there into the schemas under wsdl:types and the
 * include and import documents they reference. Every parse goes through makeDocument, which binds
 * the wsdl XPath prefix through NAMESPACE_MAP and turns off external entity and DTD loading. The
 * class also posts SOAP envelopes over HTTP and works out which complex types and elements of a
 * schema set are never referenced from a sequence.
 */
package com.dc.esb.container.protocol.ws.server.soapprocess.sdo;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ws.server.utils.BuilderUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Most methods are static, but the parameter-element lookups and their helpers are instance
 * methods, so a caller needs an instance. The inner classes are non-static, so creating one also
 * needs an enclosing instance.
 */
public class ConvertUtils {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			ConvertUtils.class);
	public static final String targetNamespace = "targetNamespace";
	public static final String schemaLocation = "schemaLocation";
	public static final String xsd = "xsd";
	public static final String include = "include";
	public static final String IMPORT = "import";
	public static final String ref = "ref";
	public static final String spl = ":";
	public static final String elementName_l = "element[@name='";
	public static final String right = "']";

	public static final String portType = "portType";
	public static final String portType_ = "portType/";
	public static final String name = "name";
	public static final String input = "input";
	public static final String output = "output";
	public static final String operationName_l = "operation[@name='";
	public static final String er = "']/";

	public static final String message = "message";
	public static final String element = "element";
	public static final String element__ = "element";
	public static final String part = "part";
	public static final String messageName_l = "message[@name='";

	public static final String schema = "schema";
	public static final String GBK = "GBK";
	public static final String type = "type";
	public static final String types = "types";
	public static final String complexType_ = "complexType/";
	public static final String _complexType = "complexType";
	public static final String sequence_ = "sequence/";
	public static final String complexType_l = "complexType[@name='";

	public static final String _wsdl = ".wsdl";

	public static final String wsdl_ = "wsdl";
	public static final String location_ = "location";
	public static final String namespace = "namespace";
	public static final String http_str = "http";
	public static final String file_str = "file";

	public static final String WH_str = "?";
	public static final String DH_str = "=";
	public static final String out = "out";
	/**
	 * These are relative directory paths built with the platform separator, giving /meta/instance/
	 * and /meta/metadata/ on Unix.
	 */
	public static final String instancePath = File.separator + "meta"
			+ File.separator + "instance" + File.separator;
	public static final String metadataPath = File.separator + "meta"
			+ File.separator + "metadata" + File.separator;
	
	public static final String metadataPath_withoutf = File.separator + "meta"
	+ File.separator + "metadata";
	
	

	/**
	 * This is an XML declaration line, ending in a newline, to put ahead of generated XML text.
	 */
	public static final String xmltop = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	/**
	 * This is a holder pairing a local name with an Axiom namespace; it does no work of its own.
	 */
	public class CatchedData {
		private String localName;
		private org.apache.axiom.om.OMNamespace namespage;

		public String getLocalName() {
			return localName;
		}

		public void setLocalName(String localName) {
			this.localName = localName;
		}

		public OMNamespace getNamespage() {
			return namespage;
		}

		public void setNamespage(OMNamespace namespage) {
			this.namespage = namespage;
		}

	}

	/**
	 * Posts the envelope's text as a SOAP 1.2 body and parses the reply as GBK into a new
	 * envelope, which it prints and returns. No status check is made before parsing.
	 */
	public static SOAPEnvelope httpSend(SOAPEnvelope enve, String url)
			throws Exception {
		HttpClient httpClient = new HttpClient();
		PostMethod postMethod = new PostMethod(url);
		postMethod.setRequestBody(enve.toString());
		postMethod.addRequestHeader("Content-Type",
				"application/soap+xml; charset=UTF-8; ");
		postMethod.addRequestHeader("User-Agent", "Axis2");
		httpClient.executeMethod(postMethod);
		// Whatever charset the response declares, the body is decoded as GBK.
		SOAPEnvelope e = (SOAPEnvelope) BuilderUtil.getSOAPBuilder(
				postMethod.getResponseBodyAsStream(), GBK)
				.getDocumentElement();
		System.out.println(e.toString());
		return e;
	}

	/**
	 * Same as the envelope overload, except that the request body is already text.
	 */
	public static SOAPEnvelope httpSend(String enve, String url)
			throws Exception {
		HttpClient httpClient = new HttpClient();
		PostMethod postMethod = new PostMethod(url);
		postMethod.setRequestBody(enve);
		postMethod.addRequestHeader("Content-Type",
				"application/soap+xml; charset=UTF-8; ");
		postMethod.addRequestHeader("User-Agent", "Axis2");
		httpClient.executeMethod(postMethod);
		SOAPEnvelope e = (SOAPEnvelope) BuilderUtil.getSOAPBuilder(
				postMethod.getResponseBodyAsStream(), GBK)
				.getDocumentElement();
		System.out.println(e.toString());
		return e;
	}

	/**
	 * Only the exact lowercase scheme "http" means a remote WSDL. Any other scheme, such as https
	 * or file, and a plain path with no scheme, are treated as local files.
	 */
	public List<Element> getMethodParameterElements_(String location,
			String methodName, boolean isParameter) throws Exception {
		URI uri = new URI(location);
		if (http_str.equals(uri.getScheme())) {
			return getMethodParameterElements_(location, methodName,
					isParameter, false);
		} else {
			return getMethodParameterElements_(location, methodName,
					isParameter, true);
		}
	}

	/**
	 * Picks file or HTTP loading in the same way as getMethodParameterElements_, then returns the
	 * unprefixed element name of the operation's input or output part.
	 */
	public static String getMethodParameterElementName(String location,
			String methodName, boolean isParameter) throws Exception {
		URI uri = new URI(location);
		if (http_str.equals(uri.getScheme())) {
			return getMethodParameterElementName(location, methodName,
					isParameter, false);
		} else {
			return getMethodParameterElementName(location, methodName,
					isParameter, true);
		}
	}

	/**
	 * A remote WSDL is fetched with the single query parameter wsdl and an empty value. A local
	 * one is a .wsdl file, or a directory holding exactly one.
	 */
	public static String getMethodParameterElementName(String location,
			String methodName, boolean isParameter, boolean isfile)
			throws Exception {
		Element wsdl = isfile ? getSchemaFromURL(location, true, null)
				: getSchemaFromURL(location, wsdl_, "");

		// If the WSDL has wsdl:import entries, only the imported documents are searched. The first
		// document that yields a name wins.
		List<Element> wsdls = getWsdls(location, wsdl);
		for (int i = 0; i < wsdls.size(); i++) {
			String elementName = getMethodParameterElementName_(location,
					wsdls.get(i), methodName, isParameter, isfile);
			if (elementName != null)
				return elementName;
		}

		return null;
	}

	/**
	 * Returns null rather than throwing when the operation, its message or its part is missing, or
	 * when the part has no element attribute.
	 */
	private static String getMethodParameterElementName_(String location,
			Element wsdl, String methodName, boolean isParameter, boolean isfile)
			throws Exception {

		if (wsdl == null)
			return null;
		String wsdlprefix = assemblePrefix(wsdl);

		StringBuffer messageTag = new StringBuffer();

		// With prefix "wsdl:", method "query" and isParameter true, this gives
		// wsdl:portType/wsdl:operation[@name='query']/wsdl:input. That matches the first such
		// operation in any portType.
		messageTag.append(wsdlprefix).append(portType_).append(wsdlprefix)
				.append(operationName_l).append(methodName).append(er)
				.append(wsdlprefix)
				.append(isParameter ? input : output);
		Element message = (Element) wsdl.selectSingleNode(messageTag
				.toString());

		if (message == null) {
			log.info("The element [" + messageTag.toString() + "] is null.");
			return null;
		}
		String messageName = message.attributeValue(ConvertUtils.message);

		StringBuffer partTag = new StringBuffer();

		// The message attribute holds a QName such as tns:queryRequest. The text after the first
		// colon, queryRequest, selects wsdl:message[@name='queryRequest']/wsdl:part. indexOf
		// returning -1 leaves an unprefixed name whole.
		partTag.append(wsdlprefix)
				.append(messageName_l)
				.append(messageName.substring(messageName.indexOf(":") + 1))
				.append(er).append(wsdlprefix + part);
		Element part = (Element) wsdl.selectSingleNode(partTag.toString());
		if (part == null) {
			log.info("The element [" + partTag.toString() + "] is null.");
			return null;
		}
		String elementName = part.attributeValue(element);

		if (elementName == null) {
			return null;

		} else {
			// "tns:QueryReq" becomes "QueryReq". A name without a colon is returned unchanged.
			elementName = elementName.indexOf(":") > -1 ? elementName
					.substring(elementName.indexOf(":") + 1) : elementName;
		}
		return elementName;
	}

	/**
	 * This is the element-list counterpart of getMethodParameterElementName. An empty list from
	 * one document is treated like null, so the search moves on to the next imported WSDL. It
	 * returns null when none yields elements.
	 */
	public List<Element> getMethodParameterElements_(String location,
			String methodName, boolean isParameter, boolean isfile)
			throws Exception {

		Element wsdl = isfile ? getSchemaFromURL(location, true, null)
				: getSchemaFromURL(location, wsdl_, "");
		List<Element> wsdls = getWsdls(location, wsdl);

		for (int i = 0; i < wsdls.size(); i++) {
			List<Element> els = getMethodParameterElements(location,
					wsdls.get(i), methodName, isParameter, isfile);
			if (els != null && els.size() > 0)
				return els;
		}

		return null;
	}

	/**
	 * This is a holder for values gathered while walking a WSDL. The two lists start empty and are
	 * never replaced.
	 */
	public class WSDLCatch {
		private String wsdlprefix;
		private String portTypeName;
		private String messageName;
		private String elementName;
		private String prefix;
		private String wsdlNameSpaceURL;

		private List<Element> els = new ArrayList<Element>();
		private List<Element> outs = new ArrayList<Element>();

		public String getWsdlprefix() {
			return wsdlprefix;
		}

		public void setWsdlprefix(String wsdlprefix) {
			this.wsdlprefix = wsdlprefix;
		}

		public String getPortTypeName() {
			return portTypeName;
		}

		public void setPortTypeName(String portTypeName) {
			this.portTypeName = portTypeName;
		}

		public String getMessageName() {
			return messageName;
		}

		public void setMessageName(String messageName) {
			this.messageName = messageName;
		}

		public String getElementName() {
			return elementName;
		}

		public void setElementName(String elementName) {
			this.elementName = elementName;
		}

		public String getPrefix() {
			return prefix;
		}

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getWsdlNameSpaceURL() {
			return wsdlNameSpaceURL;
		}

		public void setWsdlNameSpaceURL(String wsdlNameSpaceURL) {
			this.wsdlNameSpaceURL = wsdlNameSpaceURL;
		}

		public List<Element> getEls() {
			return els;
		}

		/**
		 * Appends to the existing list instead of replacing it, so repeated calls accumulate
		 * elements. A null argument is ignored.
		 */
		public void setEls(List<Element> els) {
			if (els != null)
				this.els.addAll(els);
		}

		public List<Element> getOuts() {
			return outs;
		}

		public void setOuts(List<Element> outs) {
			if (outs != null)
				this.outs.addAll(outs);
		}

	}

	/**
	 * Walks the same portType, message and part chain as getMethodParameterElementName_, but with
	 * no null checks. A missing operation or message makes attributeValue throw a
	 * NullPointerException. The element name keeps its prefix, which getElementFromSchemas uses to
	 * choose a schema.
	 */
	public List<Element> getMethodParameterElements(String location,
			Element wsdl, String methodName, boolean isParameter, boolean isfile)
			throws Exception {

		if (wsdl == null)
			return null;
		String wsdlprefix = assemblePrefix(wsdl);

		Element messageE = (Element) wsdl.selectSingleNode(wsdlprefix
				+ portType_ + wsdlprefix + operationName_l + methodName + er
				+ wsdlprefix + (isParameter ? input : output));
		String messageName = messageE.attributeValue(message);

		Element elementE = (Element) wsdl.selectSingleNode(wsdlprefix
				+ messageName_l
				+ messageName.substring(messageName.indexOf(":") + 1) + er
				+ wsdlprefix + "part");
		String elementName = elementE.attributeValue(element);
		List<Element> params = getElementTypeChildrenElements(location, wsdl,
				elementName, isfile);
		return params;
	}

	/**
	 * Loads the WSDL itself and searches only that document, without following wsdl:import.
	 */
	public List<Element> getMethodParameterElements(String location,
			String methodName, boolean isParameter, boolean isfile)
			throws Exception {

		Element wsdl = isfile ? getSchemaFromURL(location, true, null)
				: getSchemaFromURL(location, wsdl_, "");
		return getMethodParameterElements(location, wsdl, methodName,
				isParameter, isfile);
	}

	/**
	 * Sends one query parameter, key=val, unless key is null, and parses the reply as GBK
	 * regardless of the charset it declares.
	 */
	private static Element getSchemaFromURL(String url, String key, String val)
			throws Exception {
		HttpClient httpClient = new HttpClient();
		GetMethod getMethod = new GetMethod(url);
		NameValuePair nvp = new NameValuePair();
		nvp.setName(key);
		nvp.setValue(val);
		// The pair is built in every case but only attached when a key is given. A null key sends
		// the URL as it stands.
		if (key != null)
			getMethod.setQueryString(new NameValuePair[] { nvp });
		  
		httpClient.executeMethod(getMethod);
		// This applies the shared parser setup, so XPath on the result can use the wsdl prefix.
		SAXReader reader = makeDocument(new SAXReader());
		Reader r = new InputStreamReader(getMethod.getResponseBodyAsStream(),
				GBK);
		Document doc = reader.read(r);
		return doc.getRootElement();
	}

	/**
	 * Prepares a reader for every parse in this class. It binds the wsdl prefix for XPath, turns
	 * off external general and parameter entities and external DTD loading, and resolves any
	 * remaining entity to empty text. A parser that rejects a feature is only logged, and the
	 * other settings still apply.
	 */
	private static SAXReader makeDocument(SAXReader reader) {
		reader.getDocumentFactory().setXPathNamespaceURIs(NAMESPACE_MAP);
		try {
			reader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			reader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			reader.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
		} catch (SAXException e) {
			log.info("XML parser feature not supported: " + e.getMessage());
		}
		// Each entity the parser still asks for is replaced by an empty document, so no external
		// system identifier is read.
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}

	// Reads a .wsdl file, the single .wsdl file of a directory, or the named xsd inside a directory.
	private static Element getSchemaFromURL(String filepath, boolean iswsdl,
			final String xsdName) throws Exception {
		// A missing path, a directory with zero or several .wsdl files, or a missing named file
		// all leave r null, and the method returns null.
		File f = new File(filepath);
		Reader r = null;

		if (f.exists()) {
			// Any existing path ending in .wsdl is read directly, whatever the other arguments.
			if (f.getAbsolutePath().endsWith(_wsdl)) {
				r = new InputStreamReader(new FileInputStream(f), GBK);
			} else {
				if (iswsdl) {
					File[] wsdlf = f.listFiles(new FileFilter() {

						public boolean accept(File pathname) {
							return pathname.getAbsolutePath().endsWith(_wsdl);
						}

					});
					// A directory is accepted only when exactly one .wsdl file is found, so the
					// choice is never ambiguous.
					if (wsdlf != null && wsdlf.length == 1) {
						r = new InputStreamReader(new FileInputStream(wsdlf[0]),
								GBK);
					}
				} else {
					// xsdName is resolved relative to the directory. For example,
					// "common/types.xsd" under /svc gives /svc/common/types.xsd.
					if (xsdName != null) {
						File xsdf = new File(f, (xsdName));
						if (xsdf.exists()) {
							r = new InputStreamReader(
									new FileInputStream(xsdf), GBK);
						}
					}
				}
			}
		}

		// The file is decoded as GBK whatever its XML declaration says, and the reader is closed
		// after a successful parse.
		if (r != null) {
			SAXReader reader = makeDocument(new SAXReader());
			Document doc = reader.read(r);
			Element schema = doc.getRootElement();
			r.close();
			return schema;
		} else
			return null;
	}

	/**
	 * Parses a stream with the shared reader setup and closes the stream on success. A null stream
	 * or a parse failure returns null, and a failure also prints the stack trace.
	 */
	public static org.dom4j.Element getSchema(InputStream is) {
		if (is != null) {
			try {
				SAXReader reader = makeDocument(new SAXReader());
				Document doc = reader.read(is);
				Element schema = doc.getRootElement();
				is.close();
				return schema;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else
			return null;
	}

	/**
	 * Parses XML held in a string. A null string, or text that does not parse, gives null.
	 */
	public static org.dom4j.Element getSchema(String xsd) {
		if (xsd != null) {
			try {
				SAXReader reader = makeDocument(new SAXReader());
				StringReader sr = new StringReader(xsd);
				Document doc = reader.read(sr);
				Element schema = doc.getRootElement();
				sr.close();
				return schema;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else
			return null;
	}

	/**
	 * Resolves a part's element name to the child elements of its content model. Each child schema
	 * under wsdl:types is a candidate. Any exception, including one from a WSDL with no types
	 * section, is printed and turned into null.
	 */
	private List<Element> getElementTypeChildrenElements(String location,
			Element wsdlDefinitions, String elementName, boolean isfile) {
		String wsdlprefix = assemblePrefix(wsdlDefinitions);
		String typesElementPath = wsdlprefix + types;
		Element typesElement = (Element) wsdlDefinitions
				.selectSingleNode(typesElementPath);
		try {
			List<Element> schemas = typesElement.elements();

			Element element = getElementFromSchemas(location, schemas,
					elementName, isfile);
			if (element == null)
				return null;

			String elementType = element.attributeValue(type);
			List<Element> elements = null;

			// With no type attribute, the element is taken to define its type inline. Otherwise
			// the named complex type is looked up across the schemas and their includes and
			// imports.
			if (elementType == null) {
				elements = getSubElement(location, schemas, element, isfile);
			} else {
				Element complexType = getComplexType(location, schemas,
						elementType, isfile);
				elements = getSubElementByType(location, schemas, complexType,
						isfile);
			}

			if (elements == null)
				return null;

			return elements;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Selects the element children of the inline complexType/sequence. For example, with prefix
	 * "xs:" the XPath is xs:complexType/xs:sequence/xs:element, and choice or all groups are not
	 * matched.
	 */
	private List<Element> getSubElement(String location, List<Element> schemas,
			Element element, boolean isfile) throws Exception {
		String prefix = assemblePrefix(element);
		List<Element> elements = element.selectNodes(prefix + complexType_
				+ prefix + sequence_ + prefix + "element");
		return setRefElements(location, elements, schemas, isfile);
	}

	/**
	 * Selects the element children of a named type's sequence, using the type element's own
	 * prefix.
	 */
	private List<Element> getSubElementByType(String location,
			List<Element> schemas, Element complexType, boolean isfile)
			throws Exception {
		String prefix = assemblePrefix(complexType);
		List<Element> elements = complexType.selectNodes(prefix + sequence_
				+ prefix + "element");
		return setRefElements(location, elements, schemas, isfile);
	}

	/**
	 * Replaces, in place, each child that only carries ref with the declaration it points to. The
	 * same list object is returned, and an unresolved ref leaves null in its slot.
	 */
	private List<Element> setRefElements(String location,
			List<Element> elements, List<Element> schemas, boolean isfile)
			throws Exception {
		for (int i = 0; i < elements.size(); i++) {
			Element e = elements.get(i);
			if (e.attributeValue(ref) != null) {
				elements.set(
						i,
						getElementFromSchemas(location, schemas,
								e.attributeValue(ref), isfile));
			}
		}
		return elements;
	}

	/**
	 * Splits a QName such as tns:Person into prefix tns and local name Person. A schema is
	 * searched only if it declares that prefix, and the matching URI is used to filter the include
	 * and import documents.
	 */
	private Element getComplexType(String location, List<Element> schemas,
			String elementType, boolean isfile) throws Exception {

		// A type without a colon is looked up under the empty prefix.
		String prefix = elementType.indexOf(spl) > -1 ? elementType.substring(0,
				elementType.indexOf(spl)) : "";
		String targetNameSpace = null;

		elementType = elementType.indexOf(spl) > -1 ? elementType
				.substring(elementType.indexOf(spl) + 1) : elementType;

		for (Element schema : schemas) {

			TResult tr = getSchemaByTargetNameSpace(prefix, schema,
					targetNameSpace);

			if (tr.isResult()) {
				Element complexType = getComplexType(location, schema,
						elementType, tr.getTargetNameSpace(), isfile);
				if (complexType != null)
					return complexType;
			}
		}

		return null;

	}

	private Element getComplexType(String location, Element schema,
			String elementType, String targetNameSpace, boolean isfile)
			throws Exception {
		if (schema == null)
			return null;

		String prefix = assemblePrefix(schema);

		Element element = (Element) schema.selectSingleNode(prefix
				+ complexType_l + elementType + right);
		if (element != null) {
			return element;
		}

		List<Element> includes = schema.selectNodes(prefix + (include));

		List<Element> imports = schema.selectNodes(prefix + (IMPORT));

		for (Element include : includes) {
			String val = include.attributeValue(schemaLocation);

			// For files, schemaLocation is resolved inside the directory named by location. Over
			// HTTP, the same location URL is fetched with the query parameter xsd set to
			// schemaLocation.
			Element includeschema = isfile ? getSchemaFromURL(location, false,
					val) : getSchemaFromURL(location, xsd, val);

			if (getSchemaByTargetNameSpace(includeschema, targetNameSpace)) {
				element = getComplexType(location, includeschema, elementType,
						targetNameSpace, isfile);
				if (element != null)
					return element;
			}
		}
		for (Element import_ : imports) {
			String val = import_.attributeValue(schemaLocation);

			Element importeschema = isfile ? getSchemaFromURL(location, false,
					val) : getSchemaFromURL(location, xsd, val);
			if (getSchemaByTargetNameSpace(importeschema, targetNameSpace)) {
				element = getComplexType(location, importeschema, elementType,
						targetNameSpace, isfile);
				if (element != null)
					return element;
			}

		}

		return null;
	}

	/**
	 * Finds a global element by QName across the schemas under wsdl:types. The prefix chooses
	 * which schemas are searched, and the local name is what is matched.
	 */
	public org.dom4j.Element getElementFromSchemas(String location,
			List<Element> schemas, String elementName, boolean isfile)
			throws Exception {

		// As in getComplexType, a name without a colon is looked up under the empty prefix.
		String prefix = elementName.indexOf(spl) > -1 ? elementName
				.substring(0, elementName.indexOf(spl)) : "";
		String targetNameSpace = null;

		elementName = elementName.indexOf(spl) > -1 ? elementName
				.substring(elementName.indexOf(spl) + 1) : elementName;

		for (Element schema : schemas) {

			TResult tr = getSchemaByTargetNameSpace(prefix, schema,
					targetNameSpace);

			if (tr.isResult()) {
				Element element = getElementFromSchema(location, schema,
						elementName, tr.getTargetNameSpace(), isfile);
				if (element != null)
					return element;
			}
		}

		return null;
	}

	/**
	 * Pairs whether a prefix was found on a schema with the namespace URI it was bound to.
	 */
	public class TResult {
		private boolean result;
		private String targetNameSpace;

		public TResult(boolean result, String targetNameSpace) {
			this.result = result;
			this.targetNameSpace = targetNameSpace;
		}

		public boolean isResult() {
			return result;
		}

		public void setResult(boolean result) {
			this.result = result;
		}

		public String getTargetNameSpace() {
			return targetNameSpace;
		}

		public void setTargetNameSpace(String targetNameSpace) {
			this.targetNameSpace = targetNameSpace;
		}

	}

	/**
	 * Only the prefix is compared, and the first declaration with that prefix gives the URI. The
	 * targetNameSpace argument is not read. When nothing matches, the result is false with a null
	 * URI.
	 */
	private TResult getSchemaByTargetNameSpace(String prefix, Element schema,
			String targetNameSpace) {
		TResult tr = null;
		// Only declarations that dom4j lists as additional on this element are checked, not those
		// inherited from an enclosing wsdl:definitions.
		List<org.dom4j.Namespace> tnss = schema.additionalNamespaces();
		for (org.dom4j.Namespace tns : tnss) {
			if (prefix.equals(tns.getPrefix())) {
				tr = new TResult(true, tns.getURI());
				return tr;
			}
		}

		tr = new TResult(false, null);
		return tr;

	}

	/**
	 * Reports whether this schema element itself declares some prefix for the given URI. Callers
	 * use it to decide whether an included or imported document is worth searching.
	 */
	private boolean getSchemaByTargetNameSpace(Element schema,
			String targetNameSpace) {
		List<org.dom4j.Namespace> tnss = schema.additionalNamespaces();
		for (org.dom4j.Namespace tns : tnss) {
			if (targetNameSpace.equals(tns.getURI())) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Searches one schema, then its includes and imports, for a global element with the given
	 * local name.
	 */
	private org.dom4j.Element getElementFromSchema(String location,
			Element schema, String elementName, String targetNameSpace,
			boolean isfile) throws Exception {
		if (schema == null)
			return null;

		String prefix = assemblePrefix(schema);

		Element element = (Element) schema.selectSingleNode(prefix
				+ elementName_l + elementName + right);
		if (element != null) {
			// A found element that itself carries ref is followed within the same schema, using
			// the ref value as given as the new name to search for.
			String aref = element.attributeValue(ref);
			if (aref != null) {
				return getElementFromSchema(location, schema, aref,
						targetNameSpace, isfile);
			} else {
				return element;
			}
		}

		List<Element> includes = schema.selectNodes(prefix + (include));

		List<Element> imports = schema.selectNodes(prefix + (IMPORT));

		for (Element include : includes) {
			String val = include.attributeValue(schemaLocation);

			Element includeschema = isfile ? getSchemaFromURL(location, false,
					val) : getSchemaFromURL(location, xsd, val);

			if (getSchemaByTargetNameSpace(includeschema, targetNameSpace)) {
				element = getElementFromSchema(location, includeschema,
						elementName, targetNameSpace, isfile);
				if (element != null)
					return element;
			}
		}

		for (Element import_ : imports) {
			String val = import_.attributeValue(schemaLocation);
			Element importschema = isfile ? getSchemaFromURL(location, false,
					val) : getSchemaFromURL(location, xsd, val);

			if (getSchemaByTargetNameSpace(importschema, targetNameSpace)) {
				element = getElementFromSchema(location, importschema,
						elementName, targetNameSpace, isfile);
				if (element != null)
					return element;
			}

		}

		return null;
	}

	/**
	 * Returns the XPath prefix for steps below this element. WSDL-namespace elements always get
	 * "wsdl:", because that prefix is bound in NAMESPACE_MAP even when the document uses a default
	 * namespace or another prefix. Other elements get their own prefix plus a colon, or an empty
	 * string.
	 */
	private static String assemblePrefix(
			org.dom4j.Element element) {
		String prefix = element.getNamespacePrefix();

		if (element.getNamespace().getURI().equals(NAMESPACE_WSDL)) {
			prefix = wsdl_ + spl;
		} else {
			prefix = (prefix != null && !"".equals(prefix)) ? (prefix + spl)
					: ("");
		}

		return prefix;
	}

	/**
	 * Returns the document alone when it has no wsdl:import. Otherwise it returns only the
	 * imported documents, in order, and the importing one is left out. Imports that cannot be
	 * resolved add null entries, and a null input gives null.
	 */
	private static List<Element> getWsdls(String location,
			Element wsdle) throws Exception {
		List<Element> wsdls = new ArrayList<Element>();
		if (wsdle != null) {

			String prefix = assemblePrefix(wsdle);
			List<Element> imports = wsdle.selectNodes(prefix + IMPORT);
			if (imports == null || imports.size() == 0) {

				wsdls.add(wsdle);
				return wsdls;
			}

			for (int i = 0; i < imports.size(); i++) {
				String wsdllocation = imports.get(i).attributeValue(location_);

				Element e = getimportwsdl(location, wsdllocation);
				wsdls.add(e);
			}
			return wsdls;
		}
		return null;
	}

	/**
	 * Loads one wsdl:import location relative to the importing WSDL. It handles relative paths,
	 * file URIs and http URLs, and returns null for any other scheme.
	 */
	private static Element getimportwsdl(String location, String locationpath)
			throws Exception {
		URI uri = new URI(locationpath);
		// For a relative import under a local location, the path is resolved against the location
		// when it is a directory, or else against the file's parent.
		if (uri.getScheme() == null) {
			if (!location.startsWith(http_str + spl)) {
				File base = new File(location);
				if (!base.isDirectory())
					base = base.getParentFile();
				return getSchemaFromURL(new File(base, locationpath).getPath(),
						true, null);
			}
			String furi = location.substring(0, location.indexOf(uri.getPath()))
					+ locationpath;
			return getimportwsdl(location, furi);

		} else if (file_str.equalsIgnoreCase(uri.getScheme())) {

			// For a file import, the imported path is read.
			return getSchemaFromURL(new File(uri).getPath(), true, null);
		} else if (http_str.equalsIgnoreCase(uri.getScheme())) {
			int n = locationpath.indexOf(WH_str);
			if (n < 0)
				return getSchemaFromURL(locationpath, null, null);
			String l = locationpath.substring(0, n);
			String h = locationpath.substring(n + 1);
			int m = h.indexOf(DH_str);

			String k = h.substring(0, m);
			String val = h.substring(m + 1);
			return getSchemaFromURL(l, k, val);
		}
		return null;
	}

	/**
	 * This is the WSDL 1.1 namespace URI. assemblePrefix compares element namespaces against it.
	 */
	public static String NAMESPACE_WSDL = "http://schemas.xmlsoap.org/wsdl/";

	/**
	 * This map is registered on each reader's document factory so that XPath steps written with
	 * wsdl: match WSDL elements, whatever prefix a document uses.
	 */
	public static Map<String, String> NAMESPACE_MAP = new HashMap<String, String>();
	static {
		NAMESPACE_MAP.put("wsdl", NAMESPACE_WSDL);
	}

	/**
	 * Loads the WSDL and applies mastWSDLDefine to it, or to each imported document. The location
	 * is cut to its directory after loading, so relative imports resolve against that directory.
	 * That cut uses File.separator, so it changes nothing when the separator is absent, as in a
	 * URL on Windows.
	 */
	public static void getWSDLDefine(String location, boolean isfile)
			throws Exception {

		Element wsdl = isfile ? getSchemaFromURL(location, true, null)
				: getSchemaFromURL(location, wsdl_, "");

		if (location.endsWith(_wsdl)) {
			location = location.substring(0, location.lastIndexOf(File.separator));
		}

		List<Element> wsdls = getWsdls(location, wsdl);

		for (int i = 0; i < wsdls.size(); i++) {
			mastWSDLDefine(location, wsdls.get(i), isfile);
		}
	}

	/**
	 * For each child of wsdl:types, this looks up the WSDL's namespace for its targetNamespace
	 * attribute. When the child resolves that URI to an equal namespace, the child gets the same
	 * prefix declaration added on itself. A WSDL without a types section throws a
	 * NullPointerException here.
	 */
	public static void mastWSDLDefine(String location, Element wsdl,
			boolean isfile) throws Exception {
		String wsdlprefix = assemblePrefix(wsdl);
		Element tes = (Element) wsdl.selectSingleNode(wsdlprefix + types);
		Iterator ii = tes.elementIterator();
		for (; ii.hasNext();) {
			Element subSchema = (Element) ii.next();
			Namespace ns = wsdl.getNamespaceForURI(wsdl
					.attributeValue(targetNamespace));
			if (subSchema.getNamespaceForURI(ns.getURI()).equals(ns)) {
				subSchema.addNamespace(ns.getPrefix(), ns.getURI());
			}

		}
	}
	
	 
	/**
	 * Parses the stream and delegates. rootPath must be the directory holding every included or
	 * imported schema file.
	 */
	public static List<Element> getRootComplexTypes(
			InputStream schema, String rootPath, boolean isFile)
			throws Exception {
		return getRootComplexTypes(getSchema(schema),rootPath, isFile);
	}
	
	
	
	/**
	 * Collects top-level complex types from this schema and, recursively, from its includes and
	 * imports. Types named by a sequence element's type in this schema are then removed, leaving
	 * the types nothing here uses. isFile is only passed along, and the included files are always
	 * read from rootPath on disk.
	 */
	public static List<Element> getRootComplexTypes(
			Element schema, String rootPath, boolean isFile)
			throws Exception {
		String prefix = assemblePrefix(schema);

		String xpath_complexTypes = prefix + _complexType;
		String xpath_element = "*//" + prefix + sequence_ + prefix + element__;

		List<Element> complexTypes = schema.selectNodes(xpath_complexTypes);
		for (Element e : complexTypes) {
			System.out.println("before:complexType:" + e.attributeValue(name));
		}
		System.out.println("before:complexTypes:size" + complexTypes.size());

		List<Element> includes = schema.selectNodes(prefix + (include));

		List<Element> imports = schema.selectNodes(prefix + (IMPORT));

		if (includes != null && includes.size() > 0) {
			for (Element include : includes) {
				String val = include.attributeValue(schemaLocation);

				// The recursive call gets the loaded document as its schema, so a schemaLocation
				// not found under rootPath gives null there.
				Element includeschema =   getSchemaFromURL(rootPath, false,
						val) ;

				List<Element> subtypes =getRootComplexTypes(includeschema, rootPath, isFile) ;
				
				complexTypes.addAll(subtypes);
			}
		}

		if (imports != null && imports.size() > 0) {
			for (Element import_ : imports) {
				String val = import_.attributeValue(schemaLocation);

				Element includeschema =  getSchemaFromURL(rootPath, false,
						val) ;

				List<Element> subtypes = getRootComplexTypes(includeschema, rootPath, isFile);
				
				complexTypes.addAll(subtypes);
			}
		}

		List<Element> sequence_elements = schema.selectNodes(xpath_element);

		List<String> subtypes = new ArrayList<String>();

		// Types written with the schema's own prefix, such as xs:string, are skipped. tns:Address
		// is recorded as Address, once only. When the prefix is empty, every type starts with it,
		// so nothing is recorded and nothing is removed.
		for (Element e : sequence_elements) {
			if (e.attributeValue(type) != null
					&& (!e.attributeValue(type).startsWith(prefix))) {
				String typename = e.attributeValue(type);
				typename = typename.substring(typename.indexOf(":") + 1);
				if (!subtypes.contains(typename))
					subtypes.add(typename);
			}
		}

		// Only the first complex type with each name is removed, because of the break. A type name
		// that appears twice across included schemas keeps its second copy. Breaking out right
		// after remove also keeps the for-each loop from continuing over the changed list.
		for (String e : subtypes) {

			for (Element et : complexTypes) {
				if (et.attributeValue(name).equals(e)) {
					complexTypes.remove(et);
					break;
				}

			}
		}

		for (Element e : complexTypes) {
			System.out.println("after:complexType:" + e.attributeValue(name));
		}
		System.out.println("after:complexTypes:size" + complexTypes.size());

		return complexTypes;
	}

	
	/**
	 * Parses the main stream and every sub-stream, then delegates to the map-based overload. Keys
	 * must equal the schemaLocation attribute text exactly, because lookups use the raw attribute
	 * value.
	 */
	public static List<Element> getRootComplexTypes(
			InputStream schema, HashMap<String,InputStream> subs )
			throws Exception {
		HashMap<String,Element> subse=new HashMap<String,Element>();
		for(Map.Entry<String,InputStream> ee:subs.entrySet()){
			subse.put(ee.getKey(), getSchema(ee.getValue()));
		}
		return getRootComplexTypes(getSchema(schema) ,subse );
	}
	
	/**
	 * Returns the global named elements of a schema that no sequence in it references by ref. For
	 * example, a sequence holding ref="tns:Order" removes the top-level element named Order.
	 * Included and imported schemas are not examined.
	 */
	public static List<Element> getRootElements(
			Element masterSchema )
			throws Exception {
		String prefix = assemblePrefix(masterSchema);

		String xpath_element_root = prefix + element+ "[@name]";
		String xpath_element = "*//"+prefix+ sequence_ + prefix + "element[@ref]";

		List<Element> elements_root= masterSchema.selectNodes(xpath_element_root);
		List<Element> elements = masterSchema.selectNodes(xpath_element);
		// Each ref is stripped of its prefix and removes at most one root element with that name.
		// A ref with no matching root element changes nothing.
		for(Element ee:elements){
			String ref = ee.attributeValue("ref");
			String eName = ref.indexOf(spl) > -1 ? ref.substring(ref.indexOf(spl) + 1) : ref;
			
			for(Element roote:elements_root){
				if(eName.equals(roote.attributeValue("name"))){
					elements_root.remove(roote);
					break;
				}
			}
		}
		return elements_root;
	}

	
	
	/**
	 * Works like the disk-based overload, but included and imported schemas come from the map
	 * keyed by schemaLocation. In addition, an element that has only ref is first resolved through
	 * contains, so the type of the declaration it points to also counts as used.
	 */
	public static List<Element> getRootComplexTypes(
			Element schema, HashMap<String,Element> subs )
			throws Exception {
		String prefix = assemblePrefix(schema);

		String xpath_complexTypes = prefix + _complexType;
		String xpath_element = "*//" + prefix + sequence_ + prefix + element__;

		List<Element> complexTypes = schema.selectNodes(xpath_complexTypes);
		for (Element e : complexTypes) {
			System.out.println("before:complexType:" + e.attributeValue(name));
		}
		System.out.println("before:complexTypes:size" + complexTypes.size());

		List<Element> includes = schema.selectNodes(prefix + (include));

		List<Element> imports = schema.selectNodes(prefix + (IMPORT));

		if (includes != null && includes.size() > 0) {
			for (Element include : includes) {
				String val = include.attributeValue(schemaLocation);

				// A schemaLocation with no entry in the map yields null, and that null is passed
				// to the recursive call.
				Element includeschema =   subs.get(val);

				// As in the overload that reads from disk, types from included or imported
				// schemas are added here.
				complexTypes.addAll(getRootComplexTypes(includeschema, subs));
			}
		}

		if (imports != null && imports.size() > 0) {
			for (Element import_ : imports) {
				String val = import_.attributeValue(schemaLocation);
				Element includeschema =   subs.get(val);

				complexTypes.addAll(getRootComplexTypes(includeschema, subs));
			}
		}

		List<Element> sequence_elements = schema.selectNodes(xpath_element);

		List<String> subtypes = new ArrayList<String>();

		for (Element e : sequence_elements) {
			// The ref is resolved against this schema's namespace declarations and the map. The
			// declaration found then stands in for the sequence element in the type check below.
			if(e.attributeValue(type)==null&&e.attributeValue(ref)!=null){
				e=contains(schema, e.attributeValue(ref), subs);
			}
			if (e.attributeValue(type) != null
					&& (!e.attributeValue(type).startsWith(prefix))) {
				String typename = e.attributeValue(type);
				typename = typename.substring(typename.indexOf(":") + 1);
				if (!subtypes.contains(typename))
					subtypes.add(typename);
			}
		}

		// The same first-match removal as the disk-based overload, for each recorded type name.
		for (String e : subtypes) {

			for (Element et : complexTypes) {
				if (et.attributeValue(name).equals(e)) {
					complexTypes.remove(et);
					break;
				}

			}
		}

		for (Element e : complexTypes) {
			System.out.println("after:complexType:" + e.attributeValue(name));
		}
		System.out.println("after:complexTypes:size" + complexTypes.size());

		return complexTypes;
	}
	
	/**
	 * Turns a ref QName into a local name and a namespace URI, using the prefixes in scope on the
	 * master schema. An unprefixed ref takes the default namespace. Both then go to the
	 * four-argument contains.
	 */
	public static Element contains(Element masterSchema,String refName,HashMap<String,Element> subs){
		String refNamespace=null;
		String refname=refName;
		if(refName.indexOf(spl)>-1){

			String refprefix = refName.substring(0, refName.indexOf(spl));
			refNamespace = masterSchema.getNamespaceForPrefix(refprefix).getURI();
			refname=refName.substring(refName
					.indexOf(spl) + 1);
		}else{
			refNamespace = masterSchema.getNamespaceForPrefix(null).getURI();
		}
		
		 return contains(masterSchema, refname, refNamespace, subs);
		
	}
	/**
	 * Finds a global element by local name and namespace. If the namespace equals this schema's
	 * targetNamespace, or both are absent, it searches this schema's elements and then its
	 * includes. Otherwise it follows the first import whose namespace attribute equals the URI,
	 * and the result of that import is returned even when it is null.
	 */
	public static Element contains(Element masterSchema,String refName,String refNamespace,HashMap<String,Element> subs){
		String prefix = assemblePrefix(masterSchema);
		String defaultNamespace = masterSchema.attributeValue(targetNamespace);
		
		String elementpath=prefix+element;
		List<Element> elements=masterSchema.selectNodes(elementpath);
		// Two nulls count as the same namespace. Exactly one null counts as different, which sends
		// the search to the imports branch.
		if(defaultNamespace==null&&refNamespace==null?true:(defaultNamespace!=null&&refNamespace!=null?defaultNamespace.equals(refNamespace):false)){
			for(Element e:elements){
				if(refName.equals(e.attributeValue(name))){
					return e;
				}
			}
			List<Element> includes = masterSchema.selectNodes(prefix + (include));
			for (Element include : includes) {
				String val = include.attributeValue(schemaLocation);
				Element sub = subs.get(val);
				Element ref= contains(sub, refName,refNamespace, subs);
				if(ref!=null){
					return ref;
				}
			}
			
		}else{
			// Imports are matched by their namespace attribute, not by what the imported document
			// declares, and the sub-schema comes from the map under its schemaLocation.
			List<Element> imports = masterSchema.selectNodes(prefix + (IMPORT));
			for(Element import_:imports){
				String nameSpaceurl=import_.attributeValue(namespace);
				if(refNamespace.equals(nameSpaceurl)){
					String val = import_.attributeValue(schemaLocation);
					Element sub = subs.get(val);
					return contains(sub, refName,refNamespace, subs);
				}
			}
		}
		
		return null;
		
	}

	
	
	/**
	 * This is a standalone check that reads a WSDL from a fixed path, binds the wsdl prefix by
	 * hand as makeDocument does, and prints the input node of the operation named callback.
	 */
	public static void main(String... args) throws Exception {
		SAXReader reader = new SAXReader();
		Map<String, String> map = new HashMap<String, String>();
		map.put("wsdl", "http://schemas.xmlsoap.org/wsdl/");
		reader.getDocumentFactory().setXPathNamespaceURIs(map);
		Document document = reader.read(new File("E:/PersonCard.wsdl"));
		Element root = document.getRootElement();
		System.out.println(root.getNamespace().getURI());
		Object message = root
				.selectSingleNode("wsdl:portType/wsdl:operation[@name='callback']/wsdl:input");
		System.out.println(message);

	}
}
