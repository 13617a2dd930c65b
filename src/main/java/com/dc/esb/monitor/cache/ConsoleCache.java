/*
 * Keeps, for each node, lists of service names, system names, groups, adapter flow names, protocol
 * ids and parsed protocol binds, all in one synchronized map under keys of the form nodeid + "#" +
 * type. One instance is created lazily by getInstance, and its constructor loads the current node.
 * getData loads a node the first time one of its keys is missed. add and remove change the cached
 * lists in place, and updateProtocolBind swaps whole binds. destoryInstance drops the instance, so
 * the next getInstance builds a new cache and reloads from the database.
 */
package com.dc.esb.monitor.cache;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.service.AdapterTemplateSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.PriorityBeanUtil;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ConsoleCache {
	
	/**
	 * Logger for the database failures that the loaders below catch and report.
	 */
	private static MyLog log = MyLogHelper.getFactory()
			.getLog(ConsoleCache.class);
	/*
	 *  单例模式获取browse cache		
	 */
	
	private static volatile ConsoleCache CACHE;
	
	/**
	 * These constants are the type half of a pool key, e.g. business services of node N1 are
	 * stored under "N1#service.buss".
	 */
	public final static String SVC_TYPE_BUSI = "service.buss" ;
	
	public final static String SVC_TYPE_BASE = "service.base" ;
	
	public final static String SVC_TYPE_PROXY = "service.proxy" ;
	
	public final static String SVC_TYPE_CHANNEL = "channel" ;
	
	public final static String SVC_TYPE_CHANNELSYS = "system.channel" ;
	
	public final static String SVC_TYPE_SERVICESYS = "system.service" ;
	
	public final static String SVC_GROUP = "GROUP" ;
	
	public final static String SVC_TYPE_ADAPTERFLOW = "adapterFlow" ;
	
	
	public final static String SVC_TYPE_PROTOCOL = "protocol.client" ;
	
	public final static String SVC_TYPE_PROTOCOLENTITY = "PROTOCOLENTITY" ;
	
	//放入添加的服务Id
	private Map<String ,List<?>> pool = Collections.synchronizedMap(new HashMap<String ,List<?>>()) ;
	 
	
	boolean exitsValue = false ;
	
	/**
	 * Private so that construction goes only through getInstance; the current node is loaded at
	 * once, so the first getInstance call pays for all of load's queries.
	 */
	private ConsoleCache(){
		//需要缓冲的内容构建
		load(FacesUtils.getCurrentNode()) ;
	};
	
	/**
	 * Synchronized, so two loads never interleave their checks and puts. Each section queries one
	 * source and stores the result only if the key is absent, so a reload never replaces a cached
	 * list, including one changed through add or remove. Empty results are not stored, apart from
	 * protocol entities, so getData tries again on its next miss.
	 */
	public synchronized void load(String nodeid){
		ServiceUtil svcUtil = new ServiceUtil() ;
		
		List<String> bussService = new Vector<String>();
	    List<String> channel = new Vector<String>() ;
	    List<String> channelSys = new Vector<String>() ;
	    List<String> serviceGroup = new ArrayList<String>() ;
	    List<String> serviceSys = new Vector<String>() ;
	    // adapterflow is the only list here that is filled in place; the others are replaced by
	    // what their loaders return.
	    List<String> adapterflow = new Vector<String>() ;
	    List<String> protocol = new Vector<String>() ;

	    List<IProtocolBind> protocolEntity = new Vector<IProtocolBind>() ;

	  
		
		String key = "" ;
		
		boolean isChannel = true ;
		
		//交易服务
		bussService  = ServiceUtil.getSvcListByLocation(GlobalParam.getInstance().getCurOutLoc());
		// Example: nodeid "N1" gives the key "N1#service.buss".
		key = nodeid+"#"+this.SVC_TYPE_BUSI ;
		// A key that is already present keeps its existing list, and an empty result leaves the
		// key unset.
		if( bussService.size() > 0 && bussService != null && ! pool.containsKey(key)){
			pool.put(key, bussService) ;
		}
		
		//通道服务
		channel = ServiceUtil.getChannelList(GlobalParam.getInstance().getCurInLoc());
		key = nodeid+"#"+this.SVC_TYPE_CHANNEL ;
		if( channel.size() > 0 && channel != null && ! pool.containsKey(key)){
			pool.put(key, channel) ;
		}
		
		//通道系统
		isChannel = true ;
		// With true the call yields the list stored under the channel-system key; the same call
		// with false at 111 fills the service-system key.
		channelSys = ServiceUtil.getAllServiceSystem(isChannel);
		key = nodeid + "#"+this.SVC_TYPE_CHANNELSYS ;
		if( channelSys.size() > 0 && channelSys != null && ! pool.containsKey(key)){
			pool.put(key, channelSys) ;
		}
		
		//服务系统
		isChannel = false ;
		serviceSys = ServiceUtil.getAllServiceSystem(isChannel);
		key = nodeid+"#"+ this.SVC_TYPE_SERVICESYS ;
		if( serviceSys.size() > 0 && serviceSys != null && ! pool.containsKey(key)){
			pool.put(key, serviceSys) ;
		}

		//服务组
		PriorityBeanUtil group = new PriorityBeanUtil() ;
		// Groups are read for the same out location as the business services at 89.
		serviceGroup = group.getPreServices(GlobalParam.getInstance().getCurOutLoc(),1) ;
		key = nodeid+"#"+this.SVC_GROUP  ;
		if( serviceGroup.size() > 0 && serviceGroup != null && ! pool.containsKey(key)){
			pool.put(key, serviceGroup) ;
		}
		
	
		//adapterflow
		AdapterTemplate queryObj = new AdapterTemplate() ;
		queryObj.setNodeid(nodeid) ;
		List<AdapterTemplate> ad = new AdapterTemplateSvc().queryforAdapterTemplate(queryObj) ;
		key = nodeid+"#"+this.SVC_TYPE_ADAPTERFLOW  ;
		// Only template names are cached, and only when at least one template came back for the
		// node.
		if( ad != null && ad.size() > 0 ){
			for (AdapterTemplate flow : ad) {
				adapterflow.add(flow.getName()) ;
			}
			if( ! pool.containsKey(key)){
				pool.put(key, adapterflow) ;
			}
		}
		
		//protocol
		protocol = this.getAllProtocolName( nodeid) ;
		key =  nodeid+"#"+this.SVC_TYPE_PROTOCOL ; 
		if( protocol != null && protocol.size() > 0 && ! pool.containsKey(key)){
			pool.put(key, protocol) ;
		}
		
		protocolEntity = this.getAllProtocols(nodeid) ;
		key =  nodeid+"#"+this.SVC_TYPE_PROTOCOLENTITY ;
		// Unlike the other keys, this one is stored even when the list is empty, so after any load
		// updateProtocolBind finds a list. getAllProtocols returns an ArrayList, and
		// updateProtocolBind casts to that class.
		if( protocolEntity != null  && ! pool.containsKey(key)){
			pool.put(key, protocolEntity) ;
		}
		
	}
	
	/**
	 * The null check is repeated inside the lock, so only one thread builds the cache.
	 */
	public static ConsoleCache getInstance(){
		if( CACHE == null ){
		    synchronized (ConsoleCache.class) {
		    	if( CACHE == null ){
		    		CACHE = new ConsoleCache() ;
		    	}
			}
		}
		return CACHE ;
	}
	
	/**
	 * The first element of the list chooses the rule. Protocol binds are matched by id against
	 * value.toString(), so the caller passes the protocol id rather than the bind. For any other
	 * element type, value is removed by equals wherever it sits. A missing key returns false.
	 */
	public boolean remove(String key , Object value ){
		List<Object> list = (List<Object>) pool.get(key) ;
		if( list != null ){
			for (Object b : list) {
				if( b instanceof IProtocolBind){
					if( ((IProtocolBind)b).getProtocolId().equals(value.toString()) ){
						return list.remove(b) ;
					}
				}else{
					// The loop ends on the first plain element, because the removal by equals does
					// not depend on its position.
					return pool.get(key).remove(value) ;
				}
			}
		}
		return false ;
	}
	
	/**
	 * Creates and registers an empty Vector for a new key. A value already in the list by equals
	 * is rejected with false, so each list holds no duplicates.
	 */
	public synchronized boolean add(String key , Object value){
		List<Object> list = (List<Object>) pool.get(key) ;
		
		if( list == null ){
			list = new Vector<Object>() ;
			pool.put(key, list) ;
		}
		
		if( !(list.contains(value)) ){
			return list.add(value) ;
		}
		
		return false ;
	}
	
	/**
	 * Same body as the Object overload; Java chooses this one at compile time whenever the
	 * argument's static type is String.
	 */
	public synchronized boolean add(String key , String value){
		
		List<Object> list = (List<Object>) pool.get(key) ;
		
		if( list == null ){
			list = new Vector<Object>() ;
			pool.put(key, list) ;
		}
		
		if( !(list.contains(value)) ){
			return list.add(value) ;
		}
		
		return false ;
	}
	
    /**
     * After a load the key can still be null, because load leaves keys with empty results unset.
     * Example: if the current node is N1 and the key is "N2#channel", load("N2") runs.
     */
    public List<?> getData(String key){
    	if( pool.get(key) == null ){
    		// the node that the key names: the current node, or a node whose request has no session (LOAD_PBM)
    		this.load(key.startsWith(FacesUtils.getCurrentNode() + "#") ? FacesUtils.getCurrentNode() : key.substring(0, key.indexOf('#'))) ;
    	}
		return pool.get(key) ;
	}
    
    
 /**
  * Runs the "getProtocolBinds" template for the node and keeps the protocolid column of each row.
  * Any exception is logged, and the ids collected so far are returned.
  */
 private List<String> getAllProtocolName( String nodeid){
		
		List<String> _bindList = new ArrayList();
		String sql = "getProtocolBinds";
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("nodeid", nodeid);
		try {
			List<Map<String, String>> list = DBProcessHelper
					.execute(new DBGhost(sql, param));

			for (Map<String, String> map : list) {
				 String protocolId = map.get("protocolid");
				_bindList.add(protocolId);
			}
		} catch (Exception e) {
			if( log.isErrorEnabled() )
			log.error("无法获取协议配置", e);
		}
				
		return _bindList;
	}
	
	/**
	 * Same query as getAllProtocolName, but each row becomes a ProtocolBind. A row that fails to
	 * parse or load is logged and skipped, so the other rows still load; a failed query returns an
	 * empty list.
	 */
	public List< IProtocolBind> getAllProtocols(String nodeid) {
		
		ArrayList<IProtocolBind> _bindList = new ArrayList();
		String sql = "getProtocolBinds";
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("nodeid", nodeid);
		try {
			List<Map<String, String>> list = DBProcessHelper
					.execute(new DBGhost(sql, param));

			for (Map<String, String> map : list) {
				// type and bindType both come from the bindtype column; type chooses the parser
				// that turns binduri into the inner bind.
				String projectid = map.get("projectid");
				String type = map.get("bindtype");
				String uri = map.get("binduri");

				String protocolId = map.get("protocolid");
				String bindType = map.get("bindtype");
				try {
					IProtocolBind bind = new ProtocolBind();
					
					bind
							.setInnerBind(BindParserFactory.getInstance()
									.getParser(type).parse(uri));
					bind.setProtocolId(protocolId);
					// Each bind runs its own locations query, so n rows cost n + 1 queries.
					bind.setLocations(getAllBindLocations(bind.getProtocolId()));
					bind.setConfig(uri);
					bind.setBindType(bindType);
					
					// projectid is set only when it is non-empty.
					if (projectid != null && projectid.length() > 0)
					bind.setProjectid(projectid);
					((ProtocolBind) bind).setRequestAdapter(map
							.get("requestadapter"));
					((ProtocolBind) bind).setResponseAdaprer(map
							.get("responseadapter"));
					((ProtocolBind) bind).setThreadPool(map
							.get("threadpool"));

					_bindList.add(bind);
				} catch (Exception e) {
					if( log.isErrorEnabled() )
					log.error("协议配置加载失败:"+protocolId, e);
				}
			}
		} catch (Exception e) {
			if( log.isErrorEnabled() )
			log.error("无法获取协议配置", e);
		}
				
		return _bindList;
	}
	
	/**
	 * Collects the location column for one protocol id. A null result gives an empty list. A
	 * DBException is logged and yields an empty list; other exceptions pass to the caller, which
	 * in getAllProtocols skips that row.
	 */
	public List<String> getAllBindLocations(String protocolId){
		ArrayList<String> locations = new ArrayList<String>();
		String templateName = "getAllBindLocations";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("protocolid", protocolId);
		try {
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(templateName, params));
			if (result != null) {
				for (Map<String, String> item : result) {
					
					locations.add(item.get("location"));
				}
			}
		} catch (DBException e) {
			if( log.isErrorEnabled() )
			log.error(e, e);
		}
		
		return locations;
	}
	
	/**
	 * Uses the same class lock as getInstance's inner block; always returns null.
	 */
	public static synchronized ConsoleCache destoryInstance(){
		
		if( CACHE != null ){
			CACHE = null ;
		}
		
		return CACHE ;
		
	}
	
	/**
	 * Needs the current node's entity list to be loaded already. A bind with the same protocol id
	 * is replaced, which moves it to the end of the list; without a match the bind is appended.
	 */
	public void updateProtocolBind( IProtocolBind bind ){
		
		boolean hasExist = false ;
		
		List<IProtocolBind> protoclList = (ArrayList<IProtocolBind>) pool.get(FacesUtils.getCurrentNode()+"#"+SVC_TYPE_PROTOCOLENTITY) ;
		for (IProtocolBind protocol : protoclList) {
			if( protocol.getProtocolId().equals(bind.getProtocolId())){
				
				protoclList.remove(protocol) ;
				
				protoclList.add(bind) ;
				
				hasExist = true ;
				// The loop stops right after the list is changed, before the iterator reads the
				// list again.
				break ;
			}
		}
		
		if( !hasExist ){
			protoclList.add(bind) ;
		}
		
	}
	
	/**
	 * Prints one empty line.
	 */
	public static void main(String[] args) {
		System.out.println();
	}
	
}
