/*
 * Handles an SLA/OLA XML file pushed for one service, named by the MXSD_FILENAME header. The file
 * name, minus "_sla_ola.xml", gives the service id, and it must resolve inside the install root's
 * metadata directory. The XML is parsed into beans keyed by protocolid under "SLA" and "OLA". The
 * service's entries in the shared SGServiceSlaOlaContainer are refreshed, and the container then
 * saves to the target file. Whether or not the file already exists, the same parse, refresh and
 * save sequence runs. Any exception is printed and reported as FAILED.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.sg.SGServiceSlaOlaContainer;
import com.dc.esb.monitor.impls.client.sg.SgServiceSlaOlaBean;
import com.dc.messageclient.impl.jms.util.ByteArrayInputStream;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class LoadServiceSlaOlaInvoker implements ICompInvoker {

	private MyLog log = MyLogHelper.getFactory().getLog(LoadServiceSlaOlaInvoker.class);
	/**
	 * Resolved once per instance from the configured install root, and used both for building the
	 * target file and for the containment check.
	 */
	private String rootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "metadata";
	private static final String MXSD_FILENAME="MXSD_FILENAME";
	private static final String NODE_SLAS="slas";
	private static final String NODE_OLAS="olas";
	private static final String NODE_ATTR_PROTOCOLID="protocolid";
	private static final String NODE_ATTR_PROTOCOLVALUE="protocolvalue";

	@Override
	public byte[] invoke(byte[] body, Properties header) throws AdminServiceException {
		String filename = header.getProperty(MXSD_FILENAME);
		if(body == null || body.length == 0) {
			if(log.isDebugEnabled()){
				log.debug(filename + " 文件内容为空！");
			}
			return FAILED;
		}
		try {

			if(filename == null || "".equals(filename)){
				if(log.isDebugEnabled()){
					log.debug("文件名为空！");
				}
				return FAILED;
			}
			// "S3_sla_ola.xml" gives service id "S3". A name without that suffix is used unchanged
			// as the id.
			String serviceid = filename.replace("_sla_ola.xml", "");
			//保存文件
			File slaolaFile = new File(rootPath, filename);
			// A name such as "../x.xml" resolves outside the metadata directory and is refused
			// before anything is parsed or written.
			if(!isUnderRoot(slaolaFile)){
				if(log.isDebugEnabled()){
					log.debug(filename + " 不在元数据目录下！");
				}
				return FAILED;
			}
			// Both branches parse the new message, replace memory from it, then save, so an
			// existing file is overwritten from the container's updated state.
			if(slaolaFile.exists()){//存在文件，按新报文刷新内存并保存
				compareNewOld(body, slaolaFile, serviceid);
			} else{//不存在文件，先更新内存，后保存文件
				SAXReader reader = createReader();
				Document doc = reader.read(new ByteArrayInputStream(body));
				//sla/ola信息的实体类
				Map<String, Map<String, SgServiceSlaOlaBean>> slaolaMap = parseXml(doc);
				refreshMem(serviceid, slaolaMap);
				SGServiceSlaOlaContainer.getInstance().save(slaolaFile, serviceid);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return FAILED;
		}
		return SUCCESS;
	}

	/**
	 * 解析新的报文，以新报文刷新内存，并保存文件
	 * @param serviceid
	 * @param body
	 * @throws DocumentException 
	 * @throws IOException 
	 */
	private void compareNewOld(byte[] body, File slaolaFile, String serviceid) throws DocumentException, IOException, SAXException {
		//读取新的报文
		SAXReader newreader = createReader();
		InputStream is = new ByteArrayInputStream(body);
		Document doc = newreader.read(is);
		//sla/ola信息的实体类
		Map<String, Map<String, SgServiceSlaOlaBean>> slaola = parseXml(doc);
		refreshMem(serviceid, slaola);
		SGServiceSlaOlaContainer.getInstance().save(slaolaFile, serviceid);
	}

	/**
	 * The trailing separator keeps sibling directories out: with root ".../metadata", a path like
	 * ".../metadata2/a.xml" does not match the prefix.
	 */
	private boolean isUnderRoot(File file) throws IOException {
		String base = new File(rootPath).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	//不解析外部实体和外部DTD
	private SAXReader createReader() throws SAXException {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader;
	}
	
	/**
	 * Direct children named "slas" or "olas" fill the "SLA" and "OLA" keys, and other element
	 * names are ignored. Each child needs both protocolid and protocolvalue, otherwise it is
	 * skipped, and a repeated protocolid keeps the last one. For example, <slas><x protocolid="p1"
	 * protocolvalue="10"/></slas> gives {"SLA":{"p1":bean(p1,10)}}. A section with no children
	 * adds no key.
	 */
	private Map<String, Map<String, SgServiceSlaOlaBean>> parseXml(Document doc){
		Map<String, Map<String, SgServiceSlaOlaBean>> slaolaMap = new HashMap<>();
		//获取根节点
		Element rootElm = doc.getRootElement();
		//sla, ola同级别
		List<Element> slaola = rootElm.elements();
		if (slaola != null && slaola.size() > 0) {
			for (Element ele : slaola) {
				if(NODE_SLAS.equals(ele.getName())){//处理所有sla节点
					//sla下面为一个个具体的sla节点
					List<Element> slas = ele.elements();
					if(slas !=null && slas.size() >0){
						//sla实体对象集合
						Map<String, SgServiceSlaOlaBean> slaMap = new HashMap<>();
						for (Element sla : slas) {
							String protocolid=null;
							String protocolvalue=null;
							Attribute attr = sla.attribute(NODE_ATTR_PROTOCOLID);
							if(attr != null) {//获取协议id
								protocolid=attr.getValue();
								Attribute attr1 = sla.attribute(NODE_ATTR_PROTOCOLVALUE);
								if(attr1 != null) {//获取协议值
									protocolvalue = attr1.getValue();
									SgServiceSlaOlaBean slabean = new SgServiceSlaOlaBean();
									slabean.setProtocolid(protocolid);
									slabean.setProtocolvalue(protocolvalue);
									slaMap.put(protocolid, slabean);
								}
							}
						}
						// The key is added even if every child lacked attributes; that empty map
						// is then treated like a missing section and clears the service's SLA
						// entries.
						slaolaMap.put("SLA", slaMap);
					}
				} else if (NODE_OLAS.equals(ele.getName())) {//处理所有ola节点
					List<Element> olas = ele.elements();
					if(olas != null && olas.size()>0){
						//ola实体对象集合
						Map<String, SgServiceSlaOlaBean> olaMap = new HashMap<>();
						for (Element sla : olas) {
							String protocolid=null;
							String protocolvalue=null;
							Attribute attr = sla.attribute(NODE_ATTR_PROTOCOLID);
							if(attr != null) {
								protocolid=attr.getValue();
								Attribute attr1 = sla.attribute(NODE_ATTR_PROTOCOLVALUE);
								if(attr1 != null) {
									protocolvalue = attr1.getValue();
									SgServiceSlaOlaBean olabean = new SgServiceSlaOlaBean();
									olabean.setProtocolid(protocolid);
									olabean.setProtocolvalue(protocolvalue);
									olaMap.put(protocolid, olabean);
								}
							}
						}
						slaolaMap.put("OLA", olaMap);
					}
				}
			}
		}
		return slaolaMap;
	}
	
	/**
	 * Handles SLA and OLA independently. A non-empty map pushes each bean to the container by
	 * service id, and a missing or empty one clears that kind for the service. So a message with
	 * only slas also wipes the service's OLA entries.
	 */
	private void refreshMem(String serviceid, Map<String, Map<String, SgServiceSlaOlaBean>> slaola){
		//内存操作对象
		SGServiceSlaOlaContainer slaolaContainer = SGServiceSlaOlaContainer.getInstance();
		// parseXml always returns a map, so this guard holds for every caller in this class.
		if(slaola != null) {
			//更新sla
			Map<String, SgServiceSlaOlaBean> sla = slaola.get("SLA");
			//新的有，更新内存
			if(sla != null && sla.size()>0){
				Set<Map.Entry<String, SgServiceSlaOlaBean>> entrySet = sla.entrySet();
				for (Map.Entry<String, SgServiceSlaOlaBean> one : entrySet) {
					SgServiceSlaOlaBean value = one.getValue();
					slaolaContainer.updateSlaOla(serviceid, value, "SLA");
				}
			} else {
				//新的为空，删除sla内存
				slaolaContainer.clearSla(serviceid);
			}

			//更新ola
			Map<String, SgServiceSlaOlaBean> ola = slaola.get("OLA");
			if(ola != null && ola.size()>0){//新的有，更新内存
				Set<Map.Entry<String, SgServiceSlaOlaBean>> entrySet = ola.entrySet();
				for (Map.Entry<String, SgServiceSlaOlaBean> one : entrySet) {
					SgServiceSlaOlaBean value = one.getValue();
					slaolaContainer.updateSlaOla(serviceid, value, "OLA");
				}
			} else {
				//新的为空，删除ola内存
				slaolaContainer.clearOla(serviceid);
			}
		}
	}
	
	/**
	 * A standalone driver that points ESBConfig at a local configuration root, reads an XML file
	 * into bytes and calls invoke with MXSD_FILENAME set, so the service id becomes "S3".
	 */
	public static void main(String[] args) throws Exception {
		String path = "E:\\ESB_DEP\\0826\\SmartESB\\configs\\in_conf";
		ESBConfig.setRoot(path);
		LoadServiceSlaOlaInvoker service_sla_ola = new LoadServiceSlaOlaInvoker();
		Properties header = new Properties();
		header.setProperty(MXSD_FILENAME, "S3_sla_ola.xml");
		File f = new File("E:\\S2_sla_ola.xml");
		InputStream is = new FileInputStream(f);
		int available = is.available();
		byte[] b = new byte[available];
		is.read(b);
		is.close();
		service_sla_ola.invoke(b, header);
	}
	
}
