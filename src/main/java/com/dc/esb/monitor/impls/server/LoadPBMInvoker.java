/*
 * Answers a node's request for its protocol configuration by packing three arrays into one
 * CompositeData: binding-type definitions, the protocol binds attached to the requested location,
 * and the service/channel-to-protocol mappings with their flow ids. invoke reads the location from
 * the body and the node from the MXSD_FROM header, packData builds the structure, and
 * NewConvertUtil serialises it. Each section is filled only when its bit in the protocolReloadMode
 * setting is on, and a skipped section is still added as an empty array, except on the early
 * return when no binding definitions exist. Bind and mapping data come from ProtocolManager; flow
 * and project ids come from named database queries.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.udp.UDPProtocolConfig;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

public class LoadPBMInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadPBMInvoker.class);
	
	/**
	 * Bit flags combined in the protocolReloadMode setting; for example, a value of 6 (2|4)
	 * reloads protocol binds and bind maps but not binding definitions.
	 */
	public static final int RELOAD_BINDDEFINE = 1;
	/**
	 * 是否需要重新加载协议bind 1：需重载 else ：不需要重载
	 */
	public static final int RELOAD_PROTOCOLBIND = 2;
	/**
	 * 是否需要重新加载绑定关系 1 ：需重载 else ：不需要重载
	 */
	public static final int RELOAD_BINDMAP = 4;

	/**
	 * Builds the reply for the given location on the given node. Each section checks its reload
	 * flag, which is read afresh from ESBConfig on every call. The root carries the arrays
	 * bindindDefines, protocolBinds and bindMaps, spelled exactly so.
	 */
	public static CompositeData packData(String location,String node) {
		CompositeData root = new CompositeData();
		Array bindDefinitions = new Array();
		Array protocols = new Array();
		Array bindMaps = new Array();

		/* 打包bind定义 */
		if (reloadBindDefine()) {
			Map<String, BindingDefine> map = new ProtocolManager().getBindTypeDefine();
			// When binding definitions are requested but none exist, the bare root is returned at
			// once. In that case the protocol and bind-map sections are never built, and the reply
			// holds none of the three arrays.
			if (map == null || map.isEmpty())
				return root;
			Iterator<String> bdNames = map.keySet().iterator();
			while (bdNames.hasNext()) {
				String name = bdNames.next();
				BindingDefine bd = map.get(name);
				if (log.isDebugEnabled()) {
					log.debug("Load BindingDefine:" + name);
				}
				String invokerImpl = bd.getInvokerImpl();
				String configImpl = bd.getConfigImpl();
				String parserImpl = bd.getParserImpl();
				String projectName = bd.getProjectid();
				// 打包数据
				CompositeData item = new CompositeData();
				Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				Field invokerImplField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				Field configImplField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				Field parserImplField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				nameField.setValue(name);
				invokerImplField.setValue(invokerImpl);
				configImplField.setValue(configImpl);
				parserImplField.setValue(parserImpl);
				item.addField("name", nameField);
				item.addField("invokerImpl", invokerImplField);
				item.addField("configImpl", configImplField);
				item.addField("parserImpl", parserImplField);
				// projectName is optional and is added only when the definition has a project id,
				// so receivers must cope with its absence.
				if(projectName != null){
					Field projectNameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					projectNameField.setValue(projectName);
					item.addField("projectName", projectNameField);
				}
				bindDefinitions.addStruct(item);
			}

		}
		/* 打包协议 */
		if (reloadProtocolBind()) {
			List<IProtocolBind> targetProtocols = new ArrayList<IProtocolBind>();
			// Adapters and the bind type are read before the bind is rebuilt because the rebuilt
			// object does not carry them and they are copied back afterwards.
			List<IProtocolBind> allProtocols = new ProtocolManager().getAllProtocols(node);
			for (IProtocolBind bind : allProtocols) {
				String requestAdapter = bind.getRequestAdapter();
				String responseAdaprer = bind.getResponseAdaprer();
				String bindType = bind.getBindType();
				// Only binds whose location list contains the requested location are kept; a bind
				// with null locations is skipped.
				if (bind.getLocations() != null && bind.getLocations().contains(location)) {
					//重新封装bind，有bindType生成正确的对象
					bind = parserThreadPool(bind);
					bind.setRequestAdapter(requestAdapter);
					bind.setResponseAdaprer(responseAdaprer);
					bind.setBindType(bindType);
					targetProtocols.add(bind);
				}
			}

			if (targetProtocols.size() == 0) {
				log.debug("节点[" + location + "]没有关联的协议！");
			} else {
				// 异步协议排到最后
				List<IProtocolBind> asynDataOut = new ArrayList<IProtocolBind>();
				for (IProtocolBind p : targetProtocols) {
					// A bind counts as asynchronous here when its inner mode is 1 and it is either
					// server side with IO direction 1 or client side with IO direction 2.
					if (p.getInnerBind().getMode() == 1) {
						if (p.getInnerBind().getServerSide() && p.getInnerBind().getIODirection() == 1)
							asynDataOut.add(p);
						else if (!p.getInnerBind().getServerSide() && p.getInnerBind().getIODirection() == 2)
							asynDataOut.add(p);
					}
				}
				// removeAll followed by addAll keeps the relative order inside each group; for
				// example, [A, B(async), C, D(async)] becomes [A, C, B, D].
				targetProtocols.removeAll(asynDataOut);
				targetProtocols.addAll(asynDataOut);

				for (IProtocolBind p : targetProtocols) {
					String uri = p.getConfig();
					String proId = p.getProtocolId();

					CompositeData item = new CompositeData();
					Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					Field uriField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					Field typeField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					nameField.setValue(proId);
					uriField.setValue(uri);
					typeField.setValue(p.getBindType());
					// Each protocol entry holds type, name (the protocol id) and uri (the bind's
					// config string), plus an optional projectName and a nested protocolAdapter
					// struct.
					item.addField("type", typeField);
					item.addField("name", nameField);
					item.addField("uri", uriField);
					if(p.getProjectid() != null){
						Field projcetNameField = new Field(new FieldAttr(
						FieldType.FIELD_STRING, 10));
						projcetNameField.setValue(p.getProjectid());
						item.addField("projectName", projcetNameField);
					}
					// ProtocolAdapter
					CompositeData proAdp = new CompositeData();
					item.addStruct("protocolAdapter", proAdp);
					Field reqAdpF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					String req = p.getRequestAdapter();
					// Null adapters (or the text "null" that a null is stored as) are sent as empty
					// strings so both adapter fields are always present.
					String reqAdp = (req == null || req.equals("null")) ? "" : req;
					reqAdpF.setValue(reqAdp);
					proAdp.addField("requestAdapter", reqAdpF);
					Field resAdpF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					String resp = p.getResponseAdaprer();
					String respAdp = (resp == null || resp.equals("null")) ? "" : resp;
					resAdpF.setValue(respAdp);
					proAdp.addField("responseAdapter", resAdpF);
					protocols.addStruct(item);
				}
			}
		}
		/* 打包绑定关系 */
		if (reloadBindMap()) {
			// SERVICE and CHANNEL mappings are merged into one map keyed by service id, and putAll
			// lets a CHANNEL list replace a SERVICE list under the same key.
			Map<String, List<IProtocolMapping>> map = new ProtocolManager().getBindMapping(location, "SERVICE",node);
			map.putAll(new ProtocolManager().getBindMapping(location, "CHANNEL",node));
			//获取serviceId：flowId关联
			Map<String,String> chaMapFlow = getChannelMapFlow(location);
			Iterator<String> serviceIter = null;
			serviceIter = chaMapFlow.keySet().iterator();
			
			if(chaMapFlow!=null&&chaMapFlow.size()>0){
				
				while (serviceIter.hasNext()) {
					
				// Each service gets its own inner array, so bindMaps is an array of arrays, one
				// per service, in HashMap iteration order, which is not fixed.
				Array serviceMap = new Array();
				String sname = serviceIter.next();
				//元数据服务
				List<IProtocolMapping> list = map.get(sname);
				
					// A service with a flow but no mapping still gets one entry with an empty
					// protocolId and map. Its type is CHANNEL when the location equals the current
					// in-location from GlobalParam, and SERVICE otherwise.
					if (list == null) {//元数据为空
						CompositeData item = new CompositeData();
						Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
						Field protocolIdField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
						Field typeField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
						Field mapField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
						Field flowField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
						
						nameField.setValue(sname);
						protocolIdField.setValue("");
						//判断是平台内还是平台外
						String inLocal = GlobalParam.getInstance().getCurInLoc();
						if(location.equals(inLocal)){
							typeField.setValue("CHANNEL");
						}else{
							typeField.setValue("SERVICE");
						}
						
						mapField.setValue("");
						flowField.setValue(chaMapFlow.get(sname));
						item.addField("serviceName", nameField);
						item.addField("protocolId", protocolIdField);
						item.addField("type", typeField);
						item.addField("map", mapField);
						item.addField("flowId", flowField);
						// Here the project id comes from a database lookup by service name,
						// whereas mapped entries take it from the mapping itself.
						String projectName = getProjectIdBySvcName(sname);
						if(projectName != null){
							Field projectNameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
							projectNameField.setValue(projectName);
							item.addField("projectName", projectNameField);
						}
						serviceMap.addStruct(item);
					} else {
						for (IProtocolMapping mapping : list) {
							String name = mapping.getServiceId();
							String protocolId = mapping.getProtocolId();
							String sType = mapping.getSType();
							String mapType = mapping.getMapType();
	
							CompositeData item = new CompositeData();
							Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
							Field protocolIdField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
							Field typeField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
							Field mapField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
							Field flowField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
							Field projectNameField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
							
							nameField.setValue(name);
							protocolIdField.setValue(protocolId);
							typeField.setValue(sType);
							mapField.setValue(mapType);
							// flowId is looked up by the mapping's own service id rather than the
							// loop key sname, so it is null when the two differ.
							flowField.setValue(chaMapFlow.get(name));
							item.addField("serviceName", nameField);
							item.addField("protocolId", protocolIdField);
							item.addField("type", typeField);
							item.addField("map", mapField);
							item.addField("flowId", flowField);
							String projectName = mapping.getProjectId();
							if(projectName != null){
								projectNameField.setValue(projectName);
								item.addField("projectName", projectNameField);
							}
							serviceMap.addStruct(item);
						}
					}
					bindMaps.addArray(serviceMap);
				}
			}
		}
		root.addArray("bindindDefines", bindDefinitions);
		root.addArray("protocolBinds", protocols);
		root.addArray("bindMaps", bindMaps);
		return root;
	}


	/**
	 * Rebuilds a bind whose thread pool is set, so that the thread pool value lands in the
	 * protocol's configuration. The parser for the bind's type reverses it into a Protocol, the
	 * value is written into the generic advanced config and into the IbmQProtocolConfig or
	 * UDPProtocolConfig advanced parameters, and the parser for the protocol's type then
	 * transforms it back. Binds without a thread pool, and any exception during the rebuild,
	 * return the input bind unchanged. The argument must be a ProtocolBind, since the first cast
	 * sits outside the try.
	 */
	private static IProtocolBind parserThreadPool(IProtocolBind bind) {
		if (((ProtocolBind) bind).getThreadPool() != null) {//解析threadpool，给协议配置中的threadpool赋值
			try {
				Protocol p = BindParserFactory.getInstance().getParser(bind.getType()).reverse(bind);
				String threadpool = ((ProtocolBind) bind).getThreadPool();
				if (p.getCurAdvanceConfig() != null) {
					p.getCurAdvanceConfig().put("threadpool", threadpool == null ? "" : threadpool);
				}
				if (p.getCurProtocol() instanceof IbmQProtocolConfig) {
					((IbmQProtocolConfig) p.getCurProtocol()).getAdvanced().put("threadpool", ((ProtocolBind) bind).getThreadPool());
				}
				if (p.getCurProtocol() instanceof UDPProtocolConfig) {
					((UDPProtocolConfig) p.getCurProtocol()).getAdvancedParams().getMap().put(new QName("threadpool"), ((ProtocolBind) bind).getThreadPool());
				}
				bind = (ProtocolBind) BindParserFactory.getInstance().getParser(p.getType()).transform(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bind;
	}

	/**
	 * Tests the RELOAD_BINDMAP bit of protocolReloadMode. A missing setting, or one that does not
	 * parse as an integer (logged as a warning), means reload. For example, "5" gives 5&4=4 and so
	 * true, while "3" gives 0 and so false.
	 */
	public static boolean reloadBindMap() {
		if (ESBConfig.getConfig().getProperty("protocolReloadMode") != null) {
			try {
				return (Integer.parseInt(ESBConfig.getConfig().getProperty("protocolReloadMode")) & RELOAD_BINDMAP) == RELOAD_BINDMAP;
			} catch (Throwable th) {
				if (log.isWarnEnabled()) {
					log.warn(th, th);
				}
			}
		} else
			return true;
		return true;
	}

	/**
	 * Same rule for the RELOAD_PROTOCOLBIND bit: "3" gives 3&2=2 and so true, while "4" gives
	 * false. A missing or unparsable value means reload.
	 */
	public static boolean reloadProtocolBind() {
		if (ESBConfig.getConfig().getProperty("protocolReloadMode") != null) {
			try {
				return (Integer.parseInt(ESBConfig.getConfig().getProperty("protocolReloadMode")) & RELOAD_PROTOCOLBIND) == RELOAD_PROTOCOLBIND;
			} catch (Throwable th) {
				if (log.isWarnEnabled()) {
					log.warn(th, th);
				}
			}
		} else
			return true;
		return true;
	}

	/**
	 * Unlike the other two checks, a missing protocolReloadMode means binding definitions are not
	 * reloaded, while an unparsable value still means reload. For example, "1" or "7" gives true
	 * and "6" gives false.
	 */
	public static boolean reloadBindDefine() {
		if (ESBConfig.getConfig().getProperty("protocolReloadMode") != null) {
			try {
				return (Integer.parseInt(ESBConfig.getConfig().getProperty("protocolReloadMode")) & RELOAD_BINDDEFINE) == RELOAD_BINDDEFINE;
			} catch (Throwable th) {
				if (log.isWarnEnabled()) {
					log.warn(th, th);
				}
			}
		} else
			return false;
		return true;
	}

	
	/**
	 * Runs the getChannelMappingFlow query for the location and maps each row's dataadapterid
	 * column to its dataadapter column, which packData uses as service id and flow id. A database
	 * error is printed and yields an empty map; with duplicate ids the last row wins.
	 */
	private static Map<String,String> getChannelMapFlow(String location){
		
		Map<String,String> map = new HashMap<String, String>();
		Map<String, Object> params = new HashMap<String, Object>();
		String query = "getChannelMappingFlow";
		params.put("location", location);
		List<Map<String, String>> chaMapFlow = null;
		try {
			chaMapFlow = DBProcessHelper.execute(new DBGhost(query, params));
		} catch (DBException e1) {
			e1.printStackTrace();
		}
		if (chaMapFlow == null) {
			return map;
		}
		for(Map<String, String> tempMap : chaMapFlow){
			map.put(tempMap.get("dataadapterid"), tempMap.get("dataadapter"));
		}
		return map;
	}
	
	/**
	 * Looks up a service's project id on the current node and returns the projectid of the first
	 * row only; no rows or a database error give null.
	 */
	private static String getProjectIdBySvcName(String serviceid){
		Map<String, Object> params = new HashMap<String, Object>();
		String query = "getProjectIdBySvcName";
		params.put("serviceid", serviceid);
		params.put("nodeid", FacesUtils.getCurrentNode());
		List<Map<String, String>> chaMapFlow = null;
		try {
			chaMapFlow = DBProcessHelper.execute(new DBGhost(query, params));
		} catch (DBException e1) {
			e1.printStackTrace();
		}
		if (chaMapFlow == null) {
			return null;
		}
		for(Iterator iterator = chaMapFlow.iterator(); iterator.hasNext();){
			Map<String, String> tempMap = (Map<String, String>) iterator.next();
			return tempMap.get("projectid");
		}
		return null;
	}
	
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		try {
			// The body is the location as UTF-8 text, and the node id is the MXSD_FROM header up
			// to the first '-'; for example, "N1-abc" gives "N1". The header must be present,
			// since getProperty returns null for a missing key.
			String location = new String(body,"utf8");//消息体中的节点位置
			String node = headers.getProperty("MXSD_FROM").split("-")[0];//节点信息
			NewConvertUtil util = new NewConvertUtil();
			return util.pack(LoadPBMInvoker.packData(location,node));
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		// Null is returned only when the charset name is rejected.
		return null;
	}

}
