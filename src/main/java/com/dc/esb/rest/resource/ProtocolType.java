/*
 * Exposes REST endpoints over the binding-type definitions ("基础服务", basic services) kept by
 * ProtocolManager. Read endpoints copy definitions from the manager's map into a list or a yes/no
 * message. Write endpoints parse a JSON BindingDefine, save or delete it through the manager, then
 * queue an ActionBean with command UPDATE_BINGDING and call doNotifyContainer so running
 * containers pick up the change. getLocations turns the definition's containerType into the
 * location list that the queued action targets. Every response text comes from a Message builder
 * whose kind (success, field, warn, exception) tells the caller the outcome.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.ActionBean;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * 基础服务管理
 * 
 */
@Path("protocoltype")
public class ProtocolType {

	public final static MyLog log = MyLogHelper.getFactory().getLog(ProtocolType.class);

	/**
	 * Returns every definition from the manager's map with no project filter; a null or empty map
	 * yields an empty success list, not an error.
	 */
	@GET
	@Path("getAllProtocolType")
	@Produces("text/plain")
	public String getAll() {
		Map<String, BindingDefine> map = ProtocolManager.getInstance().getBindTypeDefine();
		List<BindingDefine> list = new ArrayList<BindingDefine>();
		if (map != null && map.size() > 0) {
			Iterator<String> keys = map.keySet().iterator();
			while (keys.hasNext()) {
				list.add(map.get(keys.next()));
			}
		}
		return Message.buildSuccessMessage(list);
	}
	
	/**
	 * Not bound to any HTTP path; it returns the raw list from getAllNewProtocolType, empty when
	 * that map is null or empty.
	 */
	public  List<BindingDefine> getAllNewProtocolType() {
		Map<String, BindingDefine> map = ProtocolManager.getInstance().getAllNewProtocolType();
		List<BindingDefine> list = new ArrayList<BindingDefine>();
		if (map != null && map.size() > 0) {
			Iterator<String> keys = map.keySet().iterator();
			while (keys.hasNext()) {
				list.add(map.get(keys.next()));
			}
		}
		return list;
	}

	/**
	 * Answers only whether typeName exists in the map for projectid, as a success message when it
	 * does and a field message otherwise.
	 */
	@GET
	@Path("getProtocolTypeByName")
	@Produces("text/plain")
	public String getAllProtocolTypeByName(
			@NotNull(message = "[typeName] param can not be null") 
			@QueryParam("typeName") 
			String typeName , //基础服务名称
			@QueryParam("projectid") 
			String projectid) {
		Map<String, BindingDefine> map = ProtocolManager.getInstance().getBindTypeDefine(projectid);
		if (map != null && map.size() > 0 && map.get(typeName) != null) {
			return Message.buildSuccessMessage(typeName + " 存在此基础服务");
		}
		return Message.buildFieldMessage(typeName + " 不存在此基础服务");
	}

	/**
	 * Returns a list of zero or one definition, so a missing name still gives a success response
	 * with an empty list.
	 */
	@GET
	@Path("queryProtocolTypeByName")
	@Produces("text/plain")
	public String queryProtocolTypeByName(
			@NotNull(message = "[typeName] param can not be null") 
			@QueryParam("typeName") 
			String typeName , //基础服务名称
			@QueryParam("projectid") 
			String projectid) {
		Map<String, BindingDefine> map = ProtocolManager.getInstance().getBindTypeDefine(projectid);
		List<BindingDefine> list = new ArrayList<BindingDefine>();
		if (map != null && map.size() > 0 && map.get(typeName) != null) {
			list.add(map.get(typeName));
		}
		return Message.buildSuccessMessage(list);
	}

	@POST
	@Path("addNewProtocolType")
	@Produces("text/plain")
	public String addNew(@NotNull(message = "[data] param can not be null") 
	@FormParam("data") String data) {
		try {
			Gson gson = new Gson();
			BindingDefine bind = gson.fromJson(data, BindingDefine.class);
			int type = bind.getContainerType();
			// Only containerType 1, 2 or 3 passes; these values are the bit combinations that
			// getLocations understands.
			if(type != 1 && type !=2 & type != 3){
				return Message.buildFieldMessage("containerType必须为1、2或者3");
			}
			ProtocolManager manager = ProtocolManager.getInstance();
			// The project name is set on the manager before the save so that updateBindTypeDefine
			// works on the definition's own project.
			manager.setProjectName(bind.getProjectid());
			StringBuffer buffer = new StringBuffer();
			if (manager.updateBindTypeDefine(bind)) {
				buffer.append("数据保存成功\t");
				// The queued action tells containers to reload this definition; its target
				// locations come from the containerType bits.
				ActionBean<BindingDefine> bean = new ActionBean<BindingDefine>();
				bean.setActionType("update_define");
				bean.setCommand("UPDATE_BINGDING");
				ArrayList<String> locationList = new ArrayList<String>();
				locationList =  getLocations(bind.getContainerType());
				bean.setLocationList(locationList);
				bean.setSource(bind);
				manager.pushItem(bean);
				// The definition is already saved at this point, so a failed container
				// notification returns a warning, not a failure.
				if(manager.doNotifyContainer()){
					buffer.append("更新容器成功\t");
					return Message.buildSuccessMessage(buffer.toString());
				}else{
					buffer.append("更新容器失败,请检查容器配置后重新保存\t");
					return Message.buildWarnMessage(buffer.toString());
				}
			}else{
				return Message.buildFieldMessage("数据保存失败");
			}
		} catch (Exception e) {
			return Message.buildExceptionMessage(e);
		}
	}

