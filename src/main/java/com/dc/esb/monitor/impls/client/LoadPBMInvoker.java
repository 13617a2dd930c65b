/*
 * Rebuilds the protocol registry from a packed message in three passes, in this order:
 * bindindDefines registers protocol definitions, protocolBinds registers and starts protocol
 * configurations along with their request and response adapters, and bindMaps binds services or
 * channels to request and response protocol IDs. Each pass picks the manager scoped to the entry's
 * projectName through ProtocolManagerContainer when that name is non-blank, and the global
 * singleton manager otherwise. A missing array skips only its own pass. Registration failures are
 * logged per entry so the remaining entries still load.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.container.ConfigException;
import com.dc.esb.container.channelcontrol.ChannelControler;
import com.dc.esb.container.invoker.RIStatus;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolDefinitionManager;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.dualasyn.admin.invoker.auto.DualSubAbstractAutoRunInvoker;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.util.NewConvertUtil;

import java.util.Properties;

/**
 * 加载绑定信息
 * 
 */
public class LoadPBMInvoker extends DualSubAbstractAutoRunInvoker  {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadPBMInvoker.class);
    private ChannelControler cc = ChannelControler.instance;
	
	
	/**
	 * Enables retry with always-wait and a maximum of one retry.
	 */
	public LoadPBMInvoker() {
		setRetry(true);
		setAlwaysWait(true);
		setMaxRetryCount(1);
	}

	
    @Override    
    public byte[] autoRun(byte[] body, Properties headers) {
    	// An empty body loads nothing; the method returns null on every path.
    	if(body == null || body.length<=0)
    		return null;
    	NewConvertUtil util = new NewConvertUtil();
    	CompositeData rootCd = util.unpack(body);
    	Array data = rootCd.getArray("bindindDefines");
    	// load protocol definition
    	if(data != null){
    		int count = data.size();
    		if(log.isInfoEnabled()){
    			log.info("Load BindingDefinition(s) size="+count);
    		}
    		for(int i=0; i<count; i++){
    			CompositeData cd = data.getStruct(i);
    			String name = cd.getField("name").strValue();
    			String invokerImpl = cd.getField("invokerImpl").strValue();
    			String configImpl = cd.getField("configImpl").strValue();
    			String parserImpl = cd.getField("parserImpl").strValue();
    			String projectName = null;
    			// projectName is optional: when the field is absent, the entry goes to the global
    			// managers.
    			Field filed =cd.getField("projectName");
    			if(filed !=null){
    				projectName = filed.strValue();
    			}
    			
    			BindingDefine bd = new BindingDefine();
    			bd.setName(name);
    			bd.setTypeName(name);
    			bd.setInvokerImpl(invokerImpl);
    			bd.setParserImpl(parserImpl);
    			bd.setConfigImpl(configImpl);
    			_addDefine(bd,projectName);
    		}
    	}
    	// load protocols
    	data = rootCd.getArray("protocolBinds");
    	if(data != null){
    		int count = data.size();
    		if(log.isInfoEnabled()){
    			log.info("Load protocol(s) size="+count);
    		}
    		for(int i=0; i<count; i++){
    			CompositeData cd = data.getStruct(i);
    			String type = cd.getField("type").strValue();
    			String name = cd.getField("name").strValue();
    			String uri = cd.getField("uri").strValue();
    			String projectName =null;
    			Field filed =cd.getField("projectName");
    			if(filed !=null){
    				projectName = filed.strValue();
    			}
    			
    			CompositeData protocolAdp = cd.getStruct("protocolAdapter");
    			// A missing adapter field becomes an empty string, so registerFlowMapping always
    			// gets non-null adapter names.
    			String reqAdp = protocolAdp.getField("requestAdapter") == null ? "":protocolAdp.getField("requestAdapter").strValue();
    			String respAdp = protocolAdp.getField("responseAdapter") == null ? "":protocolAdp.getField("responseAdapter").strValue();
    			
    			try {
    				// The type-specific parser rewrites any logical address in the URI before it
    				// is registered; a failure here, including an unknown type, is logged and
    				// skips only this protocol.
    				uri = BindParserFactory.getInstance().getParser(type).repalceLogicUrl(uri);
    				_addProtocol(name, uri,projectName);
    				if(projectName != null && projectName.trim().length()>0){
            			ProtocolMappingManager manager = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectName);
            			manager.registerFlowMapping(name, reqAdp, respAdp);
            		}else{
            			ProtocolMappingManager.getInstance().registerFlowMapping(name, reqAdp, respAdp);
            		}
				} catch (Exception e) {
					log.error(e,e);
				}
    			
    		}
    	}
    	data = rootCd.getArray("bindMaps");
    	if(data != null){
    		int count  = data.size();
    		if(log.isInfoEnabled()){
    			log.info("Load bindMap(s) size="+count);
    		}
    		for(int i=0; i<count; i++) {
    			String serviceName = null;
    			String type = null;
    			String flowId = null;
    			String requestProtocol = null;
    			String responseProtocol = null;
    			
    			// Each bindMaps element is itself an array of one or two structs, and each
    			// struct's map field, request or response, decides which protocol ID it supplies.
    			// serviceName, type, flowId and projectName come from the first struct only.
    			Array service = data.getArray(i);
    			CompositeData item = service.getStruct(0);
    			serviceName = item.getField("serviceName").strValue();
    			type = item.getField("type").strValue();
    			flowId = item.getField("flowId") == null ? "" : item.getField("flowId").strValue();
    			String projectName =null;
    			Field filed =item.getField("projectName");
    			if(filed !=null){
    				projectName = filed.strValue();
    			}
    			if ("request".equals(item.getField("map").strValue())){
    				requestProtocol = item.getField("protocolId").strValue();
    			} else if ("response".equals(item.getField("map").strValue())){
    				responseProtocol = item.getField("protocolId").strValue();
    			}
    			// With a second struct, for example a request struct followed by a response
    			// struct, both protocol IDs are filled; if both structs say request, the second
    			// overwrites the first.
    			if(service.size() > 1) {
    				item = service.getStruct(1);
        			if ("request".equals(item.getField("map").strValue())){
        				requestProtocol = item.getField("protocolId").strValue();
        			} else if ("response".equals(item.getField("map").strValue())){
        				responseProtocol = item.getField("protocolId").strValue();
        			}
    			}
    			
    			_addBindMap(serviceName, type, requestProtocol, responseProtocol, flowId,projectName);
    		}
    			
    	}
        return null;
    }
    
    /**
     * 更新协议配置缓存中的协议
     * @param name
     * @param uri
     * @param projectName
     */
    private void _addProtocol(String name,String uri,String projectName){

		// Registers the configuration if it is new and starts it only while RIStatus is on; a
		// configuration that is already registered but stopped is started without checking
		// RIStatus.
		ProtocolConfigManager sm = null;
		if(projectName != null && projectName.trim().length()>0){
    		sm = ProtocolManagerContainer.getInstance().getProtocolConfigManager(projectName);
    		sm.setProjectName(projectName);
    	}else{
    		sm = ProtocolConfigManager.getInstance();
    	}
		if(!sm.isRegistered(name)){
			try {
				sm._registerConfig(name, uri, false); //1. 登记		
				if(!sm.isStarted(name)){
					if(RIStatus.getInstance().isON()) 
						sm.startConfig(name); // 2. 启动
				}
			} catch (ConfigException e) { 
				e.printStackTrace();
			}
		} else if(!sm.isStarted(name)){
			try {
				sm.startConfig(name); // 2. 启动
			} catch (ConfigException e) { 
				e.printStackTrace();
			}
		}
    }
    

    /**
     * 更新绑定关系缓存中的绑定关系协议绑定
     * @param sid
     * @param sType
     * @param reqPid
     * @param respPid
     * @param flowId
     * @param projectName
     */
    private void _addBindMap(String sid,String sType, String reqPid,String respPid, String flowId,String projectName){
    	log.info("更新协议绑定完成:request["+sid+"]->["+reqPid+"]");
    	log.info("更新协议绑定完成:response["+sid+"]->["+respPid+"]");
    	ProtocolMappingManager mm = null;
    	if(projectName == null || projectName.trim().length()==0){
    		mm = ProtocolMappingManager.getInstance();
    	}else{
    		mm = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectName);
    		mm.setProject(projectName);
    	}
    	try {
	    	// Types other than SERVICE or CHANNEL, compared case-insensitively, register nothing
	    	// and only produce the log lines above.
	    	if (sType != null && sType.equalsIgnoreCase("SERVICE")) { //配置服务
	    		try {
		    		log.debug("删除服务原有的协议绑定:["+sid+"]");
		    		// The old mapping is deleted before the new one is registered, so a failed
		    		// registration leaves the service with no mapping.
		    		mm.deleteServiceMapping(sid);
		    		// When only one side is bound, that protocol serves both directions: reqPid
		    		// null and respPid P1 registers P1 for request and response.
		    		if(isNull(reqPid) && !isNull(respPid)) {
	    				reqPid = respPid;
	    			} else if (isNull(respPid) && !isNull(reqPid)) {
	    				respPid = reqPid;
	    			}
		    		mm.registerServiceMapping(sid, reqPid, respPid, flowId);
		    	}catch (Throwable th){
		    		log.error("更新服务协议绑定失败:[" + sid+"]=reqPid["+reqPid+"]respPid["+respPid+"]",th);
		      }
	    	} else if("CHANNEL".equalsIgnoreCase(sType)) {
	    		try {
		    		log.debug("删除渠道原有的协议绑定:["+sid+"]");
		    		mm.deleteChannelMapping(sid);
		    		// A channel is also added to the shared ChannelControler before its mapping is
		    		// registered.
		    		cc.addChannel(sid);
		    		if(isNull(reqPid) && !isNull(respPid)) {
	    				reqPid = respPid;
	    			} else if (isNull(respPid) && !isNull(reqPid)) {
	    				respPid = reqPid;
	    			}
		    		mm.registerChannelMapping(sid, reqPid, respPid, flowId);
		    	}catch (Throwable th){
		    		log.error("更新渠道协议绑定失败:[" + sid+"]=reqPid["+reqPid+"]respPid["+respPid+"]",th);
		      }
	    	}
    	} catch (Throwable th){
    		log.error("更新协议绑定失败:[" + sid+"]=reqPid["+reqPid+"]respPid["+respPid+"]",th);
    	}
    }
    

    /**
     * 更新定义缓存中的定义条件
     * @param bf
     * @param projectName
     */
    private boolean _addDefine(BindingDefine bf,String projectName){
    	boolean flag = false;
    	String sid = bf.getName();
    	ProtocolDefinitionManager dm = null;
    	try {
    		if(projectName != null && projectName.trim().length()>0){
    			dm = ProtocolManagerContainer.getInstance().getProtocolDefManager(projectName);
        		dm.setProject(projectName);
        	}else{
        		dm = ProtocolDefinitionManager.getInstance();
        	}
			// The definition is registered under its type name, which autoRun sets equal to the
			// definition's name.
			dm.registerDefinition(bf.getTypeName(), bf.getConfigImpl(),bf.getParserImpl(), bf.getInvokerImpl());
		} catch (ConfigException e) {
			e.printStackTrace();
			flag = false;
			if(log.isInfoEnabled()){
		    	log.info("添加服务协议定义失败:[" + sid + "]");
		    }
		}
    	if(log.isInfoEnabled()){
    		log.info("更新服务协议定义完成:[" + sid + "]");
    	}
    	flag = true;
    	return flag;
    }
    
	/**
	 * 判断是否为空串
	 * @param obj
	 * @return
	 */
	public static boolean isNull(Object obj) {
		// Treats null and any value whose string form is blank or only whitespace as empty.
		return obj == null || obj.toString().trim().equals("");
	}
    
}
