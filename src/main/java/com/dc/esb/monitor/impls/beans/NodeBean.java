/*
 * Holds one monitored node's settings as two name-to-PropertyBean maps: a visible map for ordinary
 * settings, and a hidden map for keys starting with "inner.", the node type, the location and the
 * default service name. The static getPropNames builds the default property templates for a
 * node-type bitmask. It then overlays entries from an optional XML file in the install root's conf
 * directory, where an extension entry replaces a default of the same name. Node status is probed
 * by ping and then telnet to the hidden IP and port, and the result is cached until refresh is
 * called.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.NodeSvc;
import com.dc.esb.monitor.impls.util.DetectorTool;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NodeBean {
	private static MyLog log = MyLogHelper.getFactory().getLog(NodeBean.class);
	/**
	 * Element and attribute names read from the extension XML; each is matched ignoring case.
	 */
	private static final String NODE_EXT_PROP	= "property";
	private static final String NODE_EXT_PROP_NAME	= "name";
	private static final String NODE_EXT_PROP_DEFVALUE	= "defaultValue";
	private static final String NODE_EXT_PROP_NODETYPE	= "nodeType";
	private static final String NODE_EXT_PROP_DESC	= "description";
	private static final String NODE_EXT_PROP_ISSTATIC	= "isStatic";
	
	//节点参数
	public static final  String NODE_NODEID		= "inner.node.nodeid";
	public static final  String NODE_IP         = "inner.node.ip";//用于存放节点的IP地址
	public static final  String NODE_PORT       = "inner.node.port";
	
	public static final  String NODE_IN         = "inner.node.in";
	public static final  String NODE_OUT        = "inner.node.out";

	public static final  String NODE_DESC       = "inner.node.desc";
    public static final  String NODE_TYPE       = "node.type"; //节点类型
	
    public static final  String NODE_PRINCIPAL 	= "java.naming.security.principal";           //用户名称
	public static final  String NODE_DEFAUT_SVC_NAME 	= "com.renribex.esb.client.service.name";  //默认服务名称
	public static final  String NODE_POOL_SIZE    = "thread_pool_size";
	public static final  String NODE_ENCRYPT =	"encrypt";
	
	public static final  String NODE_AUTH = "java.naming.security.authentication"; //身份认证方式
	public static final  String NODE_INVOKER	 = "com.renribex.esb.client.service.invoker";       //服务调用代理类	
	public static final  String NODE_SESSIONCOUNT  =   "inner.sessioncount";
	public static final  String NODE_DELIVERYMODE   =   "inner.deliverymode";
	
	public static final  String NODE_SENDER_IMPL	 = "com.renribex.messageSender.impl"; //消息发送器
	public static final  String NODE_RECV_IMPL		 = "com.renribex.messageReceiver.impl";  //消息接收器
	public static final  String NODE_FLOW_DISPATCH_IMPL		 = "esb.flowcontrol.impl"; 
	public static final  String NODE_JURNALLOG_IMPL		 = "esb.journallog.impl"; 
	
	/**
	 * Status codes returned by getNodeStatus: 0 unreachable, 1 reachable but port closed, 2
	 * running.
	 */
	public static final  int    NODE_STATUS_UNREACHABLE	  = 0;
	public static final  int    NODE_STATUS_RUNNING   	  = 2; 
	public static final  int    NODE_STATUS_STOP  	    	  = 1;
	
	//was专用参数
	public static final  String NODE_WAS_PROFIX		 	 = "profix";
	public static final  String NODE_CREDENTIALS		 = "java.naming.security.credentials";
	
	public static final  String NODE_TOKEN_ENABLED		 = "esb.container.token";
	public static final  String NODE_TRANS_LOG		 = "esb.container.translog";
	
	public static final String NODE_SLEEP_TIME = "SLEEP_TIME";//监听器最大等待时间(毫秒)
	public static final String NODE_MESSAGE_BUFFER_SIZE = "message_buffer_size";//消息缓冲区容量
	public static final String NODE_FAULT_SVC = "esb.container.faultservice";
	public static final String NODE_LOAD_META = "esb.container.metadata.load";
	
	
	//公有属性集合
	public static List<PropertyBean> getPropNames(int type){
		// Type is a bitmask: bit 1 adds fault isolation, flow dispatch and monitor entries, and
		// either bit 1 or bit 2 adds the journal, token, translog and metadata entries; for
		// example type 3 gets all of them.
		List<PropertyBean> names=new ArrayList<PropertyBean>();
		names.add(new PropertyBean(NODE_PRINCIPAL, "mqm", true,"MQ用户名"));
		names.add(new PropertyBean(NODE_AUTH, "simple", true,"MQ身份认证"));
		names.add(new PropertyBean(NODE_ENCRYPT, "false", true,"安全模块开关"));
		names.add(new PropertyBean(NODE_POOL_SIZE, "10", true,"默认线程池大小"));
		names.add(new PropertyBean(NODE_SLEEP_TIME, "20000", true,"监听器最大等待时间(ms)"));
		names.add(new PropertyBean(NODE_WAS_PROFIX, "com.ibm.ws.naming", true,"WAS的消息服务对象JNDI前缀"));
		names.add(new PropertyBean(NODE_CREDENTIALS, "mqm", true,"JDNI访问资证"));
		names.add(new PropertyBean(NODE_SENDER_IMPL, "com.renribex.impls.esb.communication.MQMessageSenderImpl", true,"Level0消息发送实现"));
		names.add(new PropertyBean(NODE_RECV_IMPL, "com.renribex.impls.esb.communication.MQMessageReceiverImpl", true,"Level0消息监听实现"));
		names.add(new PropertyBean(NODE_MESSAGE_BUFFER_SIZE, "10", true,"消息缓冲区最大深度"));
		
		if((type&1)==1){
			names.add(new PropertyBean(NODE_FAULT_SVC, "true", true,"是否参与故障隔离"));
			names.add(new PropertyBean(NODE_FLOW_DISPATCH_IMPL, "com.dc.esb.flowcontrol.impl.client.ClientDispatch", true,"默认流控调度实现"));
			names.add(new PropertyBean( "monitor.data.collect.local.port", "2231", true,"ESB本地供monitorapp抽取数据的端口"));
			names.add(new PropertyBean( "monitor.server.ip", "127.0.0.1", true,"monitorApp应用ip"));
			names.add(new PropertyBean("monitor.server.port", "8787", true,"monitorApp接收ESB主动推送的消息端口"));
		}
		// Exactly one invoker entry is added, chosen in the order bit 2, bit 1, bit 8, else the
		// mock handler; for type 3, bit 2 wins, so the provider listener is used.
		if((type&2)==2){
			names.add(new PropertyBean(NODE_INVOKER, "com.dc.esb.container.adaptor.ESBProviderListener", true,"消息分发处理器"));	
		}else if((type&1)==1){
			names.add(new PropertyBean(NODE_INVOKER, "com.dc.esb.container.adaptor.ESBConsumerListener", true,"消息分发处理器"));
		}else if((type&8)==8){
			names.add(new PropertyBean(NODE_INVOKER, "com.dc.esb.flowcontrol.impl.FlowcontrolHandler", true,"消息分发处理器"));
		}else{
			names.add(new PropertyBean(NODE_INVOKER, "com.dc.esb.monitor.impls.server.MockProviderHandler", true,"消息分发处理器"));
		}
		
		if((type&1)==1||(type&2)==2){
			names.add(new PropertyBean(NODE_JURNALLOG_IMPL, "com.dc.esb.journallog.impls.SendjournalLog", true,"日志流水默认实现"));		
			names.add(new PropertyBean(NODE_TOKEN_ENABLED, "false", true,"是否启用流量控制(true/false)"));
			names.add(new PropertyBean(NODE_TRANS_LOG, "false,false", true,"是否启用日志(true/false)"));
			names.add(new PropertyBean(NODE_LOAD_META, "true", true,"是否在启动时加载元数据(true/false)"));
		}
		
		// Any extension loading failure is logged and swallowed, so the caller still gets the
		// defaults plus any extension entries added before the failure.
		try{
			/**
			 * 增加节点扩展属性
			 */
			loadExtendsProp(names,type);
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("节点扩展属性加载异常:"+e,e);
			}
		}
		return names;
	}
	
	/**
	 * 加载节点扩展属性
	 */
	private static void loadExtendsProp(List<PropertyBean> names,int type) throws SAXException, IOException, ParserConfigurationException {
		FileInputStream in=null;
		try{
			// The file is optional; a missing path or a directory only logs and keeps the
			// defaults.
			File file=new File(ESBConfig.getConfig().getInstallRoot()+File.separator+"conf"+File.separator+"node_extend_properties.xml");
			if(file==null||!file.exists()||!file.isFile()){
				if(log.isInfoEnabled()){
					log.info("未找到节点扩展属性配置文件,忽略加载");
				}
				return;
			}
			in=new FileInputStream(file);
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			//不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element element=factory.newDocumentBuilder().parse(in).getDocumentElement();
			// The stream is closed right after parsing; the finally block closes it again, which
			// is harmless for a file stream.
			in.close();
			NodeList nlist=element.getChildNodes();
			// Only direct children of the root element named property, in any case, are
			// considered; deeper elements are ignored.
			for(int i=0;i<nlist.getLength();i++){
				Node item=nlist.item(i);
				if(item.getNodeType()==Node.ELEMENT_NODE&&NODE_EXT_PROP.equalsIgnoreCase(item.getNodeName())){
					PropertyBean pb=parseExtProp(item,type);
					if(pb!=null){
						/**
						 * 当有相同属性，优先加载扩展属性，删除非扩展属性
						 */
						replace(pb,names);
						// replace drops the first same-name entry, so the extension entry ends up
						// at the end of the list; if the file repeats a name, the later entry
						// wins.
						names.add(pb);
					}
				}
			}
		}finally{
			if(in!=null)
				in.close();
		}
	}
	
	/**
	 * 删除非扩展属性
	 */
	private static void replace(PropertyBean pb, List<PropertyBean> names) {
		// Returns without change when the list or the bean is null.
		if(names==null||names.size()<0||pb==null)
			return;
		for(PropertyBean pb1:names){
			if(pb.getName().equals(pb1.getName())){
				// The break right after removal stops the for-each before its iterator advances
				// past a modified list.
				names.remove(pb1);
				break;
			}
		}
	}
	
	private static boolean hasExistsProp(PropertyBean pb,List<PropertyBean> names) {
		if(names==null||names.size()>0)
			return false;
		for(PropertyBean pb1:names){
			if(pb.getName().equals(pb1.getName())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a bean from the name, defaultValue, nodeType, description and isStatic attributes,
	 * and accepts it only if nodeType covers every bit of matchType: nodeType 3 with matchType 1
	 * gives 3&1=1 and is kept, while nodeType 1 with matchType 3 gives 1, not 3, and is skipped. A
	 * non-numeric nodeType throws NumberFormatException, which stops the whole extension load.
	 */
	private static PropertyBean parseExtProp(Node item,int matchType) {
		if(item==null)
			return null;
		String propName="",defaultValue="",desc="";
		boolean isStatic=false;
		// -2 marks "not declared"; an element without nodeType is skipped.
		int nodeType=-2;
		NamedNodeMap nnm=item.getAttributes();
		if(nnm!=null){
			int l=nnm.getLength();
			for(int i=0;i<l;i++){
				Node node=nnm.item(i);
				if(node.getNodeType()==Node.ATTRIBUTE_NODE){
					String nodeName=node.getNodeName();
					String nodeValue=node.getNodeValue();
					if(NODE_EXT_PROP_NAME.equalsIgnoreCase(nodeName))
						propName=nodeValue;
					else if(NODE_EXT_PROP_DEFVALUE.equalsIgnoreCase(nodeName))
						defaultValue=nodeValue;
					else if(NODE_EXT_PROP_NODETYPE.equalsIgnoreCase(nodeName))
						nodeType=Integer.parseInt(nodeValue);
					else if(NODE_EXT_PROP_DESC.equalsIgnoreCase(nodeName))
						desc=nodeValue;
					else if(NODE_EXT_PROP_ISSTATIC.equalsIgnoreCase(nodeName))
						isStatic=Boolean.parseBoolean(nodeValue);
				}
			}
			if(nodeType==-2)/** 必须声明支持的节点类型*/
				return null;

			if((matchType&nodeType)==matchType){
				PropertyBean pb=new PropertyBean(propName, defaultValue, isStatic, desc);
				return pb;
			}else{
				if(log.isInfoEnabled()){
					log.info("忽略加载扩展属性["+propName+"],类型不匹配："+nodeType+"/"+matchType);
				}
			}
		}
		return null;
	}

	/**
	 * The default service name is seeded from location before the loop, so a matching key in prop
	 * overrides it. Node type and location are written after the loop, so they always override
	 * prop.
	 */
	public NodeBean(String location,int type,Properties prop){
		this.location=location;
		this.type=type;
		hiddenProps.put(NODE_DEFAUT_SVC_NAME, new PropertyBean(NODE_DEFAUT_SVC_NAME,location,true,"节点默认服务名"));
		if((null != prop) && (prop.size() > 0)){  
			Iterator keys = prop.keySet().iterator();
			while(keys.hasNext()){
				String key = String.valueOf(keys.next());
				String value = prop.getProperty(key);
				PropertyBean bean = new PropertyBean(key,value,false,"");
				// Routing rule shared with the map constructor: inner.* keys, node.type, location
				// and the default service name key, the last three ignoring case, go to the hidden
				// map.
				if(key.startsWith("inner.") || key.equalsIgnoreCase(NodeBean.NODE_TYPE) ||
						key.equalsIgnoreCase("location") || key.equalsIgnoreCase(NODE_DEFAUT_SVC_NAME)){
					hiddenProps.put(key,bean);					
				} else {
					props.put(key,bean);
				}
			}				
		}
		hiddenProps.put(NODE_TYPE, new PropertyBean(NODE_TYPE,String.valueOf(type),false,""));
		hiddenProps.put("location", new PropertyBean("location",location,false,""));
	}
	
	
	/**
	 * Unlike the Properties constructor, all three fixed entries are written first, so matching
	 * keys in the given map override them; the given PropertyBean instances are stored themselves.
	 */
	public NodeBean(String location,int nodeType,Map<String, PropertyBean> properties){
		this.type=nodeType;
		this.location=location;
		hiddenProps.put(NODE_DEFAUT_SVC_NAME, new PropertyBean(NODE_DEFAUT_SVC_NAME,location,true,"节点默认服务名"));
		hiddenProps.put(NODE_TYPE, new PropertyBean(NODE_TYPE,String.valueOf(type),false,""));
		hiddenProps.put("location", new PropertyBean("location",location,false,""));
		if((null != properties) && (properties.size() > 0)){
			Iterator<String> it = properties.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				if(key.startsWith("inner.") || key.equalsIgnoreCase(NodeBean.NODE_TYPE) ||
						key.equalsIgnoreCase("location") || key.equalsIgnoreCase(NODE_DEFAUT_SVC_NAME))
					hiddenProps.put(key,properties.get(key));
				else 
					props.put(key,properties.get(key));
			}	
		}
	}
	
	/**
	 * Ordinary settings; the map returned by getProps.
	 */
	private Map<String,PropertyBean> props =new HashMap<String,PropertyBean>();
	
	/**
	 * Internal settings such as IP, port, in, out and node id, read by the dedicated getters.
	 */
	private Map<String,PropertyBean> hiddenProps =new HashMap<String,PropertyBean>();
	
	private String location;
	
	private int type;
	
	/**
	 * An existing bean is updated in place, so holders of that bean see the new value; otherwise a
	 * new bean marked static is stored.
	 */
	public void setIn(String inAddressID){
		if(hiddenProps.get(NODE_IN)!=null){
			hiddenProps.get(NODE_IN).setValue(inAddressID);
		}else{
			hiddenProps.put(NODE_IN, new PropertyBean(NODE_IN,inAddressID,true,""));
		}
	}
	
	public void setOut(String outAddressID){
		if(hiddenProps.get(NODE_OUT)!=null){
			hiddenProps.get(NODE_OUT).setValue(outAddressID);
		}else{
			hiddenProps.put(NODE_OUT, new PropertyBean(NODE_OUT,outAddressID,true,""));
		}
	}
	
	/**
	 * Writes to hiddenProps, where getNodeID reads it.
	 */
	public void setNodeID(String nodeID){
		if(hiddenProps.get(NODE_NODEID)!=null){
			hiddenProps.get(NODE_NODEID).setValue(nodeID);
		}else{
			hiddenProps.put(NODE_NODEID, new PropertyBean(NODE_NODEID,nodeID,true,""));
		}
	}
	
	public String getLocation(){
		return location;
	}
	
	public int getType(){
		return type;
	}
	
	/**
	 * 获取需要保存的属性，包括所有的node.type/location等属性
	 */
	public Map<String,PropertyBean> getSaveProps(){
		// Returns a new map holding the visible entries plus node type and default service name;
		// the service name bean is also stored under the client location key. Other hidden entries
		// such as IP and port are left out, and the beans are shared, not copied.
		Map<String,PropertyBean> p = new HashMap<String,PropertyBean>();
		p.putAll(props);
		p.put(NODE_TYPE, hiddenProps.get(NODE_TYPE));
		p.put(NODE_DEFAUT_SVC_NAME, hiddenProps.get(NODE_DEFAUT_SVC_NAME));
		p.put("com.renribex.esb.client.location", hiddenProps.get(NODE_DEFAUT_SVC_NAME));
		return p;
	}
	
	/**
	 * 获取不带有inner的节点属性集合
	 */
	public Map<String,PropertyBean> getProps(){
		// Returns the live map, so changes made by callers change this node.
		return props;
	}
	
	public PropertyBean getProperty(String key){
		// When a key exists in both maps, the visible entry is returned.
		if(props.get(key)!=null){
			return props.get(key);
		}
		if(hiddenProps.get(key)!=null){
			return hiddenProps.get(key);
		}
		return null;
	}
	
	public String getIP(){
		if(hiddenProps.get(NODE_IP)!=null){
			return hiddenProps.get(NODE_IP).getValue();
		}
		return null;
	}
	
	public String getPort(){
		if(hiddenProps.get(NODE_PORT)!=null){
			return hiddenProps.get(NODE_PORT).getValue();
		}
		return null;
	}
	
	public void setIP(String ip){
		if(hiddenProps.get(NODE_IP)!=null){
			hiddenProps.get(NODE_IP).setValue(ip);	
		}else{
			hiddenProps.put(NODE_IP,new PropertyBean(NODE_IP,ip,true,""));					
		}
	}
	
	public void setPort(String port){
		if(hiddenProps.get(NODE_PORT)!=null){
			hiddenProps.get(NODE_PORT).setValue(port);
		}else{
			hiddenProps.put(NODE_PORT,new PropertyBean(NODE_PORT,port,true,""));
		}
	}
	
	/**
	 * Looks only in the hidden map; a visible key or an unknown key gives an empty string.
	 */
	public String getDescrption(String key){
		if(hiddenProps.get(key)!=null){
			return hiddenProps.get(key).getDesc();
		}
		return "";
	}
	
	public String getIn(){
		if(hiddenProps.get(NODE_IN)!=null){
			return hiddenProps.get(NODE_IN).getValue();
		}
		return null;
	}
	
	public String getOut(){
		if(hiddenProps.get(NODE_OUT)!=null){
			return hiddenProps.get(NODE_OUT).getValue();
		}
		return null;
	}
	
	public String getNodeID(){
		if(hiddenProps.get(NODE_NODEID)!=null){
			return hiddenProps.get(NODE_NODEID).getValue();
		}
		return null;
	}
	
	/**
	 * Always stores into the visible map, even for inner.* keys, and replaces any entry of the
	 * same name; only a null name throws.
	 */
	public boolean addProperty(PropertyBean pBean) throws IllegalArgumentException{
		if(pBean.getName()==null){
			throw new IllegalArgumentException("无效的参数");
		}
		props.put(pBean.getName(),pBean);
		return true ;
	}
	
	/**
	 * 获取节点属性
	 */
	public Map<String,PropertyBean> getHiddenProps(){
		return hiddenProps;
	}
	
	public boolean removeProperty(String key) throws Exception{
		// Keys that NodeSvc marks protected cannot be removed; any other key is removed from both
		// maps, and an unknown key still returns true.
		if(checkProp(key)){
			throw new Exception("不能删除该参数");
		}
		props.remove(key);
		hiddenProps.remove(key);
		return true;
	}
	
	public void refresh(){
		// Forces the next getNodeStatus call to probe the node again.
		this.isNew=true;
	}
	
	/**
	 * Starts true, so the first status request always probes.
	 */
	private boolean isNew=true;
	
	public boolean isNew() {
		return isNew;
	}
	
	private boolean checkProp(String key) {
		return NodeSvc.isProtected(key);
	}

	private int status;

	public int getNodeStatus() {
		//如果需要是否需要忽略节点检测
		if(GlobalParam.getInstance().isIgnoreStatus()){
			// With the global ignore flag set, reports unreachable without probing and leaves the
			// cached status untouched.
			return NODE_STATUS_UNREACHABLE;
		}
		if(isNew){
			status=obtainStatus();
			isNew=false;
		}
		return status;
	}
	
	private int obtainStatus() {
		// Telnet runs only after ping succeeds, so a host that answers ping with a closed port
		// gives STOP, and a host that fails ping gives UNREACHABLE.
		if(_doPing()){
			if(_doTelnet()){
				 return NODE_STATUS_RUNNING;
			}else{
				 return NODE_STATUS_STOP;
			}
		}else{
			 return NODE_STATUS_UNREACHABLE;
		}
	}

	private boolean _doTelnet() {
		 DetectorTool dt=new DetectorTool();
		 // The port comes from the hidden map; an unset or non-numeric port throws
		 // NumberFormatException from parseInt.
		 return dt.telnet(getIP(), Integer.parseInt(getPort()), 3);
	}

	private boolean _doPing() {
		 DetectorTool dt=new DetectorTool();
		 return dt.ping(getIP(),3);
	}
	
	public String getServiceName(){
		if(hiddenProps.get(NODE_DEFAUT_SVC_NAME)!=null){
			   return hiddenProps.get(NODE_DEFAUT_SVC_NAME).getValue();
		}
		return "";
	}

	public String toString(){
		// Unset hidden values print as "null".
		StringBuffer sb = new StringBuffer();
		sb.append("location="+this.getLocation());
		sb.append(";type="+this.getType());
		sb.append(";out="+this.getOut());
		sb.append(";in="+this.getIn());
		sb.append(";ip="+this.getIP());
		sb.append(";port="+this.getPort());
		return sb.toString();
	}
}