	/**
	 * typeName may hold several comma-separated names, each handled on its own against a map read
	 * once before the loop.
	 */
	@DELETE
	@Path("deleteProtocolType")
	@Produces("text/plain")
	public String del(@NotNull(message = "[typeName] param can not be null")
			@QueryParam("typeName") 
			String typeName) {
		ProtocolManager manager = ProtocolManager.getInstance();
		Map<String, BindingDefine> map = manager.getBindTypeDefine();
		StringBuffer buffer = new StringBuffer();
		StringBuffer errorBuffer = new StringBuffer();
		try {
			String[] splitStr = typeName.split(",");
			for (String name : splitStr) {
				// A name that is not defined counts as deleted, so repeating a delete still
				// reports success.
				if (map.get(name) == null) {
					buffer.append("["+name + "]删除成功\t");
				} else {
					// A name that fails validateProtocolType is not deleted and goes into the
					// error text; the other names still run.
					if(manager.validateProtocolType(name)){
						BindingDefine g = map.get(name);
						if (manager.deleteBindTypeDefine(g)) {
							buffer.append("["+name + "]删除成功\t");
							ActionBean<BindingDefine> bean = new ActionBean<BindingDefine>();
							bean.setActionType("delete_define");
							bean.setCommand("UPDATE_BINGDING");
							ArrayList<String> locationList = new ArrayList<String>();
							locationList =  getLocations(g.getContainerType());
							bean.setLocationList(locationList);
							bean.setSource(g);
							manager.pushItem(bean);
							// The container-update text is appended whatever doNotifyContainer
							// returns.
							manager.doNotifyContainer();
							buffer.append("["+name + "]更新容器成功\t");
						}
					}else{
						errorBuffer.append("存在此协议类型[ " + name
								+ " ]已的协议");
					}
					
				}
			}
		// The error text comes first in the reply, and any error makes the whole reply a field
		// message even if other names were deleted.
		if(Util.isNull(errorBuffer.toString())){
			return Message.buildSuccessMessage(errorBuffer.append(buffer));
		}else{
			return Message.buildFieldMessage(errorBuffer.append(buffer));
		}
		} catch (Exception e) {
			return Message.buildExceptionMessage(e);
		}
	}

	@POST
	@Path("updateProtocolType")
	@Produces("text/plain")
	public String modify(@NotNull(message = "[data] param can not be null")
	@FormParam("data") String data) {
		try {
			Gson gson = new Gson();
			BindingDefine bind = gson.fromJson(data, BindingDefine.class);
			int type = bind.getContainerType();
			if(type != 1 && type !=2 & type != 3){
				return Message.buildFieldMessage("containerType必须为1、2或者3");
			}
			ProtocolManager manager = ProtocolManager.getInstance();
			manager.setProjectName(bind.getProjectid());
			StringBuffer buffer = new StringBuffer();
			// Unlike addNew, an update needs the type name to exist already, so an unknown name is
			// rejected before anything is saved.
			if (manager.getBindTypeDefine().get(bind.getTypeName()) == null) {
				return Message.buildFieldMessage("["+bind.getTypeName() + "]不存在");
			}
			if (manager.updateBindTypeDefine(bind)) {
				buffer.append("数据保存成功\t");
				ActionBean<BindingDefine> bean = new ActionBean<BindingDefine>();
				bean.setActionType("update_define");
				bean.setCommand("UPDATE_BINGDING");
				ArrayList<String> locationList = new ArrayList<String>();
				locationList =  getLocations(bind.getContainerType());
				bean.setLocationList(locationList);
				bean.setSource(bind);
				manager.pushItem(bean);
				if(manager.doNotifyContainer()){
					buffer.append("更新容器成功\t");
					return Message.buildSuccessMessage(buffer.toString());
				}else{
					buffer.append("更新容器失败,请检查容器配置后重新保存\t");
					return Message.buildWarnMessage(buffer.toString());
				}
			}
			return Message.buildFieldMessage("数据保存失败");
		} catch (Exception e) {
			return Message.buildExceptionMessage(e);
		}
	}

	/**
	 * Reads containerType as bit flags: bit 1 adds location list 1 and bit 2 merges in list 2
	 * without repeats. For example, 3 gives list 1 plus any list 2 entries not already present; 2
	 * gives list 2 only.
	 */
	private  ArrayList<String> getLocations(int containerType) {
		ArrayList<String> list = new ArrayList<String>();
		if ((containerType&1) == 1) {
			list.addAll(LocationUtil.getLocationList(1));
		}
		if ((containerType&2) == 2) {
			List<String> l2 = LocationUtil.getLocationList(2);
			if (l2 != null) {
				if (l2.size() > 0) {
					for (String l : l2) {
						if (list.contains(l)) {
							continue;
						}
						list.add(l);
					}
				}
			}
		}
		return list;
	}
}
