/*
 * Keeps dual-asynchronous protocol settings and their service or channel bindings in the database,
 * and has container locations start, stop, release or delete them. Queries run as statement keys
 * wrapped in DBGhost and executed through DBProcessHelper, either with a one-off static call or
 * with an instance batch that is committed or submitted, and rolled back on failure. Start and
 * stop queue one BindingObject per location with pushItem and then call doNotifyContainer, so
 * items must be queued before that call. Protocol lookups go to the ProtocolManager instance, and
 * most failures are logged, reported through putMessage and returned as false, null or an empty
 * list rather than thrown.
 */
package com.dc.esb.monitor.view.dualAsyn.protocol;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ServiceProtocolMapping;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.BindingObject;
import com.dc.esb.monitor.impls.service.AbstractPageService;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.dualAsyn.util.mbeans.ProtocolMngBean;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtocolBindSvc extends AbstractPageService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ProtocolBindSvc.class);
	/**
	 * Every protocol lookup, existence check, queued container item and dirty flag in this class
	 * goes through this one instance from ProtocolManager.getInstance().
	 */
	private ProtocolManager manager = ProtocolManager.getInstance();

	/**
	 * Puts the same pids string into each location's item as its protocol id, all typed SERVICE;
	 * an empty locationList queues nothing, so the result then comes only from doNotifyContainer.
	 */
	public boolean stopProtocol(List<String> locationList, String pids) {
		BindingObject obj;
		for (String loc : locationList) {
			obj = new BindingObject();
			obj.setLocation(loc);
			obj.setProtocolid(pids);
			obj.setSType("SERVICE");
			manager.pushItem(obj, "stop_protocol");
		}
		if (!manager.doNotifyContainer()) {
			log.error("停止协议失败");
			return false;
		}
		return true;
	}
	
	/**
	 * Queues a start_protocol item for each protocol at each location it is bound to, grouped by
	 * location. It returns null for null or empty pids or when any pid has no location, and
	 * otherwise a new empty map; a failed doNotifyContainer is only logged.
	 */
	public Map<String, List<String>> getProtocolStatus(List<String> pids) {
		if(pids == null || pids.size() < 1)
			return null;
		Map<String, List<String>> failurList = new HashMap<String, List<String>>();
		Map<String, List<String>> locationData = new HashMap<String, List<String>>();
		List<String> locationList = new ArrayList<String>();
		// Example: pids [p1, p2], with p1 bound at A and B and p2 at B, gives locationData
		// {A:[p1], B:[p1, p2]} and locationList [A, B] in first-seen order, so three items are
		// queued.
		for(String pid:pids) {
			List<String> ll = getLocationList(pid);
			// This returns before anything is queued, even if earlier pids had locations; a failed
			// query also lands here, because getLocationList then returns an empty list.
			if(ll.size() < 1) {
				return null;
			}
			for(String loc : ll) {
				if(locationData.get(loc) == null) {
					locationData.put(loc, new ArrayList<String>());
					locationList.add(loc);
				}
				locationData.get(loc).add(pid);
			}
		}
		if(locationList.size() < 1){
			if(log.isInfoEnabled())
				log.info("无法获取协议的节点列表,协议可能未绑定");
			return null;
		}
		for(String loc:locationList) {
			List<String> protocols = locationData.get(loc);
			for(String pid:protocols) {
				BindingObject obj = new BindingObject();
				obj.setLocation(loc);
				obj.setProtocolid(pid);
				obj.setSType("SERVICE");
				manager.pushItem(obj, "start_protocol");
			}
		}
		if (!manager.doNotifyContainer()) {
			if(log.isWarnEnabled())
				log.warn("无法获取协议的节点列表,协议可能未绑定");
		}
		return failurList;
	}

	/**
	 * Works like stopProtocol but queues start_protocol items, one per location, all carrying the
	 * same pids string.
	 */
	public boolean startProtocol(List<String> locationList, String pids) {
		BindingObject obj;
		for (String loc : locationList) {
			obj = new BindingObject();
			obj.setLocation(loc);
			obj.setProtocolid(pids);
			obj.setSType("SERVICE");
			manager.pushItem(obj, "start_protocol");
		}
		if (!manager.doNotifyContainer()) {
			log.error("启动协议失败");
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the location column of each getRefByPid row, keeping duplicates and nulls as the rows
	 * give them. A DBException is thrown by execute before the loop, so the result is then empty
	 * and never null.
	 */
	public List<String> getLocationList(String pid)  {
		String sql = "getRefByPid";
		List<String> list = new ArrayList<String>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("protocolid", pid);
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, map));
			for(Map<String, String> item :result){
				list.add(item.get("location"));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}

	/**
	 * Same as the single-argument form, with the type also passed to the getRefByPidByType
	 * statement.
	 */
	public List<String> getLocationList(String pid, String type)  {
		String sql = "getRefByPidByType";
		List<String> list = new ArrayList<String>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("protocolid", pid);
		map.put("type", type);
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, map));
			for(Map<String, String> item :result){
				list.add(item.get("location"));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}

	/**
	 * Checks in order: a valid configuration, a protocol id unknown to the manager, and no
	 * serviceinfo row whose serviceid equals the protocol id. Only then does updateProtocol run,
	 * and because hasExists was just false it picks the insert statement.
	 */
	public boolean addProtocol(ProtocolBind bind) {
		if (!validate(bind)) {
			super.putMessage("无效的协议配置:" + bind);
			return false;
		}
		if (manager.hasExists(bind.getProtocolId())) {
			super.putMessage("重复的协议配置:" + bind);
			return false;
		}
		//检查数据库，看是否有冲突
		if (DBProcessHelper.hasExist("serviceid", bind.getProtocolId(), "serviceinfo")) {
			super.putMessage("协议名称和某个服务名称冲突:" + bind.getProtocolId());
			return false;
		}
		return this.updateProtocol(bind);
	}

	/**
	 * Picks the insert or update statement by whether the manager already knows the protocol id,
	 * and stores the config under the uri parameter. The statement is batched and committed, a
	 * DBException rolls it back and returns false, and close runs in the finally block on both
	 * paths.
	 */
	public boolean updateProtocol(ProtocolBind bind) {
		if (!validate(bind)) {
			super.putMessage("无效的协议配置:" + bind);
			return false;
		}
		boolean isUpdate = manager.hasExists(bind.getProtocolId());
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("protocolid", bind.getProtocolId());
		param.put("type", bind.getType());
		param.put("uri", bind.getConfig());
		
		String sql = "addDualAsynProtocol";
		if (isUpdate) {
			sql = "updatedDualAsynProtocol";
		}
		DBProcessHelper helper = new DBProcessHelper();
		List<ProtocolBind> binds = new ArrayList<ProtocolBind>();
		binds.add(bind);
		try {
			helper.addDynamicBatch(new DBGhost(sql, param));
			helper.commit();
		} catch (DBException dbe) {
			try {
				helper.rollback();
			} catch (DBException e) {
				if(log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
			super.putMessage("更新协议失败");
			if (log.isWarnEnabled()) {
				log.warn("更新协议失败:" + bind, dbe);
			}
			return false;
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
		}
		if(log.isInfoEnabled())
			log.info("协议更新完成:" + bind);
		return true;
		
	}
	


	/**
	 * Looks up references by the bind's protocol id alone.
	 */
	private List<BindingObject> getReferences(ProtocolBind bind) {
		String pid = bind.getProtocolId();
		return getReferences(pid);
	}

	/**
	 * Builds one BindingObject per getDualRefByPid row, copying service id, version, stype and
	 * location and setting the queried pid; on a DBException the list is logged and returned
	 * empty.
	 */
	public List<BindingObject> getReferences(String pid) {
		String sql = "getDualRefByPid";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("protocolid", pid);
		List<BindingObject> list = new ArrayList<BindingObject>();
		try {
			List<Map<String, String>> ret = DBProcessHelper.execute(new DBGhost(sql, param));
			for (Map<String, String> map : ret) {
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
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}
	


	/**
	 * Runs dualAsynBinding once with six values from the mapping through the static execute, with
	 * no batch or explicit commit here.
	 */
	public boolean bind(IProtocolMapping mapping) {
		String sql = "dualAsynBinding";
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("serviceid", mapping.getServiceId());
		params.put("location", mapping.getLocation());
		params.put("version", mapping.getVersion());
		params.put("type", mapping.getSType());
		params.put("protocolid", mapping.getProtocolId());
		params.put("maptype", mapping.getMapType());

		try {
			DBProcessHelper.execute(new DBGhost(sql, params));
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			super.putMessage("绑定协议时失败:", e);
			return false;
		}
		return true;
	}

	/**
	 * The null checks come first, so the parser lookup always gets a type; the type's parser
	 * returns null for a valid bind, and any other message is reported and rejects it.
	 */
	private boolean validate(ProtocolBind bind) {
		if (bind == null || bind.getProtocolId() == null || bind.getType() == null || bind.getConfig() == null) {
			return false;
		}
		try {
			String msg = BindParserFactory.getInstance().getParser(bind.getType()).validate(bind);
			if ( msg == null) {
				return true;
			}
			putMessage("无效的配置:" + msg);
			return false;
		} catch (Exception e) {
			if ( log.isErrorEnabled() ) {
				log.error(e, e);
			}
		}
		// Reaching this line means the parser lookup or parser validation threw. In that case the
		// bind is rejected, so a bind whose parser throws does not pass.
		return false;
	}

	public boolean delete(List<String> bindIds, String location) {
		
		return true;
	}

	/**
	 * Keeps only ProtocolBind instances from the manager's list, so other IProtocolBind
	 * implementations are left out.
	 */
	public List<ProtocolBind> getAllProtolcols() {
		List<IProtocolBind> list = manager.getAllProtocols();
		List<ProtocolBind> binds = new ArrayList<ProtocolBind>();
		for (IProtocolBind bind : list) {
			if (bind instanceof ProtocolBind) {
				binds.add((ProtocolBind) bind);
			}
		}
		return binds;
	}

	public List<ProtocolBind> getChannelBindsInner(String channelid, String location) {
		return getBindsInner(channelid, location, "CHANNEL");
	}

	/**
	 * Channel and service lookups share the getChannelBinding statement and differ only by type,
	 * with the id always sent as serviceid. Each row's protocolid is resolved through the manager,
	 * and ids it cannot resolve are logged and skipped.
	 */
	public List<ProtocolBind> getBindsInner(String serviceid, String location, String type) {
		String sql = "getChannelBinding";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", serviceid);
		param.put("location", location);
		param.put("type", type);
		List<ProtocolBind> retList = new ArrayList<ProtocolBind>();
		try {
			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql, param));
			for (Map<String, String> map : list) {
				ProtocolBind bind = (ProtocolBind) manager.getProtocol(map.get("protocolid"));
				if (bind != null) {
					retList.add(bind);
				} else {
					if (log.isWarnEnabled()) {
						log.warn("无法获取协议配置:" + map.get("protocolid"));
					}
				}

			}
		} catch ( DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return retList;
	}

	public List<ProtocolBind> getServiceBind(String serviceId, String version, String location) {
		return getBindsInner(serviceId, location, "SERVICE");
	}

	public List<ProtocolBind> getServiceBindInner(String serviceId, String location) {
		String version = "0";
		return getServiceBind(serviceId, version, location);
	}
	/**
	 * Deletes each id on its own: a new helper per id, binding releases and delete notices, then
	 * submit. A failure rolls back only that id's batch, reports it and moves on, so the method
	 * returns false if any id failed, while i counts the ids that succeeded.
	 */
	public boolean delete(List<String> list) {
		String sql1 = "deleteDualAsynProtocolMap";
		String sql = "deleteDualAsynProtocol";
		boolean flag = true;
		int i = 0;
		int j = 0;
		for (String id : list) {
			DBProcessHelper helper = new DBProcessHelper();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("protocolid", id);
			try {
				// Both deletes sit in one batch, so they are applied together at submit or dropped
				// together by rollback.
				helper.addBatch(new DBGhost(sql1, param));
				helper.addBatch(new DBGhost(sql, param));
				// Every reference is notified to the container, and each location bound to the
				// protocol gets a delete notice once.
				List<BindingObject> references = getReferences(id);
				ProtocolMngBean pmb = new ProtocolMngBean();
				String location="";
				// With no references, no notices are sent and the batch is submitted straight
				// away.
				if(references!=null && references.size()>0)
				{
					List<String> deletedLocs=new ArrayList<String>();
					for(BindingObject one : references) {
					String serviceid=one.getServiceid();
					 location=one.getLocation();
					String stype=one.getSType();
					IProtocolMapping map=new ProtocolMapping();
					map.setProtocolId(id);
					map.setServiceId(serviceid);
					map.setLocation(location);
					// Any stype other than CHANNEL, including null, is treated as SERVICE, here
					// and for the bind type below.
					if("CHANNEL".equals(stype))
						map.setSType("CHANNEL");
					else
						map.setSType("SERVICE");
					map.setVersion("");
					ServiceProtocolMapping bindmap=new ServiceProtocolMapping();
					bindmap.addMapping(map);
					if("CHANNEL".equals(stype))
						bindmap.setBindType("CHANNEL");
					else
						bindmap.setBindType("SERVICE");
					bindmap.setServiceId(serviceid);
					bindmap.setFlowId("");
					List<ServiceProtocolMapping> delspm=new ArrayList<ServiceProtocolMapping>();
					delspm.add(bindmap);
					// A false result throws, which skips this id's remaining references and every
					// delete notice and rolls back the batch; releases already sent for earlier
					// references are not undone.
					boolean istrue=pmb.doNotifyBinding(delspm, location, "UPADATE_BINDING", "del_binding");
					if(!istrue)
						throw new Exception("解除协议["+id+"]和["+serviceid+"]关系失败！");
					// Example: references at A, A and B send three release notices but only two
					// delete notices, one each for A and B.
					if(!deletedLocs.contains(location))
						deletedLocs.add(location);
					}
					// Each location deletes the protocol once, after all its bindings are released.
					for(String loc : deletedLocs) {
					List<String> delIdList=new ArrayList<String>();
					delIdList.add(id);
					// The message is a JSON array holding only this id, for example ["p1"].
					Gson gson=new Gson();
					String message=gson.toJson(delIdList);
					boolean isDel=pmb.doNotifyDelete(message, loc, "DUAL_UPADATE_BINDING", "DEL_PROTOCOL");
					if(!isDel)
						throw new Exception("通知容器删除协议["+id+"]失败！");
					}
				}
				helper.submit();
				i++;
			} catch (Exception e) {
				if(log.isErrorEnabled()) {
					log.error(e, e);
				}
				try {
					helper.rollback();
				} catch (DBException e1) {
					if(log.isErrorEnabled()) {
						log.error(e1, e1);
					}
				}
				super.putMessage("删除[" + id + "]时异常:", e);
				j++;
				flag = false;
			}
		}
		// The dirty flag is set even when every id failed, and the message counts only successes.
		manager.setDirty(true);
		super.putMessage("删除协议成功[" + i + "]条");
		return flag;
	}

	/**
	 * Removes only the protocol's mapping rows, leaving the protocol row in place and sending no
	 * container notice; a failure rolls back and returns false.
	 */
	public boolean deleteProtocolMap(String id) {
		String sql1 = "deleteDualAsynProtocolMap";
		boolean flag = true;
		DBProcessHelper helper = new DBProcessHelper();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("protocolid", id);
		try {
			helper.addBatch(new DBGhost(sql1, param));
			helper.submit();
		} catch (Exception e) {
			if(log.isErrorEnabled()) {
				log.error(e, e);
			}
			try {
				helper.rollback();
			} catch (DBException e1) {
				if(log.isErrorEnabled()) {
					log.error(e1, e1);
				}
			}
			flag = false;
		}
		return flag;
	}

	/**
	 * Any exception is logged and answered with true, so a failed check reads as bound.
	 */
	public boolean hasBind(String id) {
		DBProcessHelper helper = new DBProcessHelper();
		try {
			// The id is a service's or channel's, as both callers pass it, and is matched against
			// the serviceid column of dualasynbindmap.
			return helper.hasExist("serviceid", id, "dualasynbindmap");
		} catch (Exception e) {
			if(log.isErrorEnabled()) {
				log.error(e, e);
			}
			return true;
		}
	}

	/**
	 * The dirty flag is set before the statement runs, so it stays set even when the release
	 * fails. The counters are only 0 or 1, giving a message such as success [1] / failure [0].
	 */
	public boolean releaseBind(IProtocolMapping mapping) {

		String sql = "dualAsynReleaseChannelBinds";
		boolean flag = true;
		manager.setDirty(true);
		int i = 0;
		int j = 0;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", mapping.getServiceId());
		param.put("location", mapping.getLocation());
		param.put("protocolid", mapping.getProtocolId());
		param.put("type", mapping.getSType());
		try {
			DBProcessHelper.execute(new DBGhost(sql, param));
			i++;
		} catch (DBException e) {
			if(log.isErrorEnabled()) {
				log.error(e, e);
			}
			j++;
			flag = false;
		}
		super.putMessage("解除服务绑定协议成功[" + i + "]条/" + "失败[" + j + "]条");
		return flag;
	
	}


	
	/**
	 * Works like releaseBind, but the statement is given only service id, location and type, with
	 * no protocol id.
	 */
	public boolean releaseBinds(String serviceid,String location,String type) {
		String sql = "releaseChannelBinds";
		boolean flag = true;
		manager.setDirty(true);
		int i = 0;
		int j = 0;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", serviceid);
		param.put("location", location);
		param.put("type", type);
		try {
			DBProcessHelper.execute(new DBGhost(sql, param));
			i++;
		} catch (DBException e) {
			if(log.isErrorEnabled()) {
				log.error(e, e);
			}
			j++;
			flag = false;
		}
		super.putMessage("解除服务绑定协议成功[" + i + "]条/" + "失败[" + j + "]条");
		return flag;
	
	}
	
	/**
	 * 获取通道绑定列表
	 * @param channelid 通道ID
	 * @param location 节点
	 * @return Protocol 列表
	 */
	public List<Protocol> getChannelBinds(String channelid,String location) {
		return getBinds(channelid, location, "CHANNEL");
	}

	/**
	 * Unlike getBindsInner, this skips rows whose protocolid is null and returns each resolved
	 * bind as its view object from toViewObject.
	 */
	public List<Protocol> getBinds(String channelid,String location,String type) {
		String sql = "getChannelBinding";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", channelid);
		param.put("location", location);
		param.put("type", type);
		List<Protocol> retList = new ArrayList<Protocol>();
		try {
			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql, param));
			for (Map<String, String> map : list) {
				String id=map.get("protocolid");
				if(id!=null)
				{
					ProtocolBind bind = (ProtocolBind) manager.getProtocol(id);
					if (bind != null) {
						retList.add(bind.toViewObject());
					} else {
						if (log.isWarnEnabled()) {
							log.warn("无法获取协议配置:" + map.get("protocolid"));
						}
					}
				}
			}
		} catch ( DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return retList;
	}

	/**
	 * 获取服务绑定列表
	 * @param serviceId 服务ID
	 * @param location 节点
	 * @return Protocol 列表
	 */
	public List<Protocol> getServiceBind(String serviceId,String location) {
		return getBinds(serviceId, location, "SERVICE");
	}

	/**
	 * Matches types case-insensitively and turns each match into a Protocol with its type's
	 * parser. Any Throwable, such as a protocol with a null type, is swallowed and gives null,
	 * while no match gives an empty list.
	 */
	public List<Protocol> getProtocolList(String type) {
		try {
			List<IProtocolBind> list = ProtocolManager.getInstance().getAllProtocols();
			List<Protocol> list2 = new ArrayList<Protocol>();
			for (IProtocolBind bind : list) {
				if (bind.getType().equalsIgnoreCase(type)) {
					list2.add(BindParserFactory.getInstance().getParser(bind.getType()).reverse(bind));
				}
			}
			return list2;
		} catch (Throwable e) {
		}
		return null;
	}
}
