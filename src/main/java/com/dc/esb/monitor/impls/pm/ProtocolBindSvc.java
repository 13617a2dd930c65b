/*
 * Manages protocol bindings for the console. It reads and writes protocol, binding and
 * service-system rows through DBProcessHelper, using named statements wrapped in DBGhost, and
 * keeps the ProtocolManager singleton and ConsoleCache in step. Changes that reach running
 * containers follow one pattern: queue one BindingObject per target location with manager.pushItem
 * under an action name (start_protocol, stop_protocol, update_protocol, del_protocol), then send
 * the queue with doNotifyContainer. Updates and deletes hold their statements in a DBProcessHelper
 * batch and commit only after that notification succeeds. Most queries are scoped to the node from
 * FacesUtils.getCurrentNode.
 */
package com.dc.esb.monitor.impls.pm;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.service.AbstractPageService;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;

public class ProtocolBindSvc extends AbstractPageService{

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ProtocolBindSvc.class);
	/**
	 * Shared ProtocolManager instance: items queued by pushItem accumulate there until
	 * doNotifyContainer sends them, and its dirty flag and project name are set by several methods
	 * here.
	 */
	private ProtocolManager manager = ProtocolManager.getInstance();
	
	/**
	 * Queues one stop_protocol item per location, then sends them all with a single notification;
	 * the whole pids string is used as the protocol id of every item, and an empty location list
	 * still triggers a notification.
	 */
	public boolean stopProtocol(List<String> locationList,String pids){
		for(String loc:locationList){
			BindingObject obj = new BindingObject();
			obj.setLocation(loc);
			obj.setProtocolid(pids);
			obj.setSType("SERVICE");
			manager.pushItem(obj, "stop_protocol");
		}
		if(!manager.doNotifyContainer()){
			log.error("停止协议失败");
			return false;
		}
		return true;
	}

	/**
	 * 通知绑定了协议的容器启动协议
	 * @param pids
	 * @return 未启动的协议:location
	 */
	public Map<String,List<String>> getProtocolStatus(List<String> pids){
		// Null is returned both for no ids and, further down, for any id with no bound location;
		// in that case nothing is queued, even for ids checked earlier.
		if(pids==null || pids.size()<1)return null;
		Map<String,List<String>> failurList = new HashMap<String, List<String>>();
		Map<String,List<String>> locationData = new HashMap<String, List<String>>();
		List<String> locationList = new ArrayList<String>();
		// Groups ids by location, keeping first-seen location order: P1 bound at L1 and L2 and P2
		// at L1 give L1:[P1,P2] and L2:[P1], and so three start_protocol items are queued.
		for(String pid : pids){
			// A database failure inside getLocationList yields an empty list, which ends this
			// method with null.
			List<String> locs = getLocationList(pid);
			if(locs.size()<1)return null;
			for(String loc:locs){
				if(locationData.get(loc)==null){
					locationData.put(loc, new ArrayList<String>());
					locationList.add(loc);
				}
				locationData.get(loc).add(pid);
			}
		}
		if(locationList.size()<1){
			if(log.isInfoEnabled())log.info("无法获取协议的节点列表,协议可能未绑定");
			return null;
		}
		for(String loc : locationList){
			List<String> protocols = locationData.get(loc);
			for(String pid : protocols){
				BindingObject obj = new BindingObject();
				obj.setLocation(loc);
				obj.setProtocolid(pid);
				obj.setSType("SERVICE");
				manager.pushItem(obj, "start_protocol");
			}
		}
		// A failed notification is only logged here; the caller still receives the map.
		if(!manager.doNotifyContainer()){
			if(log.isWarnEnabled()){
				log.warn("无法获取协议的节点列表,协议可能未绑定");
			}
		}
		return failurList;
	}
	
	/**
	 * locationList:要在那些容器内启动协议
	 * @param locationList
	 * @param pids
	 */
	public boolean startProtocol(List<String> locationList,String pids){
		for(String loc:locationList){
			BindingObject obj = new BindingObject();
			obj.setLocation(loc);
			obj.setProtocolid(pids);
			obj.setSType("SERVICE");
			manager.pushItem(obj, "start_protocol");
		}
		if(!manager.doNotifyContainer()){
			log.error("启动协议失败");
			return false;
		}
		return true;
	}
	/**
	 * 查询绑定了协议的节点列表
	 * @param pid
	 * @return 
	 */
	public List<String> getLocationList(String pid){
		String sql = "getRefByPid";
		ArrayList<String> list = new ArrayList<String>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("protocolid", pid);
		try {
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(sql, map));
			for(Map<String, String> item :result){
				list.add(item.get("location"));
			}
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
		}
		return list;
	}
	
	/**
	 * Scans every servicesystem row and splits its adapter on "|"; for example "P1|P2" contains
	 * P2, so hasServiceSysRef("P2") is true. Rows with empty adapters are skipped and a query
	 * error leaves the result false.
	 */
	public boolean hasServiceSysRef(String pid){
		boolean flag = false;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("protocolid", pid);
		try {
			List<Map<String, String>> result = DBProcessHelper
			.query("select adapter from servicesystem t ");
			for(Map<String, String> item :result){
				String adapter = item.get("adapter");
				if(adapter==null||adapter.length()<=0){
					continue;
				}else{
					String[] parts = adapter.split("\\|");
					for(String p:parts){
						if(pid.equals(p)){
							flag = true;
						}
					}
				}
			}
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
		}
		return flag;
	}
	
	/**
	 * 按类型查询绑定了协议的节点列表
	 * @param pid
	 * @return 
	 */
	public List<String> getLocationList(String pid,String type){
		String sql = "getRefByPidByType";
		ArrayList<String> list = new ArrayList<String>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("protocolid", pid);
		map.put("type", type);
		try {
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(sql, map));
			for(Map<String, String> item :result){
				list.add(item.get("location"));
			}
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
		}
		return list;
	}
	/**
	 * Checks run in order: configuration validity, an id already known to the manager, then a
	 * clash with a serviceid in serviceinfo; only then is the save delegated, which validates
	 * again.
	 */
	public boolean addProtocol(ProtocolBind bind){
		if(!validate(bind)){
			super.putMessage("无效的协议配置:"+bind);
			return false;
		}
		if(manager.hasExists(bind.getProtocolId())){
			super.putMessage("重复的协议配置:"+bind);
			return false;
		}else{
			if(DBProcessHelper.hasExist("serviceid", bind.getProtocolId(), "serviceinfo")){
				super.putMessage("协议名称和某个服务名称冲突:"+bind.getProtocolId());
				return false;
			}
		}
		return updateProtocol(bind);
	}
	
	/**
	 * When several rows match, the last row's values are kept; a null column or the text "null"
	 * becomes an empty string, and no rows give an empty Properties.
	 */
	public Properties getProtocolAdapter(String pid){
		Properties pro = new Properties();
		DBProcessHelper helper = new DBProcessHelper();
		try {
			// escape quotes so the id cannot break out of the SQL literal
			String safePid = String.valueOf(pid).replace("'", "''");
			List<Map<String,String>> ret = helper.query("select requestadapter, responseadapter from protocolbind t where t.protocolid='" + safePid + "'");
			for (Map<String,String> map : ret) {
				String req = map.get("requestadapter");
				String resp = map.get("responseadapter");
				pro.put("requestadapter", req!=null&&!req.equals("null")?req:"");
				pro.put("responseadapter", resp!=null&&!resp.equals("null")?resp:"");
			}
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
		}
		return pro;
	}
	
	/**
	 * Takes the protocol id and type from the id and protocolName attributes via XPath and stores
	 * the whole XML as the uri; the insert is committed, rolled back on a DBException, and the
	 * helper is closed in every case.
	 */
	public boolean savetodb(Document doc, String projectid){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("protocolid", doc.selectSingleNode("@id").getText());
		param.put("type", doc.selectSingleNode("@protocolName").getText());
		param.put("uri", doc.asXML());
		param.put("nodeid", FacesUtils.getCurrentNode());
		param.put("projectid", projectid);
		String sql = "addProtocol";
		DBProcessHelper helper = new DBProcessHelper();
		try {
			helper.addDynamicBatch(new DBGhost(sql, param));
			helper.commit();
		} catch (DBException e) {
			e.printStackTrace();
			try {
				helper.rollback();
			} catch (DBException e1) {
				if(log.isErrorEnabled())log.error(e1,e1);
			}
			return false;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled())log.error(e,e);
			}
		}
		return true;
	}
	
	public boolean updateProtocol(ProtocolBind bind){
		if(!validate(bind)){
			super.putMessage("无效的协议配置:"+bind);
			return false;
		}
		// The per-node protocol.client cache list marks ids that are already stored: if the id is
		// there the updateProtocol statement is used, otherwise addProtocol inserts it.
		boolean isUpdate = true;
		List<?> clients = (List<?>)ConsoleCache.getInstance()
				.getData(FacesUtils.getCurrentNode()+"#"+"protocol.client");
		if(clients==null || !clients.contains(bind.getProtocolId())){
			isUpdate = false;
		}
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("protocolid", bind.getProtocolId());
		param.put("type", bind.getType());
		param.put("uri", bind.getConfig());
		param.put("requestadapter", bind.getRequestAdapter());
		param.put("responseadapter", bind.getResponseAdaprer());
		param.put("threadpool", bind.getThreadPool());
		param.put("nodeid", FacesUtils.getCurrentNode());
		param.put("projectid", bind.getProjectid()==null?"":bind.getProjectid());
		String sql = "addProtocol";
		if(isUpdate){
			sql = "updateProtocol";
		}
		DBProcessHelper helper = new DBProcessHelper();
		List<ProtocolBind> binds = new ArrayList<ProtocolBind>();
		binds.add(bind);
		try {
			// The statement is only batched here; it is committed after the containers accept the
			// change, so a failed notification can still roll it back.
			helper.addDynamicBatch(new DBGhost(sql, param));
			// The containers are sent the cached bind, so the cache holds the new one while they
			// are notified and gets the old one back when they fail.
			IProtocolBind old = manager.getProtocol(bind.getProtocolId());
			ConsoleCache.getInstance().updateProtocolBind(bind);
			manager.setDirty(true);
			manager.setProjectName(bind.getProjectid());
			List<BindingObject> list = getReferences(bind);
			// Only the first reference for each location is queued, so a location bound by several
			// services receives one update_protocol item.
			HashMap<String, BindingObject> tmp = new HashMap<String, BindingObject>();
			for(BindingObject obj :list){
				if(tmp.get(obj.getLocation())==null){
					manager.pushItem(obj, "update_protocol");
					if(bind.getType().equals("UDDIServiceServiceConnector")){
					}
					tmp.put(obj.getLocation(), obj);
				}
			}
			if (!manager.doNotifyContainer()) {
				putMessage("更新协议失败:"+"启动协议失败");
				// On failure the batch is rolled back and the cache restored: the previous bind
				// goes back, or the new entity is removed when there was none; the finally block
				// still closes the helper.
				helper.rollback();
				if (old != null) {
					ConsoleCache.getInstance().updateProtocolBind(old);
				} else {
					ConsoleCache.getInstance().remove(FacesUtils.getCurrentNode()+"#"+"PROTOCOLENTITY", bind.getProtocolId());
				}
				manager.setDirty(true);
				return false;
			}
			// After the commit the id is recorded in protocol.client, so the next save of the same
			// id takes the update path.
			helper.commit();
			ConsoleCache.getInstance()
			.add(FacesUtils.getCurrentNode()+"#"+"protocol.client", bind.getProtocolId());
		} catch (DBException e) {
			try {
				helper.rollback();
			} catch (DBException e1) {
				if(log.isErrorEnabled())log.error(e1,e1);
			}
			putMessage("更新协议失败");
			if(log.isWarnEnabled())log.warn("更新协议失败:"+bind,e);
			return false;
		}finally {
			try {
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled())log.error(e,e);
			}
		}
		manager.setDirty(true);
		if(log.isInfoEnabled())log.info("协议更新完成:"+bind);
		return true;
	}
	
	/**
	 * Sends a notification after each queued item rather than once for the batch; the notification
	 * results are not checked.
	 */
	public void notifyContainer(ProtocolBind bind){
		List<BindingObject> list = getReferences(bind);
		for(BindingObject obj: list){
			manager.pushItem(obj, "update_protocol");
			manager.doNotifyContainer();
		}
	}
	
	public List<BindingObject> getReferences(ProtocolBind bind){
		String pid = bind.getProtocolId();
		return getReferences(pid);
	}
	/**
	 * 查询绑定了协议的节点信息列表
	 * @param pid
	 * @return
	 */
	private List<BindingObject> getReferences(String pid ){
		String sql = "getRefByPid";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("protocolid", pid);
		param.put("nodeid", FacesUtils.getCurrentNode());
		List<BindingObject> list = new ArrayList<BindingObject>();
		try {
			List<Map<String, String>> ret = DBProcessHelper.execute(new DBGhost(sql, param));
			for (Map<String,String> map : ret) {
				String serviceId = map.get("serviceid");
				String location = map.get("location");
				String version = map.get("version");
				String stype = map.get("stype");
				BindingObject obj = new BindingObject();
				obj.setServiceid(serviceId);
				obj.setVersion(version);
				obj.setSType(stype);
				obj.setLocation(location);
				obj.setProtocolid(pid);
				list.add(obj);
			}
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
		}
		return list;
	}
	/**
	 * Inserts one binding row for the current node; a DBException is logged, reported to the user
	 * and turns into false.
	 */
	public boolean bind(IProtocolMapping mapping){
		String sql = "binding";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serviceid", mapping.getServiceId());
		params.put("location", mapping.getLocation());
		params.put("version", mapping.getVersion());
		params.put("type", mapping.getSType());
		params.put("protocolid", mapping.getProtocolId());
		params.put("maptype", mapping.getMapType());
		params.put("nodeid", FacesUtils.getCurrentNode());
		try {
			DBProcessHelper.execute(new DBGhost(sql, params));
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
			putMessage("绑定协议时失败:",e);
			return false;
		}
		return true;
	}
	/**
	 * Null bind, id, type or config fails at once; otherwise the type-specific parser decides, and
	 * a non-null message from it is shown to the user and rejects the bind.
	 */
	private boolean validate(ProtocolBind bind){
		if(bind == null || bind.getProtocolId()==null||
				bind.getType()==null||bind.getConfig()==null ){
			return false;
		}
		String msg = null;
		try {
			msg = BindParserFactory.getInstance().getParser(bind.getType()).validate(bind);
			if(msg==null)return true;
			else{
				putMessage("无效的配置:"+msg);
				return false;
			}
		} catch (Exception e) {
			if(log.isErrorEnabled())log.error(e,e);
		}
		return true;
	}
	public boolean delete(List<String> bindIds,String location){
		return true;
	}
	
	/**
	 * Keeps only the manager entries that are ProtocolBind instances; other IProtocolBind
	 * implementations are dropped.
	 */
	public List<ProtocolBind> getAllProtolcols(){
		List<IProtocolBind> list = manager.getAllProtocols();
		List<ProtocolBind> binds = new ArrayList<ProtocolBind>();
		for(IProtocolBind bind : list){
			if(bind instanceof ProtocolBind)binds.add((ProtocolBind)bind);
		}
		return binds;
	}

	public List<ProtocolBind> getChannelBindsInner(String channelid,String location){
		return getBindsInner(channelid, location, "CHANNEL");
	}
	
	/**
	 * Resolves each protocolid from the binding rows through the manager; ids the manager does not
	 * know are logged and left out of the result.
	 */
	public List<ProtocolBind> getBindsInner(String serviceid,String location,String type){
		String sql = "getChannelBinding";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", serviceid);
		param.put("location", location);
		param.put("type", type);
		param.put("nodeid", FacesUtils.getCurrentNode());
		List<ProtocolBind> retList = new ArrayList<ProtocolBind>();
		try {
			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String, String> map : list){
				ProtocolBind bind = (ProtocolBind)manager.getProtocol(map.get("protocolid"));
				if(bind!=null){
					retList.add(bind);
				}else{
					if(log.isWarnEnabled())log.warn("无法获取协议配置:"+map.get("protocolid"));
				}
			}
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
		}
		return retList;
	}
	
	/**
	 * Unlike the other lookups this takes the node id from the caller and returns the raw rows; a
	 * database error leaves the result null rather than an empty list.
	 */
	public List<Map<String, String>> getBindsProtocol(String serviceid,String location,String type,String nodeid){
		String sql = "getChannelProtocolBinding";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", serviceid);
		param.put("location", location);
		param.put("type", type);
		param.put("nodeid", nodeid);
		List<ProtocolBind> retList = new ArrayList<ProtocolBind>();
		List<Map<String, String>> list = null;
		try {
			list = DBProcessHelper.execute(new DBGhost(sql, param));
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
		}
		return list;
	}
	
	/**
	 * The query is keyed only by service id, location and the SERVICE type.
	 */
	public List<ProtocolBind> getServiceBind(String serviceId,String version,String location){
		return getBindsInner(serviceId, location, "SERVICE");
	}
	public List<ProtocolBind> getServiceBindInner(String serviceId,String location){
		String version = "0";
		return getServiceBind(serviceId, version, location);
	}
	
	/**
	 * Each id gets its own helper, so ids are committed or rolled back one at a time. The batch
	 * clears the id from servicesystem and servicesystemmap adapters, then deletes its mappings
	 * and the protocol row.
	 */
	public boolean delete(String projectid,List<String> list){
		String sql1 = "deleteProtocolMap";
		String sql = "deleteProtocol";
		boolean flag = true;
		int i = 0;
		int j = 0;
		manager.setProjectName(projectid);
		for(String id : list){
			DBProcessHelper helper = new DBProcessHelper();
			updateServiceSysConf(helper,id);
			updateServiceSysMapConf(helper,id);
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("protocolid", id);
			param.put("nodeid", FacesUtils.getCurrentNode());
			try {
				helper.addBatch(new DBGhost(sql1, param));
				helper.addBatch(new DBGhost(sql, param));
				List<BindingObject> locations = getReferences(id);
				for(BindingObject location : locations){
					
					manager.pushItem(location, "del_protocol");
				}
				// A failed notification returns false at once, so the remaining ids are not
				// processed; the batch for the current id is never submitted.
				if (!manager.doNotifyContainer()) {
					putMessage("通知容器删除协议失败");
					return false;
				}
				// Only after submit are the id's protocol.client and PROTOCOLENTITY cache entries
				// removed, so a rolled-back id stays cached.
				helper.submit();
				ConsoleCache.getInstance()
					.remove(FacesUtils.getCurrentNode()+"#"+"protocol.client", id);
				ConsoleCache.getInstance()
				.remove(FacesUtils.getCurrentNode()+"#"+"PROTOCOLENTITY", id);
				i++;
			} catch (Exception e) {
				if(log.isErrorEnabled())log.error(e,e);
				try {
					helper.rollback();
				} catch (DBException e1) {
					if(log.isErrorEnabled())log.error(e1,e1);
				}
				putMessage("删除["+id+"]时异常:",e);
				j++;
				flag = false;
			}
		}
		manager.setProjectName(null);
		manager.setDirty(true);
		// The message counts only successful ids; failures were already reported one by one.
		putMessage("删除协议成功["+i+"]条");
		return flag;
	}
	
	/**
	 * Queues an update for every servicesystem row with a non-empty adapter, whether or not it
	 * contains the id. With adapter "A|B|C" and id "B", the parts rebuild as "A|C|" and the
	 * trailing bar is cut to "A|C"; with adapter "B" the rebuilt value is empty and the row is set
	 * to "".
	 */
	private void updateServiceSysConf(DBProcessHelper helper,String id){	
		String sql = "updateServiceSys";
		try {
			List<Map<String, String>> result = DBProcessHelper
			.query("select name,adapter from servicesystem t ");
			// The query runs through the static helper, outside the batch the caller passed, while
			// the updates go into that batch.
			for(Map<String, String> item :result){
				String adapter = item.get("adapter");
				String name = item.get("name");
				if(adapter==null||adapter.length()<=0){
					continue;
				}else{
					String[] parts = adapter.split("\\|");
					StringBuffer newadapter = new StringBuffer();
					for(String p:parts){
						if(!id.equals(p))
							newadapter.append(p+"|");
						else
							newadapter.append("");
					}
					if(newadapter.toString().length()>0){
						String trimmed="";
						if(newadapter.toString().length()==1&&newadapter.toString().equals("|"))
							newadapter = new StringBuffer("");
						else if(newadapter.toString().endsWith("|"))
							trimmed = newadapter.toString().substring(0, newadapter.toString().length()-1);
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("adapter", trimmed);
						param.put("name", name);
						helper.addBatch(new DBGhost(sql, param));
					}else{
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("adapter", "");
						param.put("name", name);
						helper.addBatch(new DBGhost(sql, param));
					}
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Same rewrite as updateServiceSysConf for SERVICESYSTEMMAP, with the serviceid passed as sid
	 * so each update can match its row.
	 */
	private void updateServiceSysMapConf(DBProcessHelper helper,String id){	
		String sql = "updateServiceSysMap";
		try {
			List<Map<String, String>> result = DBProcessHelper
			.query("select name,serviceid,adapter from SERVICESYSTEMMAP t ");
			for(Map<String, String> item :result){
				String adapter = item.get("adapter");
				String name = item.get("name");
				String sid = item.get("serviceid");
				if(adapter==null||adapter.length()<=0){
					continue;
				}else{
					String[] parts = adapter.split("\\|");
					StringBuffer newadapter = new StringBuffer();
					for(String p:parts){
						if(!id.equals(p))
							newadapter.append(p+"|");

					}
					if(newadapter.toString().length()>0){
						String trimmed="";
						if(newadapter.toString().length()==1&&newadapter.toString().equals("|"))
							newadapter = new StringBuffer("");
						else if(newadapter.toString().endsWith("|"))
							trimmed = newadapter.toString().substring(0, newadapter.toString().length()-1);
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("adapter", trimmed);
						param.put("name", name);
						param.put("sid", sid);

						helper.addBatch(new DBGhost(sql, param));
					}else{
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("adapter", "");
						param.put("name", name);
						param.put("sid", sid);

						helper.addBatch(new DBGhost(sql, param));
					}
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dirty flag is set before the delete runs, so it is raised even when the statement fails;
	 * the message reports one success or one failure.
	 */
	public boolean releaseBind(IProtocolMapping mapping){
		String sql = "releaseChannelBind";
		boolean flag = true;
		manager.setDirty(true);
		int i = 0;
		int j = 0;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", mapping.getServiceId());
		param.put("location", mapping.getLocation());
		param.put("protocolid", mapping.getProtocolId());
		param.put("type", mapping.getSType());
		param.put("nodeid", FacesUtils.getCurrentNode());
		try {
			DBProcessHelper.execute(new DBGhost(sql, param));
			i++;
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
			j++;
			flag = false;
		}
		putMessage("解除服务绑定协议成功["+i+"]条/失败["+j+"]条");
		return flag;
	}
	
	/**
	 * Removes all bindings of one service or channel at a location and type for the current node;
	 * the node is passed under the hubnodeid key that releaseChannelBinds expects.
	 */
	public boolean releaseBinds(String serviceid,String location,String type){
		String sql = "releaseChannelBinds";
		boolean flag = true;
		manager.setDirty(true);
		int i = 0;
		int j = 0;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", serviceid);
		param.put("location", location);
		param.put("type", type);
		param.put("hubnodeid", FacesUtils.getCurrentNode());
		try {
			DBProcessHelper.execute(new DBGhost(sql, param));
			i++;
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
			j++;
			flag = false;
		}
		putMessage("解除服务绑定协议成功["+i+"]条/失败["+j+"]条");
		return flag;
	}
	
	/**
	 * Same as the three-argument releaseBinds but with the node id supplied by the caller.
	 */
	public boolean releaseBinds(String serviceid,String location,String type,String nodeid){
		String sql = "releaseChannelBinds";
		boolean flag = true;
		manager.setDirty(true);
		int i = 0;
		int j = 0;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", serviceid);
		param.put("location", location);
		param.put("type", type);
		param.put("hubnodeid", nodeid);
		try {
			DBProcessHelper.execute(new DBGhost(sql, param));
			i++;
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
			j++;
			flag = false;
		}
		putMessage("解除服务绑定协议成功["+i+"]条/失败["+j+"]条");
		return flag;
	}
	public List<Protocol> getChannelBinds(String channelid,String location){
		return getBinds(channelid, location, "CHANNEL");
	}

	/**
	 * 
	 * @param type CHANNEL:渠道  SERVICE:服务
	 * @return
	 */
	public List<Protocol> getBinds(String channelid,String location,String type){
		String sql = "getChannelBinding";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", channelid);
		param.put("location", location);
		param.put("type", type);
		param.put("nodeid", FacesUtils.getCurrentNode());
		List<Protocol> retList = new ArrayList<Protocol>();
		try {
			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String, String> map : list){
				String id = map.get("protocolid");
				if(id!=null){
					ProtocolBind bind = (ProtocolBind)manager.getProtocol(id);
					if(bind!=null){
						retList.add(bind.toViewObject());
					}else{
						if(log.isWarnEnabled())log.warn("无法获取协议配置:"+map.get("protocolid"));
					}
				}
			}
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
		}
		return retList;
	}
	
	
	
	
	public List<Protocol> getServiceBind(String serviceId,String location){
		return getBinds(serviceId, location, "SERVICE");
	}
	
	/**
	 * 按类型查询已经注册的协议
	 * @param type
	 * @return
	 */
	public List<Protocol> getProtocolList(String type){
		try {
			List<IProtocolBind> list = ProtocolManager.getInstance().getAllProtocols();
			List<Protocol> list2 = new ArrayList<Protocol>();
			for(IProtocolBind bind : list){
				if(bind.getType().equalsIgnoreCase(type)){
					list2.add(BindParserFactory.getInstance().getParser(bind.getType()).reverse(bind));
				}
			}
			return list2;
		} catch (Throwable e) {
			return null;
		}
	}
	/**
	 * The manager does the filtering by params; only ProtocolBind instances are kept in the
	 * result.
	 */
	public List<ProtocolBind> getProtocolInfo(Map<String,String> params){
		List<IProtocolBind> list = manager.getProtocolInfo(params);
		List<ProtocolBind> binds = new ArrayList<ProtocolBind>();
		for(IProtocolBind bind : list){
			if(bind instanceof ProtocolBind)binds.add((ProtocolBind)bind);
		}
		return binds;
	}
	
	/**
	 * Same insert as bind(IProtocolMapping) but for the node id given by the caller.
	 */
	public boolean bind(IProtocolMapping mapping,String nodeid){
		String sql = "binding";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serviceid", mapping.getServiceId());
		params.put("location", mapping.getLocation());
		params.put("version", mapping.getVersion());
		params.put("type", mapping.getSType());
		params.put("protocolid", mapping.getProtocolId());
		params.put("maptype", mapping.getMapType());
		params.put("nodeid", nodeid);
		try {
			DBProcessHelper.execute(new DBGhost(sql, params));
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error(e,e);
			putMessage("绑定协议时失败:",e);
			return false;
		}
		return true;
	}
	
	/**
	 * Same as getAllProtolcols but reads the manager list through getAllProtocolsById.
	 */
	public List<ProtocolBind> getAllProtolcolsByid(){
		List<IProtocolBind> list = manager.getAllProtocolsById();
		List<ProtocolBind> binds = new ArrayList<ProtocolBind>();
		for(IProtocolBind bind : list){
			if(bind instanceof ProtocolBind)binds.add((ProtocolBind)bind);
		}
		return binds;
	}
}
