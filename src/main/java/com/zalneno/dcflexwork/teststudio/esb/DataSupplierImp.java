/*
 * Fetches and stores test-studio data over HTTP through MessageHandler, using a template server
 * whose URL is set by setServerURL. Each read sends a parameter map with a "method" key, and often
 * an "id", then parses the XML answer. When the answer's type element is "0", its content is
 * Base64 text that is either a serialized Java object or plain text. When the type is "1", the
 * content is an error text that the method raises or returns. Template writes first turn the
 * workflow XML into a second document with the shared TemplateParser, then send both.
 */
package com.zalneno.dcflexwork.teststudio.esb;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.zalneno.dcflexwork.common.ConfigFileReader;
import com.zalneno.dcflexwork.teststudio.esb.util.MyBASE64Decoder;
import com.zalneno.dcflexwork.teststudio.esb.util.MyBASE64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * The lists for beans, process beans and registered services are loaded once and reused, while
 * every other read goes to the server again. setServerURL must be called before any request,
 * because serverUrl starts empty, and changing it later does not clear the lists already loaded.
 */
public class DataSupplierImp implements IDataSupplier {
	/**
	 * Set and read only through setInitValue and getInitValue; nothing else in this class uses it.
	 */
	private Object init;

	/**
	 * Holds the result of getRegService; it stays null until a type "0" answer has been
	 * deserialized, so a failed fetch is retried on the next call.
	 */
	private List regservice = null;

	private List beans = null;

	/**
	 * Filled with "true" and "false" in the constructor; getTrueFalse hands out this same
	 * instance, so a caller's changes show up in later calls.
	 */
	private List truefalse = new ArrayList();

	private List processbeans = null;

	private MyBASE64Encoder encoder;

	private MyBASE64Decoder decoder;

	/**
	 * One parser shared by getCamelDOM and the template writers; its getAllToInfo and getVar are
	 * read right after parse on this same instance.
	 */
	private TemplateParser tp;

	private String serverUrl;
	
	/**
	 * Taken from ConfigFileReader and used to turn decoded Base64 bytes into text, both for error
	 * messages and for the template returned by getWorkFlowDOM.
	 */
	private String defaultCharset;
	
	/**
	 * Used only as the encoding declared by format's pretty-printed output.
	 */
	private String defaultEncoding;

	/**
	 * Builds the Base64 codecs and the parser once per instance; serverUrl is set to empty here
	 * and must be replaced before use.
	 */
	public DataSupplierImp() {
		String trueValue = "true";
		String falseValue = "false";
		truefalse.add(trueValue);
		truefalse.add(falseValue);

		encoder = new MyBASE64Encoder();
		decoder = new MyBASE64Decoder();
		tp = new TemplateParser();
		serverUrl = "";
		defaultCharset = ConfigFileReader.getDefaultCharset();
		defaultEncoding = "UTF-8";
	}

