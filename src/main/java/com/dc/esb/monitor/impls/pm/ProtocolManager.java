/*
 * Keeps the console's view of protocol bindings and binding type definitions for a node, and
 * pushes binding changes out to runtime containers. Protocol binds are read from the ConsoleCache
 * entry "<node>#PROTOCOLENTITY" or from named database queries, and each read replaces the shared
 * binds map and bindList together. setDirty(true) drops both collections, and the lookup methods
 * reload them on their next call. Binding changes are first queued as ActionBeans with pushItem.
 * doNotifyContainer then groups the queue by location and command, packs each group with
 * BindParserFactory, sends it through ManagerFactory, and empties the queue whether the sends
 * succeed or fail.
 */
package com.dc.esb.monitor.impls.pm;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.impls.ActionBean;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.beans.ResultDetail;
import com.dc.esb.monitor.impls.service.AbstractPageService;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.interfaces.IServiceProtocolMapping;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.channelMng.DataObjectAdaptorConfig;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ProtocolManager extends AbstractPageService{
	private static final MyLog log = MyLogHelper.getFactory().getLog(ProtocolManager.class);
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile ProtocolManager instance;
	/**
	 * Protocol binds keyed by protocol id. It is replaced together with bindList by every loader,
	 * and set to null by setDirty(true).
	 */
	private Map<String, IProtocolBind> binds = new HashMap<String, IProtocolBind>();
	/**
	 * The same binds as the map, in load order. When two entries share a protocol id, both stay
	 * here but only the later one is kept in the map.
	 */
	private List<IProtocolBind> bindList = new ArrayList<IProtocolBind>();
	private boolean dirty;
	/**
	 * Queue of pending container notifications. pushItem creates it on first use; the
	 * doNotifyContainer methods read it and clear it.
	 */
	private List<ActionBean> actionList;
	private List<String> failureList;
	private Map<String,BindingDefine> bindTypeDefine;
	/**
	 * Outcome of the last doNotifyContainer call: location, then command, then a result list that
	 * the notify loop leaves empty.
	 */
	private Map<String,Map<String,List<ResultData>>> retMsg;
	private String nodeName="";
	
	private String projectName;
	/**
	 * Setting true empties and nulls both bind collections, so getBinds, getProtocol and hasExists
	 * reload them on the next lookup. Setting false only clears the flag and keeps the current
	 * data.
	 */
	public void setDirty(boolean b){
		if(b){
			if(bindList!=null){
				bindList.clear();
			}
			if(binds!=null){
				binds.clear();
			}
			binds=null;
			bindList=null;
		}
		dirty=b;
	}
	
	public boolean isDirty(){
		return dirty;
	}
	
	/**
	 * Each call, not only the first, reloads the binds for the current node from the cache and
	 * clears the dirty flag. Callers therefore always get the singleton refreshed, at the cost of
	 * one cache read per call.
	 */
	public static ProtocolManager getInstance(){
		if(instance==null){
			synchronized(ProtocolManager.class){
				if(instance==null){
					instance = new ProtocolManager();
				}
			}
		}
		instance.getAllProtocols();
		instance.setDirty(false);
		return instance;
	}
	
	/**
	 * Reads the map as it stands with no reload. After setDirty(true) the map is null until one of
	 * the loaders runs.
	 */
	public boolean exists(String protocolId){
		return binds.get(protocolId)!=null;
	}
	@SuppressWarnings("unchecked")
	public List<IProtocolBind> getAllBindProtocols(String location,String nodeid){
		Map<String, IProtocolBind> tempBinds=new HashMap<String, IProtocolBind>();
		List<IProtocolBind> tempBindList=new ArrayList<IProtocolBind>();
		List<IProtocolBind> trueList=new ArrayList<IProtocolBind>();
		List protocolEntity= (List) ConsoleCache.getInstance().getData(nodeid+"#"+"PROTOCOLENTITY");
		if(protocolEntity!=null){
			tempBindList.addAll(protocolEntity);
			for(IProtocolBind bind:tempBindList){
				if(location.equals(GlobalParam.getInstance().getCurInLoc()) && bind.getServerSide()){
					trueList.add(bind);
					tempBinds.put(((ProtocolBind)bind).getProtocolId(), bind);
					continue;
				}
				trueList.add(bind);
				tempBinds.put(((ProtocolBind)bind).getProtocolId(), bind);
			}
		}
		
		this.binds=tempBinds;
		this.bindList=trueList;
		return trueList;
	}
	
	@SuppressWarnings("unchecked")
	public List<IProtocolBind> getAllBindProtocols(String location){
		Map<String, IProtocolBind> tempBinds=new HashMap<String, IProtocolBind>();
		List<IProtocolBind> tempBindList=new ArrayList<IProtocolBind>();
		List<IProtocolBind> trueList=new ArrayList<IProtocolBind>();
		// As in the node overload, a missing cache entry leaves the list empty.
		List protocolEntity= (List) ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode()+"#"+"PROTOCOLENTITY");
		if(protocolEntity!=null){
			tempBindList.addAll(protocolEntity);
		}
		for(IProtocolBind bind:tempBindList){
			if(location.equals(GlobalParam.getInstance().getCurInLoc()) && bind.getServerSide()){
				trueList.add(bind);
				tempBinds.put(((ProtocolBind)bind).getProtocolId(), bind);
				continue;
			}
			trueList.add(bind);
			tempBinds.put(((ProtocolBind)bind).getProtocolId(), bind);
		}
		
		this.binds=tempBinds;
		this.bindList=trueList;
		return trueList;
	}
	
	@SuppressWarnings("unchecked")
	public List<IProtocolBind> getAllProtocols(String nodeid){
		ArrayList _bindList = new ArrayList();
		HashMap _binds = new HashMap();
		
		List protocolEntity= (List) ConsoleCache.getInstance().getData(nodeid+"#"+"PROTOCOLENTITY");
		if(protocolEntity!=null){
			_bindList.addAll(protocolEntity);
			for(Object bind:_bindList){
				_binds.put(((ProtocolBind)bind).getProtocolId(), bind);
			}
		}
		this.bindList=_bindList;
		this.binds=_binds;
		return _bindList;
	}

	/**
	 * Copies the current node's cached binds into fresh collections before indexing them by
	 * protocol id. Later edits to the returned list therefore do not change the cache entry's
	 * list.
	 */
	public List<IProtocolBind> getAllProtocols(){
		ArrayList _bindList = new ArrayList();
		HashMap _binds = new HashMap();
		
		List protocolEntity= (List) ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode()+"#"+"PROTOCOLENTITY");
		if(protocolEntity!=null){
			_bindList.addAll(protocolEntity);
			for(Object bind:_bindList){
				_binds.put(((ProtocolBind)bind).getProtocolId(), bind);
			}
		}
		this.binds=_binds;
		this.bindList=_bindList;
		return _bindList;
	}

	
	/**
	 * Runs the "getBindLocations" query and collects the "location" column of each row. A
	 * DBException is logged and leaves the list empty.
	 */
	public List<String> getBindLocations(String protocolId){
		List<String> locations = new ArrayList<String>();
		String name = "getBindLocations";
		Map<String, Object> param1 = new HashMap<String, Object>();
		param1.put("protocolid", protocolId);
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(name,param1));
			for(Map<String,String> item:result){
				locations.add(item.get("location"));
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		return locations;
	}
	
	/**
	 * Like getBindLocations, but it runs "getAllBindLocations" and also tolerates a null result
	 * from the query.
	 */
	public List<String> getAllBindLocations(String protocolId){
		List<String> locations = new ArrayList<String>();
		String name = "getAllBindLocations";
		Map<String, Object> param1 = new HashMap<String, Object>();
		param1.put("protocolid", protocolId);
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(name,param1));
			if(result!=null){
				for(Map<String,String> item:result){
					locations.add(item.get("location"));
				}
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		return locations;
	}
	
	/**
	 * Reloads when the flag is set or the map is missing or empty, then looks up by id. An unknown
	 * id, or a node with no binds, returns null.
	 */
	public IProtocolBind getProtocol(String protocolId){
		if(this.isDirty() || getBinds()==null || getBinds().size()<1){
			this.reload();
		}
		if(getBinds().get(protocolId)==null){
			return null;
		}
		return getBinds().get(protocolId);
	}
	
	/**
	 * Builds one ProtocolBind and one ProtocolMapping per row and groups the mappings by service
	 * id. For example, rows for services S1, S1 and S2 give {S1:[m1,m2], S2:[m3]}. A row whose
	 * type has no parser, or whose URI fails to parse, ends the loop through the outer catch, and
	 * the map built so far is returned.
	 */
	public Map<String,List<IProtocolMapping>> getBindMapping(String location,String stype,String nodeid){
		String sql = "getProtocolBinds3";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("type", stype);
		param.put("location", location);
		param.put("nodeid", nodeid);
		Map<String,List<IProtocolMapping>> chbinds = new HashMap<String,List<IProtocolMapping>>();
		try {
			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String, String> map:list){
				String type = map.get("bindtype");
				String uri = map.get("binduri");
				String serviceid = map.get("serviceid");
				String protocolId = map.get("protocolid");
				String projectId = map.get("projectid");
				IProtocolBind bind = new ProtocolBind();
				bind.setInnerBind(BindParserFactory.getInstance().getParser(type).parse(uri));
				bind.setConfig(uri);
				bind.setProtocolId(protocolId);
				bind.setProjectid(projectId);
				ProtocolMapping mapping = new ProtocolMapping();
				mapping.setLocation(map.get("location"));
				mapping.setMapType(map.get("maptype"));
				mapping.setServiceId(serviceid);
				mapping.setProtocol(bind);
				mapping.setProtocolId(protocolId);
				mapping.setSType(map.get("stype"));
				mapping.setVersion(map.get("version"));
				mapping.setProjectId(projectId);
				if(chbinds.get(serviceid)==null){
					chbinds.put(serviceid,new ArrayList<IProtocolMapping>());
				}
				chbinds.get(serviceid).add(mapping);
			}
			if(log.isInfoEnabled()){
				log.info("共加载可用协议配置:"+bindList.size());
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		return chbinds;
	}
	
	
	/**
	 * The list is created outside the lock, so only adding to an existing list is serialized.
	 */
	public void pushItem(IServiceProtocolMapping map,String location,String proctype){
		if(actionList==null){
			actionList=new ArrayList<ActionBean>();
		}
		synchronized(actionList){
			actionList.add(new ActionBean("UPADATE_BINDING",location,map,proctype));
		}
	}
	
	/**
	 * The binding object supplies its own location for the queued action.
	 */
	public void pushItem(BindingObject obj,String proctype){
		if(actionList==null){
			actionList=new ArrayList<ActionBean>();
		}
		synchronized(actionList){
			actionList.add(new ActionBean("UPADATE_BINDING",obj.getLocation(),obj,proctype));
		}
	}
	
	public void pushItem(ActionBean actionBean){
		if(actionList==null){
				actionList=new ArrayList<ActionBean>();
		}
		synchronized(actionList){
			actionList.add(actionBean);
		}
	}
	
	/**
	 * For each distinct location, and each distinct command within it, this packs the matching
	 * queued items and sends one admin message. For example, action A (locations [L1,L2], type
	 * "ADD") and action B (location [L2], type "Del") produce one send to L1 with {"add":[A]} and
	 * one to L2 with {"add":[A],"del":[B]}. A null reply or an unsuccessful reply stops the run
	 * and returns false. An exception also returns false.
	 */
	public boolean doNotifyContainer(){
		if(actionList==null || actionList.size()<1){
			if(log.isInfoEnabled()){
				log.info("通知列表为空");
			}
			return true;
		}
	
		// Only cleared here; neither notify loop adds anything to this list.
		if(failureList!=null){
			failureList.clear();
		}
		// Both lists are gathered before sending, so every location is paired with every queued
		// command. seekItems may then return an empty map for a pair that has no matching action.
		List<String> locs = seekOut();
		List<String> commands = seekOutType();
		try{
			Map<String,Map<String,List<ResultData>>> locationArray=new HashMap<String,Map<String,List<ResultData>>>();
			for(String location:locs){
				Map<String,List<ResultData>> commadnArray=new HashMap<String,List<ResultData>>();
				boolean flag=true;
				for(String cmd:commands){
					flag=true;
					List<ResultData> procTypeArray=new ArrayList<ResultData>();
					Map<String,List> objects = seekItems(location,cmd);
					byte[] data = BindParserFactory.getInstance().pack(objects);
					Properties props = new Properties();
					props.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
					props.setProperty("MXSD_ADMIN_SUB_TYPE","UPADATE_BINDING");
					props.setProperty("MXSD_DISTINCT_TO",location);
                    // The project header is added only when setProjectName has supplied a value.
                    if(projectName!=null)
                        props.setProperty("MXSD_PROJECT",projectName);
					byte[] ret = ManagerFactory.getManager().process(data, props);
					if(ret!=null){
						if(ESBNotifyHelper.isSuccess(ret)){
							if(log.isInfoEnabled()){
								log.info("通知容器成功:"+location+"/"+cmd);
							}
							flag=true;
						}else{
							if(log.isInfoEnabled()){
								log.info("通知容器失败:"+location+"/"+cmd);
							}
							flag=false;
						}
					}else{
						if(log.isInfoEnabled()){
							log.info("通知容器失败:"+location+"/"+cmd);
						}
						flag=false;
					}
					commadnArray.put(cmd, procTypeArray);
					if(!flag){
						break;
					}
				}
				locationArray.put(location, commadnArray);
				
				// stop at the first location whose notification failed
				if(!flag){
					this.retMsg=locationArray;
					return false;
				}
				
			}
			this.retMsg=locationArray;
			return true;
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
			return false;
		}finally{
			// The queue is emptied on success, on failure and on exception alike, so failed
			// actions are not retried by a later call.
			if(actionList!=null){
				actionList.clear();
			}
		}
	}
	
	/**
	 * Same flow as doNotifyContainer(), but with the project id taken from the argument. When the
	 * node reports running loops, the first loop's id is also sent as MXSD_FROM.
	 */
	public boolean doNotifyContainer(String nodeid,String projectid){
		if(actionList==null || actionList.size()<1){
			if(log.isInfoEnabled()){
				log.info("通知列表为空");
			}
			return true;
		}
	
		if(failureList!=null){
			failureList.clear();
		}
		List<String> locs = seekOut();
		List<String> commands = seekOutType();
		try{
			Map<String,Map<String,List<ResultData>>> locationArray=new HashMap<String,Map<String,List<ResultData>>>();
			for(String location:locs){
				Map<String,List<ResultData>> commadnArray=new HashMap<String,List<ResultData>>();
				boolean flag=true;
				for(String cmd:commands){
					flag=true;
					List<ResultData> procTypeArray=new ArrayList<ResultData>();
					Map<String,List> objects = seekItems(location,cmd);
					byte[] data = BindParserFactory.getInstance().pack(objects);
					Properties props = new Properties();
					props.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
					props.setProperty("MXSD_ADMIN_SUB_TYPE","UPADATE_BINDING");
					props.setProperty("MXSD_DISTINCT_TO",location);
                    if(projectid!=null)
                        props.setProperty("MXSD_PROJECT",projectid);
                    
                    // The loop lookup runs again for every location and command pair, not once per
                    // call.
                    GlobalNodeSvc gnSv =new GlobalNodeSvc();
                    List<LoopModel> looplist=gnSv.getCurrentLoopsInfo(nodeid);
                    if(looplist.size()>0){
                    	String loopid =looplist.get(0).getLoopId();
                    	props.setProperty("MXSD_FROM",loopid);
                    }
					byte[] ret = ManagerFactory.getManager().process(data, props);
					if(ret!=null){
						if(ESBNotifyHelper.isSuccess(ret)){
							if(log.isInfoEnabled()){
								log.info("通知容器成功:"+location+"/"+cmd);
							}
							flag=true;
						}else{
							if(log.isInfoEnabled()){
								log.info("通知容器失败:"+location+"/"+cmd);
							}
							flag=false;
						}
					}else{
						if(log.isInfoEnabled()){
							log.info("通知容器失败:"+location+"/"+cmd);
						}
						flag=false;
					}
					commadnArray.put(cmd, procTypeArray);
					if(!flag){
						break;
					}
				}
				locationArray.put(location, commadnArray);
				
				// stop at the first location whose notification failed
				if(!flag){
					this.retMsg=locationArray;
					return false;
				}
				
			}
			this.retMsg=locationArray;
			return true;
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
			return false;
		}finally{
			if(actionList!=null){
				actionList.clear();
			}
		}
	}
	
	/**
	 * Distinct commands in queue order, compared case-sensitively.
	 */
	private List<String> seekOutType(){
		List<String> commands = new ArrayList<String>();
		if(actionList==null || actionList.size()<1){
			return commands;
		}
		synchronized(actionList){
			for(ActionBean bean:actionList){
				String command = bean.getCommand();
				if(!commands.contains(command)){
					commands.add(command);
				}
			}
		}
		return commands;
	}
	
	/**
	 * Distinct action types in queue order.
	 */
	private List<String> seekOutPType(){
		List<String> locations = new ArrayList<String>();
		if(actionList==null || actionList.size()<1){
			return locations;
		}
		synchronized(actionList){
			for(ActionBean bean:actionList){
				String loc = bean.getActionType();
				if(!locations.contains(loc)){
					locations.add(loc);
				}
			}
		}
		return locations;
	}
	
	@SuppressWarnings({"static-access", "unchecked" })
	private Map<String,List> seekItems(String location,String type){
		Map<String,List> map = new HashMap<String,List>();
		if(actionList==null || actionList.size()<1){
			return map;
		}
		synchronized(actionList){
			for(ActionBean bean:actionList){
				if(bean.getLocationList().contains(location) && bean.getCommand().equalsIgnoreCase(type)){
					String procType = bean.getActionType().toLowerCase();
					if(map.get(procType)==null){
						map.put(procType,new ArrayList());
					}
					map.get(procType).add(bean.getSource());
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Distinct target locations across all queued actions, in first-seen order.
	 */
	private List<String> seekOut(){
		List<String> locations = new ArrayList<String>();
		if(actionList==null || actionList.size()<1){
			return locations;
		}
		synchronized(actionList){
			for(ActionBean bean:actionList){
				List<String> l = bean.getLocationList();
				for(String loc:l){
					if(!locations.contains(loc)){
						locations.add(loc);
					}
				}
			}
		}
		return locations;
	}
	
	/**
	 * Refreshes from the current node's cache entry.
	 */
	public void reload(){
		getAllProtocols();
		this.setDirty(false);
	}

	/**
	 * Package-private access to the map. It reloads from the cache only when the dirty flag is
	 * set, so a null map with the flag clear is returned as is.
	 */
	Map<String, IProtocolBind> getBinds() {
		if(this.isDirty()){
			getAllProtocols();
		}
		return binds;
	}

	/**
	 * Returns false when no binds can be loaded for the current node, rather than failing on a
	 * null map.
	 */
	public boolean hasExists(String protocolId){
		if(this.isDirty() || getBinds()==null || getBinds().isEmpty()){
			this.getAllProtocols();
		}
		if(getBinds()==null || getBinds().isEmpty()){
			return false;
		}
		return getBinds().get(protocolId)!=null;
	}

	public List<String> getFailureList() {
		return failureList;
	}
	
	/**
	 * Unknown bind types are allowed. Otherwise every bit of nodeType must be set in the type's
	 * container mask. For example, nodeType 2 with mask 3 gives 2&3=2, so it is allowed; nodeType
	 * 4 with mask 3 gives 0, so it is refused. A nodeType of 0 always passes.
	 */
	public boolean canbeUsed(String bindType,int nodeType){
		if(this.isDirty() || bindTypeDefine==null || bindTypeDefine.size()<1){
			bindTypeDefine = this.getBindTypeDefine();
		}
		// If loading the definitions failed, the map is empty, so every bind type counts as
		// usable.
		if(bindTypeDefine.get(bindType)==null){
			return true;
		}
		BindingDefine t = bindTypeDefine.get(bindType);
		if((nodeType & t.getContainerType()) == nodeType){
			return true;
		}
		return false;
		
	}
	
	/**
	 * Rebuilds the definition cache, sorted by type name, from "getBindTypeDefine". A non-numeric
	 * containertype throws NumberFormatException. The catch block then logs it and returns the
	 * rows read so far, and the dirty flag stays as it was.
	 */
	public Map<String,BindingDefine> getBindTypeDefine(){
		this.bindTypeDefine = new TreeMap<String,BindingDefine>();
		String sql = "getBindTypeDefine";
		Map<String, Object> param = new HashMap<String, Object>();
		try {
			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String, String> map:list){
				
				String typeName1 = map.get("typename");
				int nodeType1 = Integer.parseInt(map.get("containertype"));
				BindingDefine bindDefine = new BindingDefine();
				if(map.get("configimpl")!=null)
					bindDefine.setConfigImpl(map.get("configimpl"));
				if(map.get("parserimpl")!=null)
					bindDefine.setParserImpl(map.get("parserimpl"));
				if(map.get("invokerimpl")!=null)
					bindDefine.setInvokerImpl(map.get("invokerimpl"));
				if(map.get("vmpath")!=null)
					bindDefine.setVmpath(map.get("vmpath"));
				if(map.get("projectid")!=null)
					bindDefine.setProjectid(map.get("projectid"));
				bindDefine.setContainerType(nodeType1);
				bindDefine.setTypeName(typeName1);
				// The value read back from the bean is stored again into the same bean.
				bindDefine.setContainerTypeStr(bindDefine.getContainerTypeStr());
				bindTypeDefine.put(typeName1, bindDefine);
			}
			
			// Clearing the flag here does not restore binds or bindList dropped by an earlier
			// setDirty(true).
			this.setDirty(false);
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		return this.bindTypeDefine;
	}
	
    /**
     * Same as getBindTypeDefine() but fed by the "getProtocoltype" query, and it also replaces the
     * shared bindTypeDefine cache.
     */
    public Map<String,BindingDefine> getAllNewProtocolType(){
    	this.bindTypeDefine = new TreeMap<String,BindingDefine>();
		String sql = "getProtocoltype";
		Map<String, Object> param = new HashMap<String, Object>();
		try {
		List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String, String> map:list){
				
				String typeName1 = map.get("typename");
				int nodeType1 = Integer.parseInt(map.get("containertype"));
				BindingDefine bindDefine = new BindingDefine();
				if(map.get("configimpl")!=null)
					bindDefine.setConfigImpl(map.get("configimpl"));
				if(map.get("parserimpl")!=null)
					bindDefine.setParserImpl(map.get("parserimpl"));
				if(map.get("invokerimpl")!=null)
					bindDefine.setInvokerImpl(map.get("invokerimpl"));
				if(map.get("vmpath")!=null)
					bindDefine.setVmpath(map.get("vmpath"));
				if(map.get("projectid")!=null)
					bindDefine.setProjectid(map.get("projectid"));
				bindDefine.setContainerType(nodeType1);
				bindDefine.setTypeName(typeName1);
				bindDefine.setContainerTypeStr(bindDefine.getContainerTypeStr());
				bindTypeDefine.put(typeName1, bindDefine);
			}
			
			this.setDirty(false);
				} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		return this.bindTypeDefine;
    }
    
	/**
	 * Definitions limited to one project. This version uses a ConcurrentHashMap, which rejects
	 * null keys, so a row with no typename throws inside the loop, and only the earlier rows are
	 * kept.
	 */
	public Map<String,BindingDefine> getBindTypeDefine(String projectid){
		this.bindTypeDefine = new ConcurrentHashMap<String,BindingDefine>();
		String sql = "getBindTypeDefineByPD";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("projectid",projectid);
		try {
			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String, String> map:list){
				
				String typeName1 = map.get("typename");
				int nodeType1 = Integer.parseInt(map.get("containertype"));
				BindingDefine bindDefine = new BindingDefine();
				if(map.get("configimpl")!=null)
					bindDefine.setConfigImpl(map.get("configimpl"));
				if(map.get("parserimpl")!=null)
					bindDefine.setParserImpl(map.get("parserimpl"));
				if(map.get("invokerimpl")!=null)
					bindDefine.setInvokerImpl(map.get("invokerimpl"));
				if(map.get("vmpath")!=null)
					bindDefine.setVmpath(map.get("vmpath"));
				if(map.get("projectid")!=null)
					bindDefine.setProjectid(map.get("projectid"));
				bindDefine.setContainerType(nodeType1);
				bindDefine.setTypeName(typeName1);
				bindDefine.setContainerTypeStr(bindDefine.getContainerTypeStr());
				bindTypeDefine.put(typeName1, bindDefine);
			}
			
			this.setDirty(false);
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		return this.bindTypeDefine;
	}
	
	public Map<String,Map<String,List<ResultData>>> getReturnData(){
		return retMsg;
	}
	
	/**
	 * Returns false only for the twelve built-in connector type names listed here; any other name
	 * counts as an extension type. A null type throws NullPointerException.
	 */
	public boolean isExtType(String type){
		if(type.equals("EJBServiceConnector")||type.equals("EJBChannelConnector")||type.equals("HTTPServiceConnector")||type.equals("HTTPChannelConnector")||type.equals("JMSServiceConnector")||type.equals("JMSChannelConnector")||type.equals("TCPServiceConnector")||type.equals("TCPChannelConnector")||type.equals("WSServiceConnector")||type.equals("UDDIServiceServiceConnector")||
				type.equals("UDDINodeServiceConnector")||type.equals("WSChannelConnector")){
			return false;
		}
		return true;
	}
	
	/**
	 * Reloads all definitions, then picks the update statement when the type already exists and
	 * the insert statement otherwise. An existing type owned by a different project is refused
	 * with false. An existing type with no project, or with the same project, is updated. Database
	 * errors propagate to the caller, after the cache has already been reloaded.
	 */
	public boolean updateBindTypeDefine(BindingDefine bindDefine)throws Exception{
		
		this.setDirty(true);
		String sql = "addBindTypeDefine";
		Map<String,BindingDefine> m=this.getBindTypeDefine();
		if(m.containsKey(bindDefine.getTypeName())){
			if(m.get(bindDefine.getTypeName()).getProjectid()!=null){
				if(!(m.get(bindDefine.getTypeName()).getProjectid()).equals(bindDefine.getProjectid())){
					log.debug("=====存在不同工程相同协议类型，无法进行操作=====" );
					return false;
				}else{
					sql = "updateBindTypeDefine";
				}
			}else{
				sql = "updateBindTypeDefine";
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		String typeName1 = bindDefine.getTypeName();
		int nodeType1 =bindDefine.getContainerType();
		map.put("typename", typeName1);
		map.put("containertype", nodeType1);
		
		map.put("configimpl",bindDefine.getConfigImpl());
		map.put("vmpath",bindDefine.getVmpath());
		map.put("parserimpl",bindDefine.getParserImpl());
		map.put("invokerimpl",bindDefine.getInvokerImpl());
		map.put("projectid", bindDefine.getProjectid());
		DBProcessHelper.execute(sql, map);	
		// Keeps the in-memory cache consistent with the row just written, without reading it back.
		this.bindTypeDefine.put(typeName1, bindDefine);
		
		this.setDirty(false);
		return true;
	}
	/**
	 * Deletes by type name only, and removes the entry from the cached definitions.
	 */
	public boolean deleteBindTypeDefine(BindingDefine bindDefine)throws Exception{
		
		this.setDirty(true);
		String sql = "delBindTypeDefine";
		Map<String, Object> map = new HashMap<String, Object>();
		String typeName1 = bindDefine.getTypeName();
		map.put("typename", typeName1);
		DBProcessHelper.execute(sql, map);
		this.bindTypeDefine.remove(typeName1);
		this.setDirty(false);
		return true;
	}
	public ResultDetail getReturnDetail(){
		return new ResultDetail(this.getReturnData());
	}
	
	/**
	 * Offers as candidates the binds that can run on the node type, are not already in the
	 * service's config (matched by name against protocol id), and have at least one location. Each
	 * one is reverse-parsed into a config object. A bind whose parser fails is logged and left
	 * out.
	 */
	public AdaptorConfig getProtocolAdaptor(Service service,int nodeType){
		AdaptorConfig protocolAdaptor=null;
		List srcList = new ArrayList();
		// getInstance() reloads the binds from the cache before they are listed here.
		List<IProtocolBind>  allsrcList = getInstance().getAllProtocols();
		if(service.getProtocolAdaptor()==null){
			service.setProtocolAdaptor(new ArrayList<Protocol>());
		}
		List<Protocol> cfg=service.getProtocolAdaptor();
		for(IProtocolBind p:allsrcList){
			boolean hasUserd=false;
			if(this.canbeUsed(p.getType(), nodeType)){
				for(Protocol hasPro:cfg){
					if(hasPro.getName().equals(p.getProtocolId())){
						hasUserd=true;
					}
				}
				try {
					if((!hasUserd)&&(!(p.getLocations()==null || p.getLocations().size()==0))){
						srcList.add(BindParserFactory.getInstance().getParser(p.getType()).reverse(p));
					}
				} catch (Exception e) {
					if(log.isErrorEnabled()){
						log.error(e,e);
					}
				}
			}
		}
		protocolAdaptor = new DataObjectAdaptorConfig(cfg,srcList,null);
		return protocolAdaptor;
	}
	
	/**
	 * Same selection for a service system, but it draws on the outbound location's binds and has
	 * no location check. Protocols already configured also get their type refreshed from the
	 * matching bind.
	 */
	public AdaptorConfig getProtocolAdaptor(ServiceSys service,int nodeType){
		AdaptorConfig protocolAdaptor=null;
		List srcList = new ArrayList();
		List<IProtocolBind>  allsrcList = getInstance().getAllBindProtocols(GlobalParam.getInstance().getCurOutLoc());
		if(service.getProtocolAdaptor()==null){
			service.setProtocolAdaptor(new ArrayList<Protocol>());
		}
		List<Protocol> cfg=service.getProtocolAdaptor();
		for(IProtocolBind p:allsrcList){
			boolean hasUserd=false;
			if(this.canbeUsed(p.getType(), nodeType)){
				for(Protocol hasPro:cfg){
					if(hasPro.getName().equals(p.getProtocolId())){
						hasPro.setType(p.getType());
						hasUserd=true;
					}
				}
				if(!hasUserd){
					try {
						srcList.add(BindParserFactory.getInstance().getParser(p.getType()).reverse(p));
					} catch (Exception e) {
						if(log.isErrorEnabled()){
							log.error(e,e);
						}
					}
				}
			}
		}
		protocolAdaptor = new AdaptorConfig(cfg,srcList,null);
		return protocolAdaptor;
	}
	
	/**
	 * Reloads every definition from the database on each call.
	 */
	public BindingDefine getBindDefine(String name){
		return getBindTypeDefine().get(name);
	}
	
	/**
	 * Splits on '|' into entries and on ',' into name and value. For example, "a,1|b|c,2,3" gives
	 * a=1, b="" and c=2; anything after the second comma is dropped.
	 */
	public List<Param> parseBindDefine(String template){
		List<Param> result = new ArrayList<Param>();
		if(!Util.isNull(template)){
			String[] ps = template.split("\\|");
			for(String p:ps){
				String[] temp = p.split(",");
				Param np = new Param();
				np.setName(temp[0]);
				if(temp.length<2){
					np.setValue("");
				}else{
					np.setValue(temp[1]);
				}
				result.add(np);
			}
		}
		return result;
	}
	
	/**
	 * Inverse of parseBindDefine: [a=1, b=""] gives "a,1|b," once the last '|' is cut off. A null
	 * value is written as the text "null".
	 */
	public String reverseBindDefine(List<Param> config){
		StringBuffer result = new StringBuffer();
		if(!Util.isNull(config)){
			for(Param p:config){
				result.append(p.getName()+","+p.getValue()+"|");
			}
		}
		if(result.length()>0){
			return result.substring(0, result.length()-1);
		}
		return result.toString();
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
	/**
	 * Returns protocol ids only, not bind objects, for the current node and the given project.
	 */
	public List<String> getAllProtocolsByProjectid(String projectid){
		List _bindList = new ArrayList();
		String sql = "getProtocolBinds";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", FacesUtils.getCurrentNode());
		param.put("projectid", projectid);
		try{
			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String, String> map:list){
				
				_bindList.add(map.get("protocolid"));
			}
			if(log.isInfoEnabled()){
				log.info("共加载可用协议配置:"+_bindList.size());
			}
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("无法获取协议配置",e);
			}
		}
		return _bindList;
	}

	/**
	 * True when no bind cached for the current node already uses the given bind type.
	 */
	public boolean validateProtocolType(String typeName){
		List<IProtocolBind> list=this.getAllProtocols();
		for(IProtocolBind bind:list){
			if(bind.getBindType().equals(typeName)){
				return false;
			}
		}
		return true;
	}
	/**
	 * Builds binds for one project from "getProtocolBindsList", with one location query per bind.
	 * A row that fails to parse is logged and skipped. The result replaces the shared binds and
	 * bindList even when the main query fails, in which case both are left empty.
	 */
	public List<IProtocolBind> getProtocolInfo(Map<String, String> params){
		ArrayList _bindList = new ArrayList();
		HashMap _binds = new HashMap();
		String sql = "getProtocolBindsList";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("projectId", params.get("projectId"));
		try{
			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String, String> map:list){
				String type = map.get("bindtype");
				String uri = map.get("binduri");
				String protocolId = map.get("protocolid");
				String bindType = map.get("bindtype");
				String projectId = map.get("projectid");
				try{
					IProtocolBind bind = new ProtocolBind();
					bind.setInnerBind(BindParserFactory.getInstance().getParser(type).parse(uri));
					bind.setProtocolId(protocolId);
					bind.setLocations(this.getAllBindLocations(bind.getProtocolId()));
					bind.setConfig(uri);
					bind.setBindType(bindType);
					bind.setProjectid(projectId);
				 	((ProtocolBind)bind).setRequestAdapter(map.get("requestadapter"));
					((ProtocolBind)bind).setResponseAdaprer(map.get("responseadapter"));
					((ProtocolBind)bind).setThreadPool(map.get("threadpool"));
					_bindList.add(bind);
					_binds.put(protocolId, bind);
				}catch(Exception e){
					if(log.isErrorEnabled()){
						log.error("协议配置加载失败:"+protocolId,e);
					}
				}
			}
			
		} catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("无法获取协议配置",e);
			}
		}
		binds=_binds;
		bindList=_bindList;
		return _bindList;
	}
	
	
	/**
	 * Same as getProtocolInfo but for the current node. A blank projectid is left unset instead of
	 * being stored as an empty string.
	 */
	public List<IProtocolBind> getAllProtocolsById(){
		ArrayList _bindList = new ArrayList();
		HashMap _binds = new HashMap();
		String sql = "getAllProtocolBindsByid";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", FacesUtils.getCurrentNode());
		try{
			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql,param));
			
			for(Map<String, String> map:list){
				String type = map.get("bindtype");
				String uri = map.get("binduri");
				String protocolId = map.get("protocolid");
				String bindType = map.get("bindtype");
				String projectid=map.get("projectid");
				try{
					IProtocolBind bind = new ProtocolBind();
					bind.setInnerBind(BindParserFactory.getInstance().getParser(type).parse(uri));
					bind.setProtocolId(protocolId);
					bind.setLocations(this.getAllBindLocations(bind.getProtocolId()));
					bind.setConfig(uri);
					bind.setBindType(bindType);
					if(projectid!=null&&!"".equals(projectid)){
						bind.setProjectid(projectid);
					}
					 ((ProtocolBind)bind).setRequestAdapter(map.get("requestadapter"));
					((ProtocolBind)bind).setResponseAdaprer(map.get("responseadapter"));
					((ProtocolBind)bind).setThreadPool(map.get("threadpool"));
					_bindList.add(bind);
					_binds.put(protocolId, bind);
				}catch(Exception e){
					if(log.isErrorEnabled()){
						log.error("协议配置加载失败:"+protocolId,e);
					}
				}
			}
			
		} catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("无法获取协议配置",e);
			}
		}
		binds=_binds;
		bindList=_bindList;
		return _bindList;
	}
	
	
	
	/**
	 * True when the query returns at least one row. A DBException is printed and treated as not
	 * existing.
	 */
	public boolean isExistProtocols(String nodeid,String protocolid){
		boolean flag = false;
		String sql="isExistProtocols";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", nodeid);
		param.put("protocolid", protocolid);
		try {
			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql,param));
			if(list.size()>0){
				flag=true;
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
}
