/*
 * Reads a zipped service deployment package and builds one MetadataDesc for each service it
 * describes. getConfigurations stores the archive in the zipFile field, finds XML files under a
 * description folder and hands each one to parseDescFile. That parser reads every service element
 * and reopens the archive through getFileByte to load the WSDL, instance and XSD files the
 * description names. It also calls getRelationFileByte to collect all other non-description,
 * non-XML entries. Both helpers read zipFile, so it must be set before parsing, and the single
 * shared instance holds only one current archive at a time.
 */
package com.dc.esb.monitor.impls.metadata.description;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CreateMetadataDesc {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			CreateMetadataDesc.class);

	/**
	 * These are the element names expected in the description XML; matching against them is exact
	 * and case-sensitive.
	 */
	private static String SERVICEID = "serviceid";
	private static String XSD = "xsd";
	private static String IN = "in";
	private static String OUT = "out";
	private static String COMMON = "common";
	private static String INSTANCE = "instance";
	private static String WSDL = "wsdl";
	private static String OPERATION = "operation";
	private static String FILE = "file";

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static CreateMetadataDesc desc = null;

	private CreateMetadataDesc() {

	}

	public static CreateMetadataDesc getInstance() {

		if (desc == null) {
			desc = new CreateMetadataDesc();
		}

		return desc;

	}

	/**
	 * 获取部署包中除描述文件和xml文件以外的所有文件的字节
	 * 
	 * @return
	 */
	
	private Map<String, byte[]> getRelationFileByte(){
		
		// Keys keep the entry names exactly as stored in the archive.
		Map<String, byte[]> AllFile = new HashMap<String, byte[]>();
		byte[] fileByte = null;
		
		ZipInputStream jis = null;
		try {
			jis = getZipFileInputStream();
			ZipEntry ze = null;
			while ((ze = jis.getNextEntry()) != null) {

				String fileNames = ze.getName();

				// Skips entries under DESCRIPTION/ or whose name ends in XML, in any letter case.
				// Everything else, e.g. a .xsd or .wsdl file, is stored. A directory entry that
				// passes the test is stored with an empty array, since it has no data.
				if (fileNames.toUpperCase().startsWith("DESCRIPTION/")
						|| fileNames.startsWith("description/".toUpperCase())
						|| fileNames.toUpperCase().endsWith("XML")) {

				} else {
					
					@SuppressWarnings("resource")
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int b = -1;
					// read() returns -1 at the end of the current entry, not of the whole archive,
					// so this copies only this entry.
					while ((b = jis.read()) > -1) {
						bos.write(b);
					}
					
					fileByte = bos.toByteArray();
					
					AllFile.put(fileNames, fileByte);
					
					bos.close();
					
				}

			}

		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("无效的文件格式", e);
			}

		} 
		
		// Closed after the try block; if an IOException occurs, the map still holds the entries
		// read before it.
		if (jis != null) {
			try {
				jis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return AllFile;

		
		
	}
	
	/**
	 * 根据描述文件里添加的文件路径获取该文件的字节
	 * 
	 * @param fileName
	 * @return
	 */
	private byte[] getFileByte(String fileName) {

		byte[] fileByte = null;

		ZipInputStream jis = null;
		try {
			// Reopens the archive from the start on every call, so each lookup is a full pass over
			// it.
			jis = getZipFileInputStream();
			ZipEntry ze = null;
			while ((ze = jis.getNextEntry()) != null) {

				String fileNames = ze.getName().toUpperCase();

				// Matching ignores case, e.g. xsd/In.xsd finds XSD/IN.XSD. Scanning continues
				// after a match, so if several entries match, the last one's bytes are returned.
				// With no match the result is null.
				if (fileName.equalsIgnoreCase(fileNames)) {
					@SuppressWarnings("resource")
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int b = -1;
					while ((b = jis.read()) > -1) {
						bos.write(b);
					}
					fileByte = bos.toByteArray();
					// 关闭流
					bos.close();

				}

			}

		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("无效的文件格式", e);
			}

		} finally {
			if (jis != null) {
				try {
					jis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fileByte;
	}

	/**
	 * Holds the archive being processed. getConfigurations sets it, and both byte-loading helpers
	 * read it through getZipFileInputStream.
	 */
	private File zipFile = null;

	private void setZipFile(File zip) {
		zipFile = zip;
	}

	private ZipInputStream getZipFileInputStream() {

		ZipInputStream jis = null;

		try {
			// If the file cannot be opened, the error is logged and null is returned to the
			// caller.
			jis = new ZipInputStream(new FileInputStream(zipFile));
		} catch (FileNotFoundException e) {
			if (log.isErrorEnabled()) {
				log.error("无效的文件!" + e);
			}

			e.printStackTrace();
		}

		return jis;

	}

	public MetadataDesc[] getConfigurations(File file) throws Exception {

		// Throws when the file is null or missing, when it is a directory, when reading the
		// archive fails, or when no service could be parsed.
		if (file != null && file.exists()) {

			MetadataDesc[] desc = null;

			if (file.isFile()) {

				// This must happen before parseDescFile runs, because the parser reads the
				// referenced files through zipFile.
				setZipFile(file);

				ZipInputStream jis = null;
				try {

					jis = new ZipInputStream(
							new FileInputStream(file));

					ZipEntry ze = null;
					while ((ze = jis.getNextEntry()) != null) {

						String fileName = ze.getName().toUpperCase();

						// Accepts a slash or a backslash after the folder name. The upper-cased
						// name is compared with upper-cased literals, so any letter case matches.
						if (fileName.startsWith("description/".toUpperCase())
								|| fileName.startsWith("description\\"
										.toUpperCase())) {

							if (fileName.endsWith(".xml".toUpperCase())) {

								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								int b = -1;
								while ((b = jis.read()) > -1) {
									bos.write(b);
								}
								ByteArrayInputStream bis = new ByteArrayInputStream(
										bos.toByteArray());

								// Each description file replaces the previous result, so when
								// there are several description XML files, only the last one
								// parsed is returned.
								desc = parseDescFile(bis);

							}

						}
					}

				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error("无效的文件格式", e);
					}

					throw new Exception("无效的文件格式", e);

				} finally {
					if (jis != null) {
						try {
							jis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// A parse failure inside parseDescFile yields an empty array, and this check then
				// rejects the package.
				if (desc == null || desc.length == 0) {

					if (log.isErrorEnabled()) {
						log.error("无效的服务部署包:不含任何可用的配置描述文件");
					}
					throw new Exception("无效的服务部署包:不含任何可用的描述文件");

				} else {
					return desc;
				}
			} else {
				if (log.isErrorEnabled()) {
					log.error("无效的文件格式:不能发布目录");
				}
				throw new Exception("无效的文件格式:不能发布目录");
			}

		} else {

			if (log.isErrorEnabled()) {
				log.error("无效的文件:null");
			}
			throw new Exception("无效的文件:文件不存在");

		}

	}

	/**
	 * 获取文件扩展名
	 * 
	 * @param fileName
	 * @return
	 */
	private String getFileFix(String fileName) {

		if (fileName == null || fileName.equals("")) {
			return "";
		} else {
			// Returns the text after the last dot, e.g. wsdl/Svc.wsdl gives wsdl. With no dot,
			// lastIndexOf gives -1 and the whole name is returned.
			return fileName.substring(fileName.lastIndexOf(".") + 1);
		}

	}

	/**
	 * 解析描述文件
	 * 
	 * @param in
	 * @return
	 */
	private MetadataDesc[] parseDescFile(InputStream in) {

		Vector<MetadataDesc> v = new Vector<MetadataDesc>();

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Entity references are kept as nodes instead of being replaced by their text.
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(in);
			// Only the root element is used. Each of its element children is one service, and each
			// child of a service describes one part of it.
			NodeList nodeL = doc.getChildNodes();
			int size = nodeL.getLength();
			for (int i = 0; i < size; i++) {
				Node node = nodeL.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					NodeList childNode = node.getChildNodes();

					int cSize = childNode.getLength();

					for (int j = 0; j < cSize; j++) {

						Node nodeC = childNode.item(j);

						if (nodeC != null
								&& nodeC.getNodeType() == Node.ELEMENT_NODE) {
							MetadataDesc desc = new MetadataDesc();
							// Every service reads the archive again and gets its own new map of
							// related files.
							desc.setRelationFiles(getRelationFileByte());

							NodeList nodeL1 = nodeC.getChildNodes();

							int sizeL = nodeL1.getLength();

							// The id is read in document order and used to name the wsdl, instance
							// and in/out xsd elements, so serviceid must come first. Otherwise
							// those names start with an empty id.
							String serviceID = "";
							for (int x = 0; x < sizeL; x++) {
								Node node1 = nodeL1.item(x);
								if (node1.getNodeType() == Node.ELEMENT_NODE) {

									if (node1.getNodeName().equals(SERVICEID)) {

										serviceID = node1.getTextContent();
										desc.setServiceID(serviceID);

									} else if (node1.getNodeName()
											.equals(WSDL)) {
										WSDLElement wsdl = new WSDLElement();
										NodeList node2 = node1.getChildNodes();

										int size2 = node2.getLength();

										for (int m = 0; m < size2; m++) {
											Node nodeM = node2.item(m);
											if (nodeM.getNodeType() == Node.ELEMENT_NODE) {

												if (nodeM.getNodeName().equals(
														OPERATION)) {
													String operation = nodeM
															.getTextContent();
													wsdl.setOperation(operation);

												} else if (nodeM.getNodeName()
														.equals(FILE)) {

													String file = nodeM
															.getTextContent();
													// E.g. service S1 with the file wsdl/a.wsdl gets the
													// element name S1.wsdl.
													wsdl.setElementName(serviceID
															+ "."
															+ getFileFix(file));
													wsdl.setContent(
															getFileByte(file));

												}
												// Called after each element child with the same
												// object, so a wsdl tag with no element children
												// leaves the service without a WSDL.
												desc.setWsdl(wsdl);
											}

										}

									} else if (node1.getNodeName().equals(
											INSTANCE)) {
										InstanceElement instance = new InstanceElement();
										NodeList node3 = node1.getChildNodes();

										int size3 = node3.getLength();

										for (int n = 0; n < size3; n++) {
											Node nodeN = node3.item(n);
											if (nodeN.getNodeType() == Node.ELEMENT_NODE) {

												if (nodeN.getNodeName().equals(
														IN)) {

													String instanceIN = nodeN
															.getTextContent();

													// An empty in or out path is skipped, which leaves
													// that side of the instance null.
													if (instanceIN != null
															&& !instanceIN
																	.equals("")) {
														XMLElement inXMLElement = new XMLElement();
														inXMLElement.setType(IN);
														// E.g. service S1 with the in file xml/req.xml gets
														// the name S1_in.xml.
														inXMLElement
																.setElementName(serviceID
																		+ "_"
																		+ IN
																		+ "."
																		+ getFileFix(instanceIN));
														inXMLElement
																.setContent(getFileByte(instanceIN));
														instance.setInXMLElement(inXMLElement);

													}

												} else if (nodeN.getNodeName()
														.equals(OUT)) {
													String instanceOUT = nodeN
															.getTextContent();
													if (instanceOUT != null
															&& !instanceOUT
																	.equals("")) {
														XMLElement outXMLElement = new XMLElement();

														outXMLElement
																.setType(OUT);
														outXMLElement
																.setElementName(serviceID
																		+ "_"
																		+ OUT
																		+ "."
																		+ getFileFix(instanceOUT));
														outXMLElement
																.setContent(getFileByte(instanceOUT));
														instance.setOutXMLElement(outXMLElement);
													}
												}
												// Set after each element child with the same object;
												// it stays null if the instance tag has no element
												// children.
												desc.setInstance(instance);
											}
										}

									} else if (node1.getNodeName().equals(XSD)) {

										NodeList node4 = node1.getChildNodes();
										int size4 = node4.getLength();

										for (int k = 0; k < size4; k++) {
											Node nodeK = node4.item(k);
											if (nodeK.getNodeType() == Node.ELEMENT_NODE) {

												if (nodeK.getNodeName().equals(
														IN)) {
													String xsdIN = nodeK
															.getTextContent();
													if (xsdIN != null
															&& !xsdIN.equals("")) {
														XSDElement xsd = new XSDElement();
														xsd.setType(IN);
														xsd.setElementName(serviceID
																+ "_"
																+ IN
																+ "."
																+ getFileFix(xsdIN));
														xsd.setContent(getFileByte(xsdIN));
														// Each non-empty in, out or common entry is
														// appended, so one service can carry several XSD
														// elements.
														desc.setXsd(xsd);

													}
												} else if (nodeK.getNodeName()
														.equals(OUT)) {
													String xsdOUT = nodeK
															.getTextContent();
													if (xsdOUT != null
															&& !xsdOUT
																	.equals("")) {
														XSDElement xsd = new XSDElement();
														xsd.setType(OUT);
														xsd.setElementName(serviceID
																+ "_"
																+ OUT
																+ "."
																+ getFileFix(xsdOUT));
														xsd.setContent(getFileByte(xsdOUT));
														desc.setXsd(xsd);
													}
												} else if (nodeK.getNodeName()
														.equals(COMMON)) {

													String xsdCommon = nodeK
															.getTextContent();
													if (xsdCommon != null
															&& !xsdCommon
																	.equals("")) {
														XSDElement xsd = new XSDElement();
														xsd.setType(COMMON);
														// Common schemas are named from their own path, not
														// the service id, keeping the text before the first
														// dot. E.g. xsd/common.v2.xsd becomes
														// xsd/common.xsd, so the path must contain a dot.
														xsd.setElementName(xsdCommon
																.substring(
																		0,
																		xsdCommon
																				.indexOf("."))
																+ "."
																+ getFileFix(xsdCommon));
														xsd.setContent(getFileByte(xsdCommon));
														desc.setXsd(xsd);

													}

												}
											}
										}

									}
								}

							}
							v.add(desc);
						}
					}
				}
			}

		} catch (SAXException e) {
			// Parse and I/O errors are printed, and the services collected before the failure are
			// still returned.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return v.toArray(new MetadataDesc[v.size()]);

	}

	/**
	 * Runs getConfigurations on a fixed local archive and prints the array reference.
	 */
	public static void main(String[] args) {
		String file = "E:\\metadataTest\\SDO2FIXService_Test.zip";
		CreateMetadataDesc desc = CreateMetadataDesc.getInstance();
		MetadataDesc[] des = null;
		try {
			des = desc.getConfigurations(new File(file));
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println(des);

	}

}