	// 创建不解析外部实体的SAXReader
	private static SAXReader newReader() {
		SAXReader reader = new SAXReader();
		try {
			// Besides external general and parameter entities, loading an external DTD is also
			// switched off, so a DOCTYPE in an answer does not trigger a fetch; if the parser
			// rejects a feature, the trace is printed and the reader is still returned.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader;
	}

	// 读数据服务的回答: 只接受其写出的类(字符串、布尔值、列表和元数据树)
	private static ObjectInputStream newAnswerStream(InputStream in) throws IOException {
		// Strings never pass through resolveClass, because Java serialization writes them as their
		// own record type, so only the classes listed below need to be checked here.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> c = super.resolveClass(desc);
				// The first four are matched by exact class, so subclasses are refused; for
				// metadata, any class implementing IMetadata is accepted. Everything else raises
				// InvalidClassException, which the callers' IOException handlers catch.
				if (c == Boolean.class || c == ArrayList.class || c == Properties.class || c == Hashtable.class
						|| IMetadata.class.isAssignableFrom(c)) {
					return c;
				}
				throw new InvalidClassException(desc.getName(), "class not allowed");
			}
		};
	}

	/**
	 * On the first call, asks the server for "getBeans" and stores the deserialized list in beans;
	 * later calls return that cached list without any request.
	 */
	public List getBeansFromTemplate() throws EsbException {
		if (beans == null) {
			try {
				// 1.从模版服务器的数据服务点获得当前的模版内容
				Map params = new HashMap();
				params.put("method", "getBeans");
				InputStream temp = (InputStream) MessageHandler
						.getMessage(serverUrl, params);
				// 2.分析这部分xml
				Document dom = newReader().read(temp);
				// A type other than "0" or "1" matches neither branch, so beans stays null and
				// null is returned.
				if ("0".equalsIgnoreCase(dom.getRootElement().element("type")
						.getText())) {
					String listString = (String) dom.getRootElement().element(
							"content").getData();
					// The content text is Base64-decoded into bytes, and those bytes are read back
					// as one serialized object through the class-checking stream.
					ObjectInputStream ois = newAnswerStream(
							new ByteArrayInputStream(decoder
									.decodeBuffer(listString)));
					try {
						beans = (List) ois.readObject();
					} catch (RuntimeException e) {
						throw e;
					} finally {
						if (ois != null) {
							ois.close();
						}
					}
				} else if ("1".equalsIgnoreCase(dom.getRootElement().element(
						"type").getText())) {
					// The error text is Base64-decoded with defaultCharset and raised to the
					// caller as an EsbException.
					String error = new String(decoder.decodeBuffer((String) dom
							.getRootElement().element("content").getData()),defaultCharset);
					throw new EsbException(error);
				}

			} catch (IOException e) {
				// I/O, XML and class errors are only printed; beans stays null, so the caller gets
				// null and the next call tries the server again.
				e.printStackTrace();
			} catch (DocumentException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		return beans;
	}


	/**
	 * Same steps as getBeansFromTemplate, using method "getProcessBeans" and caching the list in
	 * processbeans.
	 */
	public List getProcessBeans() throws EsbException {
		if (processbeans == null) {
			try {
				// 1.从模版服务器的数据服务点获得当前的模版内容
				Map params = new HashMap();
				params.put("method", "getProcessBeans");
				InputStream temp = (InputStream) MessageHandler
						.getMessage(serverUrl, params);
				// 2.分析这部分xml
				Document dom = newReader().read(temp);
				if ("0".equalsIgnoreCase(dom.getRootElement().element("type")
						.getText())) {
					String listString = (String) dom.getRootElement().element(
							"content").getData();
					ObjectInputStream ois = newAnswerStream(
							new ByteArrayInputStream(decoder
									.decodeBuffer(listString)));
					try {
						processbeans = (List) ois.readObject();
					} catch (RuntimeException e) {
						throw e;
					} finally {
						if (ois != null) {
							ois.close();
						}
					}
				} else if ("1".equalsIgnoreCase(dom.getRootElement().element(
						"type").getText())) {
					String error = new String(decoder.decodeBuffer((String) dom
							.getRootElement().element("content").getData()),defaultCharset);
					throw new EsbException(error);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (DocumentException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		return processbeans;
	}

	public Object getInitValue() {
		return this.init;
	}
	
	

	/**
	 * Same cached fetch as getBeansFromTemplate, using method "getRegService" and keeping the list
	 * in regservice.
	 */
	public List getRegService() throws EsbException {
		if (regservice == null) {
			try {
				// 1.从模版服务器的数据服务点获得当前的模版内容
				Map params = new HashMap();
				params.put("method", "getRegService");
				InputStream temp = (InputStream) MessageHandler
						.getMessage(serverUrl, params);
				// 2.分析这部分xml
				Document dom = newReader().read(temp);
				if ("0".equalsIgnoreCase(dom.getRootElement().element("type")
						.getText())) {
					String listString = (String) dom.getRootElement().element(
							"content").getData();
					ObjectInputStream ois = newAnswerStream(
							new ByteArrayInputStream(decoder
									.decodeBuffer(listString)));
					try {
						regservice = (List) ois.readObject();
					} catch (RuntimeException e) {
						throw e;
					} finally {
						if (ois != null) {
							ois.close();
						}
					}
				} else if ("1".equalsIgnoreCase(dom.getRootElement().element(
						"type").getText())) {
					String error = new String(decoder.decodeBuffer((String) dom
							.getRootElement().element("content").getData()),defaultCharset);
					throw new EsbException(error);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (DocumentException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return regservice;
	}
	
	public List getRegService(HashMap criteria){
		return null;
	}

	public String getTransferedDOM() {
		return null;
	}

	/**
	 * Always returns the two-element list built in the constructor.
	 */
	public List getTrueFalse() {
		return truefalse;
	}

	/**
	 * Fetches one template with method "getTemplate" and the given id. It returns the decoded
	 * text, or null when the answer type is neither "0" nor "1" or when an I/O or XML error is
	 * printed.
	 */
	public String getWorkFlowDOM(String id) throws EsbException {
		String listString = null;
		try {
			// 1.从模版服务器的数据服务点获得当前模版内容
			Map pa = new HashMap();
			pa.put("method", "getTemplate");
			pa.put("id", id);
			InputStream temp = (InputStream) MessageHandler.getMessage(
					serverUrl, pa);

			// 2.分析这部分xml
			Document dom = newReader().read(temp);
			if ("0".equalsIgnoreCase(dom.getRootElement().element("type")
					.getText())) {
				listString = (String) dom.getRootElement().element("content")
						.getData();
				// The content holds Base64 of text, not a serialized object, so it is decoded
				// straight to a String with defaultCharset.
				listString = new String(decoder.decodeBuffer(listString),defaultCharset);
				System.out.println("1-getWorkFlowDOM++++++++"+listString);
			} else if ("1".equalsIgnoreCase(dom.getRootElement().element("type")
					.getText())) {
				String error = new String(decoder.decodeBuffer((String) dom
						.getRootElement().element("content").getData()),defaultCharset);
				throw new EsbException(error);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return listString;
	}

	public void initTemplate(String dom) {

	}

	public void setInitValue(Object obj) {
		init = obj;
	}

	/**
	 * Returns null on success; any other value is a readable error message built by
	 * updateOrInsertTemplate.
	 */
	public String addWorkFlowDOM(String id, String dom) throws EsbException {
		// 1.发送数据告诉服务器操作和dom的内容
		Map pa = new HashMap();
		pa.put("method", "createTemplate");
		pa.put("id", id);
		return updateOrInsertTemplate(pa, dom);
	}

	public String updateWorkFlowDOM(String id, String dom) throws EsbException {
		Map pa = new HashMap();
		pa.put("method", "updateTemplate");
		pa.put("id", id);
		return updateOrInsertTemplate(pa, dom);
	}

	/**
	 * Returns null when the server answers type "0" or any type other than "1". It returns a
	 * message for a type "1" answer, and an exception name plus message for I/O or XML failures.
	 * The id the server sends back is read but never handed to the caller.
	 */
	private String updateOrInsertTemplate(Map map, String dom)
			throws EsbException {
		String returnedid = null;
		try {
			// 1.从原始dom解析出三个部分的xml,并合并
			Document tempdoc = DocumentHelper.parseText(dom);
			String wf = tempdoc.asXML();

			// The parser receives the raw dom string together with the id from the map and builds
			// the second document sent as esb.
			tempdoc = tp.parse((String) map.get("id"), dom);
			String esb = tempdoc.asXML();
			// The fifth argument joins getAllToInfo and getVar with a fixed dashed separator, so
			// the receiver can split the two values on that separator.
			InputStream temp = (InputStream) MessageHandler.sendMessage(
					serverUrl, map, wf, esb, tp.getAllToInfo()
							+ "@------------------------@" + tp.getVar());

			// 模板服务器返回来的值存到mytest中
			ByteArrayOutputStream bo = new ByteArrayOutputStream();// 字节数组输出流
			byte[] bt = new byte[1024];
			int count;

			// The answer is read fully in 1024-byte chunks before parsing; for example, a
			// 2500-byte answer takes reads of 1024, 1024 and 452 bytes, and then -1 ends the loop.
			while ((count = temp.read(bt)) != -1) {
				bo.write(bt, 0, count);
			}
			// Decoded with the platform default charset, unlike the error content, which uses
			// defaultCharset.
			String mytest = new String(bo.toByteArray());

			// 解析模板服务器返回来的值
			Document tdom = newReader().read(new StringReader(mytest));
			if ("0".equalsIgnoreCase(tdom.getRootElement().element("type")
					.getText())) {
				returnedid = (String) tdom.getRootElement().element("content")
						.getData();
				// Success is reported as null, so callers must treat a null return as "stored".
				return null;
			} else if ("1".equalsIgnoreCase(tdom.getRootElement()
					.element("type").getText())) {
				String error = new String(decoder.decodeBuffer((String) tdom
						.getRootElement().element("content").getData()),defaultCharset);
				// A fixed prefix followed by the server's decoded error text.
				return "\u670d\u52a1\u5668\u4ea7\u751f\u5f02\u5e38\ufffd1\ufffd7\ufffd\u5931\u8d25\uff1a " + error;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Errors are turned into text instead of being thrown, so callers see them only
			// through the returned string.
			return "IOException: " + e.getMessage();
		} catch (DocumentException e) {
			e.printStackTrace();
			return "DocumentException: " + e.getMessage();
		}
		return null;
	}

	public void setServerURL(String url) {
		this.serverUrl = url;
	}
	
	/**
	 * Returns a two-element array: the pretty-printed parser output and tp.getVar(). If parse
	 * throws, both slots stay null. If parse succeeds but formatting fails inside format, slot 0
	 * is "" and slot 1 is still filled.
	 */
	public String[] getCamelDOM(String pdid, String workflowdom) {
		String[] esb = new String[2];
		try {
			// 从原始dom解析出三个部分的xml,并合并
			Document tempdoc = tp.parse(pdid, workflowdom);
			// The output of asXML is parsed again by format only to re-indent it.
			esb[0] = format(tempdoc.asXML());
			esb[1] = tp.getVar();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return esb;
	}

	/**
	 * Returns "" for null or empty input and for any parse or write error, since every exception
	 * is caught here despite the throws clause.
	 */
	private String format(String str) throws UnsupportedEncodingException,
			IOException, DocumentException {
		try {
			System.out.println(" str :  " + str);
			if (str == null || str.length() == 0)
				return "";
			SAXReader reader = newReader();
			StringReader in = new StringReader(str);
			org.dom4j.Document doc = reader.read(in);
			// 格式化输出格式
			OutputFormat formater = OutputFormat.createPrettyPrint();
			// 设置输出编码
			formater.setEncoding(defaultEncoding);
			StringWriter out = new StringWriter();
			XMLWriter writer = new XMLWriter(out, formater);
			writer.write(doc);
			System.out.println(out.toString());
			return out.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Manual test that reads an XML file from local disk, parses it and sends it with
	 * updateWorkFlowDOM under a fixed id, then prints the result to stderr.
	 */
	public static void main(String[] args) {
		IDataSupplier ds = new DataSupplierImp();
		((DataSupplierImp) ds)
				.setServerURL("http://localhost:7001/monitor/dataService");
		try {
			SAXReader reader = new SAXReader();
			Document dom = null;
			try {
				FileInputStream fs = new FileInputStream(new File("d:/11.xml"));
				ByteArrayOutputStream bo = new ByteArrayOutputStream();// 字节数组输出流
				byte[] bt = new byte[1024];
				int i;

				while ((i = fs.read(bt)) != -1) {
					bo.write(bt, 0, i);
				}

				dom = (DocumentHelper.parseText(new String(bo.toByteArray())));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.err.println("-----------updateWorkFlowDOM-----------"
					+ ds.updateWorkFlowDOM("1123", dom.asXML()));

		} catch (EsbException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches with method "getMessage" and returns the first element of the deserialized list as a
	 * metadata container. It returns null for an empty or null list, for an answer type other than
	 * "0" or "1", and when errors are printed.
	 */
	public IMetadataContainer getMessage(String id) throws EsbException {
		IMetadataContainer message = null;
		List list = null;
		try {
			// 1.从模版服务器的数据服务点获得当前的模版内容
			Map params = new HashMap();
			params.put("method", "getMessage");
			params.put("id", id);
			InputStream temp = (InputStream) MessageHandler
					.getMessage(serverUrl, params);
			// 2.分析这部分xml
			Document dom = newReader().read(temp);
			if ("0".equalsIgnoreCase(dom.getRootElement().element("type")
					.getText())) {
				String listString = (String) dom.getRootElement().element(
						"content").getData();
				ObjectInputStream ois = newAnswerStream(
						new ByteArrayInputStream(decoder
								.decodeBuffer(listString)));
				try {
					list = (List) ois.readObject();
					// Elements after the first are ignored; for example, a list of three
					// containers yields only list.get(0).
					if (list != null && list.size() > 0) {
						message = (IMetadataContainer) list.get(0);
					}
				} catch (RuntimeException e) {
					throw e;
				} finally {
					if (ois != null) {
						ois.close();
					}
				}
			} else if ("1".equalsIgnoreCase(dom.getRootElement().element(
					"type").getText())) {
				String error = new String(decoder.decodeBuffer((String) dom
						.getRootElement().element("content").getData()),defaultCharset);
				throw new EsbException(error);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return message;
	}

	private String updateOrInsertTemplate11(Map map, String dom)
			throws EsbException {
		String returnedid = null;
		try {
			// 1.从原始dom解析出三个部分的xml,并合并
			Document tempdoc = DocumentHelper.parseText(dom);
			String wf = tempdoc.asXML();

			tempdoc = tp.parse((String) map.get("id"), dom);
			String esb = tempdoc.asXML();
			InputStream temp = (InputStream) MessageHandler.sendMessage(
					serverUrl, map, wf, esb, tp.getAllToInfo()
							+ "@------------------------@" + tp.getVar());

			// 模板服务器返回来的值存到mytest中
			ByteArrayOutputStream bo = new ByteArrayOutputStream();// 字节数组输出流
			byte[] bt = new byte[1024];
			int count;

			while ((count = temp.read(bt)) != -1) {
				bo.write(bt, 0, count);
			}
			String mytest = new String(bo.toByteArray());

			// 解析模板服务器返回来的值
			Document tdom = newReader().read(new StringReader(mytest));
			if ("0".equalsIgnoreCase(tdom.getRootElement().element("type")
					.getText())) {
				returnedid = (String) tdom.getRootElement().element("content")
						.getData();
				return null;
			} else if ("1".equalsIgnoreCase(tdom.getRootElement()
					.element("type").getText())) {
				String error = new String(decoder.decodeBuffer((String) tdom
						.getRootElement().element("content").getData()),defaultCharset);
				return "\u670d\u52a1\u5668\u4ea7\u751f\u5f02\u5e38\ufffd1\ufffd7\ufffd\u5931\u8d25\uff1a " + error;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "IOException: " + e.getMessage();
		} catch (DocumentException e) {
			e.printStackTrace();
			return "DocumentException: " + e.getMessage();
		}
		return null;
	}

	/**
	 * Sends the three maps under method "sendMessage"; the answer stream is not read, and I/O
	 * errors are only printed.
	 */
	public void sendMessage(String id, Map map, Map template, Map out) {
		try {
			// 1.发送数据告诉服务器操作和dom的内容
			if (map == null || map.size() == 0)
				return;
			Map params = new HashMap();
			params.put("method", "sendMessage");
			params.put("id", id);
			InputStream stream = (InputStream) MessageHandler.sendMessage(
					serverUrl, params, map, template, out, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike most readers here, I/O, XML and class errors are wrapped in EsbException with the
	 * exception's name as a prefix, rather than swallowed.
	 */
	public boolean IsExsitServiceId(String serviceId) throws EsbException {
		Boolean message = new Boolean(false);
		try {
			// 1.从模版服务器的数据服务点获得当前的模版内容
			Map params = new HashMap();
			params.put("method", "getIsExsitServiceId");
			params.put("id", serviceId);
			InputStream temp = (InputStream) MessageHandler
					.getMessage(serverUrl, params);
			// 2.分析这部分xml
			Document dom = newReader().read(temp);
			if ("0".equalsIgnoreCase(dom.getRootElement().element("type")
					.getText())) {
				String listString = (String) dom.getRootElement().element(
						"content").getData();
				ObjectInputStream ois = newAnswerStream(
						new ByteArrayInputStream(decoder
								.decodeBuffer(listString)));
				try {
					message = (Boolean) ois.readObject();
				} catch (RuntimeException e) {
					throw e;
				} finally {
					if (ois != null) {
						ois.close();
					}
				}
			} else if ("1".equalsIgnoreCase(dom.getRootElement().element(
					"type").getText())) {
				String error = new String(decoder.decodeBuffer((String) dom
						.getRootElement().element("content").getData()),defaultCharset);
				throw new EsbException(error);
			}

		} catch (IOException e) {
			e.printStackTrace();
			// The original exception's message is kept as text after the prefix, but its stack
			// trace is printed here rather than chained.
			throw new EsbException("IOException: " + e.getMessage());
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new EsbException("DocumentException: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new EsbException("ClassNotFoundException: " + e.getMessage());
		}

		// A null deserialized value, or an answer type that matches neither branch, both end as
		// false.
		if (message != null) {
			return message;
		} else
			return false;
	}

	/**
	 * Returns the deserialized object as is, so its type depends on what the server wrote; when no
	 * type "0" answer is read, it is a Boolean false.
	 */
	public Object isExsitMetadataServiceId(String serviceId)
			throws EsbException {
		// The default stays in place when an error is printed or the answer type is neither "0"
		// nor "1".
		Object message = new Boolean(false);
		try {
			// 1.从模版服务器的数据服务点获得当前的模版内容
			Map params = new HashMap();
			params.put("method", "isExsitMetadataServiceId");
			params.put("id", serviceId);
			InputStream temp = (InputStream) MessageHandler
					.getMessage(serverUrl, params);
			// 2.分析这部分xml
			Document dom = newReader().read(temp);
			if ("0".equalsIgnoreCase(dom.getRootElement().element("type")
					.getText())) {
				String listString = (String) dom.getRootElement().element(
						"content").getData();
				ObjectInputStream ois = newAnswerStream(
						new ByteArrayInputStream(decoder
								.decodeBuffer(listString)));
				try {
					message = ois.readObject();
				} catch (RuntimeException e) {
					throw e;
				} finally {
					if (ois != null) {
						ois.close();
					}
				}
			} else if ("1".equalsIgnoreCase(dom.getRootElement().element(
					"type").getText())) {
				String error = new String(decoder.decodeBuffer((String) dom
						.getRootElement().element("content").getData()),defaultCharset);
				throw new EsbException(error);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return message;
	}

	/**
	 * Fetches with method "getMappingServiceId" and returns the deserialized list. It returns an
	 * empty list when the answer type is neither "0" nor "1" or an error is printed; if the server
	 * serialized a null list, null is returned.
	 */
	public List getAllMappingService() throws EsbException {
		// Starts as an empty list so that the failure paths return an empty list rather than null.
		List list = new ArrayList();
		try {
			// 1.从模版服务器的数据服务点获得当前的模版内容
			Map params = new HashMap();
			params.put("method", "getMappingServiceId");
			InputStream temp = (InputStream) MessageHandler
					.getMessage(serverUrl, params);
			// 2.分析这部分xml
			Document dom = newReader().read(temp);
			if ("0".equalsIgnoreCase(dom.getRootElement().element("type")
					.getText())) {
				String listString = (String) dom.getRootElement().element(
						"content").getData();
				ObjectInputStream ois = newAnswerStream(
						new ByteArrayInputStream(decoder
								.decodeBuffer(listString)));
				try {
					list = (List) ois.readObject();
				} catch (RuntimeException e) {
					throw e;
				} finally {
					if (ois != null) {
						ois.close();
					}
				}
			} else if ("1".equalsIgnoreCase(dom.getRootElement().element(
					"type").getText())) {
				String error = new String(decoder.decodeBuffer((String) dom
						.getRootElement().element("content").getData()),defaultCharset);
				throw new EsbException(error);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return list;
	}
}
