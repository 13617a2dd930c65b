/*
 * Reads an IDE adapter configuration XML from a stream into a dom4j document, for example the .adp
 * entry of a zip, then rebuilds the node chain from its join-line elements and walks it. prepare
 * builds nodeOrder, a from-to map whose extra key "begin" points at the start node, plus lookup
 * tables of adapter types and address IDs. parse and parseProtocol each call prepare first, then
 * follow nodeOrder from the start node. The start node's type decides whether the config is a
 * service or an adapter, which changes how protocol, router and business nodes fill the adapter
 * list and whether the data adapter direction is "OUT" or "IN".
 */
package com.dc.esb.monitor.importIDE;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.util.PAddressUtil;
import com.dc.esb.monitor.importIDE.parser.IProtocolParser;
import com.dc.esb.monitor.importIDE.parser.ParserManager;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.renribex.impls.esb.admin.config.beans.PAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConfigParse {
	
//	文件的一般结构如下
//	<?xml version="1.0" encoding="UTF-8"?>
//	<modeler>
//	<model ide-version-num="!@#/**/3.6"/>
//	    <node modelName="ESBStart" nodeName="开始......" shortNodeName="A">
//	        <property name="isLogic">false</property>
//	        <property name="type">buss</property> ->proxy,
//	        <property name="serviceName">service3</property>
//	    </node>
//	....
//	<node modelName="ESBCFGJoinLine" nodeName="&lt;修改连接线&gt;">
//	        <property name="fromComp">begin</property>
//	        <property name="toComp">_endnode_</property>
//	</node>
	static MyLog logger = MyLogHelper.getFactory().getLog(ConfigParse.class);
	
	private Document doc;
	
	/**
	 * Each from key holds one value, so a node with two outgoing lines keeps only the last one
	 * read.
	 */
	private Hashtable<String,String> nodeOrder;  // 节点执行顺序
	/**
	 * Synthetic key under which prepare records the start node; every walk of nodeOrder begins
	 * here.
	 */
	private String firstNode = "begin"; 		
	/**
	 * Set by parse from the start node's "type" property, and read by parseAdapter.
	 */
	private boolean isService = false ;         // 是服务还是适配器
	/**
	 * Adapter name to adapter type, with "OTHER" where the service reports none.
	 */
	private Hashtable<String,String> adapterTypes;
	/**
	 * Address name to address ID, used to turn router InAddress and OutAddress names into IDs.
	 */
	private Hashtable<String,String> allAddress;
	
	/**
	 * On any read failure the error is logged and doc stays null; the stream is closed in every
	 * case, so callers cannot reuse it.
	 */
	public ConfigParse(InputStream ideConfig) {
		SAXReader reader = new SAXReader();
		Document doc = null;
		try {
			// 禁止加载外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			 doc = reader.read(new InputStreamReader(ideConfig,"UTF-8"));
		} catch (Exception e1) {
			logger.error("",e1);
		} finally {
			if(ideConfig != null) {
				try {
					ideConfig.close();
				} catch (IOException e) {
					logger.error("Closeing zipFile error",e);
				}
			}
		}
		this.doc = doc;
	}
		
	/**
	 * Each call rebuilds nodeOrder and both lookup tables, so it must run before getOrder or any
	 * walk of the chain.
	 */
	public void prepare() throws Exception {
		nodeOrder = new Hashtable<String,String>();
		
		// 初始化 节点执行顺序
		List nodes = ParserUtil.getNodeByModelName(this.doc,"ESBCFGJoinLine");
		Set<String> fromKeys = new HashSet<String>();
		Set<String> toKeys = new HashSet<String>();
		for(Iterator it = nodes.iterator();it.hasNext();) {
			Element line = (Element)it.next();
			String from = ParserUtil.getChildPropertyValue(line, "fromComp");
			String to = ParserUtil.getChildPropertyValue(line, "toComp");
			this.nodeOrder.put(from, to);			
			fromKeys.add(from);
			toKeys.add(to);			
		}
		// 获得第一个节点 
		fromKeys.removeAll(toKeys);
		if(fromKeys.isEmpty()) {			
			logger.error("this ide config is error, there is no start node");
			throw new Exception("this ide config is error, there is no start node");
		}
		// If several candidates remain, only the first in HashSet iteration order is kept, and
		// that order does not follow the order of the lines.
		for(Iterator<String> it = fromKeys.iterator();it.hasNext();){
			this.nodeOrder.put(firstNode, it.next());
			break;
		}
		
		// A start node of any model other than ESBStart rejects the config.
		Element node = ParserUtil.getNodeByName(this.doc, this.nodeOrder.get(firstNode));
		if(!"ESBStart".equals(node.attributeValue("modelName"))) {
			throw new Exception("the start node must be ESBStart");
		}
		
		logger.debug("adapter sequence is : " + this.getOrder());		 
		
		// 全部适配器 及其类型
		List<Service> adaptertype= new SvcMngAdaptor().getBussAdaptorServices();
		adaptertype.addAll(new SvcMngAdaptor().getChannelAdaptorServices());
		adapterTypes = new Hashtable<String,String>();
		for(Service s :adaptertype){
			if(s.getAdapterType() == null || "".equals(s.getAdapterType())) {
				this.adapterTypes.put(s.getName(), "OTHER");
			} else {
				this.adapterTypes.put(s.getName(), s.getAdapterType());
			}
		}
		
		// 全部地址
		this.allAddress = new Hashtable<String,String>();
		List<PAddress> all = PAddressUtil.getAllAddress();
		for(PAddress address : all) {
			// Addresses sharing a name keep the ID of the last one listed.
			this.allAddress.put(address.getName(), address.getID());
		}
		
	}
	
	public ParseResult parse() throws Exception {		
		this.prepare();
		
		ParseResult result = new ParseResult();
		// 通讯服务 及其 适配
		ChannelBean bean = new ChannelBean();
		List<Protocol> protocols = new ArrayList<Protocol>();
		List<Service> adapters = new ArrayList<Service>();
		
		Element node = ParserUtil.getNodeByName(this.doc, this.nodeOrder.get(firstNode));
		// Only "service" marks a service; any other value is an adapter, and only adapters read
		// the isLogic flag.
		this.isService= "service".equals(ParserUtil.getChildPropertyValue(node,"type"));
		result.setService(isService);
		if(!isService) {
			result.setLogic("true".equals(ParserUtil.getChildPropertyValue(node,"isLogic")));	
		}
		// 服务名称
		String serviceName = ParserUtil.getChildPropertyValue(node,"serviceName");
		bean.setName(serviceName);
		
		// 后续
		String nextNode = this.nodeOrder.get(firstNode);
		while((nextNode = this.nodeOrder.get(nextNode)) != null) {
			node = ParserUtil.getNodeByName(this.doc, nextNode);
			logger.debug("begin to parse node : " +ParserUtil.getNodeName(node));
			if("protocol".equalsIgnoreCase(ParserUtil.getChildPropertyValue(node,"serviceType"))) {
				// The skip happens before any parser runs, so a skipped protocol adds nothing to
				// either list.
				if (!isService  && protocols.size() > 0 && protocols.get(0).getCurProtocol().getMode() != 1) { //适配器仅在首个协议模式为1时解析后续协议
					continue;
				}
				String type = ParserUtil.getChildPropertyValue(node, "protocolName");

				IProtocolParser parser = ParserManager.getInstance().getProtocolParser(type);
				Protocol p  = parser.parse(node);
				// For a non-logic adapter each protocol also becomes a PROTOCOL adapter named by
				// its ID.
				if(!isService) {		
					// 增加协议
					protocols.add(p);
					// 增加协议适配
					if(! result.isLogic()){
						Service s = new Service();
						s.setName(p.getID());
						s.setAdapterType("PROTOCOL");
						adapters.add(s);						
					}
					
				}else{
					// For a service the list gets the protocol adapter, then the service itself
					// after only the first protocol; protocols P1 and P2 give P1, service, P2.
					Service ps = new Service();
					ps.setName(p.getID());
					ps.setAdapterType("PROTOCOL");
					adapters.add(ps);
					// 增加服务适配
					if(protocols.size() == 0) {
						Service s = new Service();
						s.setName(serviceName);						
						adapters.add(s);
					}
					// 增加协议
					protocols.add(p);				
								
				}
			} else if ("router".equalsIgnoreCase(ParserUtil.getChildPropertyValue(node,"serviceType"))) {
				// For a service parseAdapter adds nothing here, but the router settings still go
				// into the result and the channel bean.
				parseAdapter(node,adapters);
				this.parseRouterConfig(node,result,bean);
			} else if("other".equalsIgnoreCase(ParserUtil.getChildPropertyValue(node,"serviceType"))) {			
				parseAdapter(node,adapters);				
			} else if("buss".equalsIgnoreCase(ParserUtil.getChildPropertyValue(node,"serviceType"))) {			
				parseAdapter(node,adapters);	
				// A business node whose type is proxy marks the whole result as a proxy service.
				if("proxy".equalsIgnoreCase(ParserUtil.getChildPropertyValue(node,"type"))){
					result.setProxyService(true);
				}
			} else {				
				throw new Exception("not support  serviceType");
			}			
			logger.debug("end to parse node : " +ParserUtil.getNodeName(node));
		}
		// A service config always ends with the service in its adapter list, added at the end only
		// when contains does not find it.
		if(isService) {
			Service s = new Service();
			s.setName(serviceName);
			if(!adapters.contains(s)) {
				adapters.add(s);
			}
			bean.setDataAdapterBean(new DataAdapterBean(bean.getName(),adapters,"OUT"));
		} else {
			bean.setDataAdapterBean(new DataAdapterBean(bean.getName(),adapters,"IN"));
		}
		
		result.setService(bean);
		result.setProtocols(protocols);
		return result;
	}
	
	/**
	 * Routers are named by routerName and other nodes by serviceName; names missing from
	 * adapterTypes get "OTHER".
	 */
	private void parseAdapter(Element node,List<Service> adapters) {
		Service adapter = new Service();
		if ("router".equalsIgnoreCase(ParserUtil.getChildPropertyValue(node,"serviceType"))) {
			if(isService) {
				return ;
			}
			adapter.setName(ParserUtil.getChildPropertyValue(node,"routerName"));					
		} else {
			adapter.setName(ParserUtil.getChildPropertyValue(node,"serviceName"));					
		}
		String adapterType = this.adapterTypes.get(adapter.getName());
		if(adapterType == null) {
			adapterType = "OTHER";
		} 
		adapter.setAdapterType(adapterType);
		adapters.add(adapter);					
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException on a missing or non-numeric sessionCount; an
	 * address name not in allAddress leaves In or Out null. The same channel passed in is
	 * returned.
	 */
	private ChannelBean parseRouterConfig(Element node,ParseResult result, ChannelBean channel)  throws Exception{
		result.setRouterParameter(ParserUtil.getChildPropertyValue(node,"serviceName"));		
		channel.setSessioncount(Integer.parseInt(ParserUtil.getChildPropertyValue(node,"sessionCount")));
		channel.setDeliveryMode(ParserUtil.getChildPropertyValue(node, "DeliveryModel"));
		channel.setIn(this.allAddress.get(ParserUtil.getChildPropertyValue(node,"InAddress")));
		channel.setOut(this.allAddress.get(ParserUtil.getChildPropertyValue(node,"OutAddress")));		
		return channel;
	}
	
	
	
	
	/**
	 * Joins the chain with "-->" and trims the last separator; begin to A to B gives "A-->B", and
	 * a chain with no successor gives "".
	 */
	public String getOrder() {
		String nextNode = firstNode;
		StringBuffer order = new StringBuffer();
		while((nextNode = this.nodeOrder.get(nextNode)) != null) {
			order.append(nextNode + "-->");
		}
		if(order.length() > 0) {
			return order.substring(0, order.length() - 3);
		}
		
		return "";
		
	}
	
	/**
	 * Runs parseProtocol on the .adp entry of a local zip, printing any failure.
	 */
	public static void main(String[] args) {
		String file = "d:/ggg.zip";
	
		try {
			ConfigParse parse = new ConfigParse(ConfigParse.getConfigInputSteam(new File(file)));	
			parse.parseProtocol();
		}	catch(Exception e){
			e.printStackTrace();
		}		
	
		
	}
	
	/**
	 * Walks the same chain but handles only protocol nodes, converting each through the binding
	 * parser for its protocol type and logging the config; other node types are passed over
	 * without the check parse makes.
	 */
	public void parseProtocol() throws Exception{
		this.prepare();
		
		// 后续
		String nextNode = firstNode;
		while((nextNode = this.nodeOrder.get(nextNode)) != null) {
			Element node = ParserUtil.getNodeByName(this.doc, nextNode);
			if("protocol".equalsIgnoreCase(ParserUtil.getChildPropertyValue(node,"serviceType"))) {
				logger.debug("begin to parse node : " +ParserUtil.getNodeName(node));
				String type = ParserUtil.getChildPropertyValue(node, "protocolName");

				IProtocolParser parser = ParserManager.getInstance().getProtocolParser(type);
				Protocol p  = parser.parse(node);				
				ProtocolBind pb = (ProtocolBind)BindParserFactory.getInstance().getParser(p.getType()).transform(p);	
				logger.debug(pb.getConfig());
				logger.debug("end to parse node : " +ParserUtil.getNodeName(node));
			} 
		}
	}
	
	/**
	 * Returns a stream for the first entry ending in ".adp" in the zip's entry order, or null when
	 * there is none.
	 */
	public static InputStream getConfigInputSteam(File zipFile) throws IOException{		
		InputStream result = null;
		ZipFile zip = new ZipFile(zipFile);
		Enumeration<? extends ZipEntry> configs = zip.entries();
		while(configs.hasMoreElements()){
			ZipEntry fileEntry = configs.nextElement();
			if(fileEntry.getName().endsWith(".adp")) {
				result = zip.getInputStream(fileEntry);
				break;
			}						
		}
		return result;
	}
	
	/**
	 * Reads from the stream's current position and copies the first .adp entry byte by byte into
	 * memory; entries up to it are consumed, and an empty stream is returned when none is found.
	 */
	public InputStream getConfigInputSteam(ZipInputStream zipFile) throws IOException{
		ZipEntry fileEntry = null;
		ByteArrayOutputStream outEntry = new ByteArrayOutputStream();

		while((fileEntry = zipFile.getNextEntry()) != null) {

			if(fileEntry.getName().endsWith(".adp")) {
				int c = -1;
				while((c = zipFile.read()) != -1) {
					outEntry.write(c);
				}
				
				break;
			}		
		}
  	
		return new ByteArrayInputStream(outEntry.toByteArray());
		
	}
}
