/*
 * Exposes REST endpoints under /groupService for listing, deleting, creating, updating, starting
 * and stopping service groups. Create and update parse a JSON data field with a Gson that reads
 * only @Expose fields. validate then copies the name and services into a Group, and routerValidate
 * resolves the input and output queue ids, publish mode and session count on that same Group
 * before GroupSvc is called. Delete, start and stop take comma-separated name lists. Each endpoint
 * answers with a text message built by Message.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.beans.GroupBean;
import com.dc.esb.monitor.impls.beans.GroupConfig;
import com.dc.esb.monitor.impls.service.GroupSvc;
import com.dc.esb.monitor.impls.service.PAddressSvc;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.view.CommonDataAdpt;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.rest.util.Message;
import com.renribex.interfaces.esb.AdminServiceException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * 服务分组相关web service
 */
@Path("/groupService")
public class GroupService {
	
	/**
	 * 获得分组列表
	 * @param name, 如果name 为空, 返回所有分组
	 * 同时填充 分组名添加路由的信息
	 */
	@Path("/getGroup")
	@Produces("text/plain")
	@GET
	public String getGroup(@QueryParam("name")String name){
		
		// The filter is a case-insensitive prefix match: name "ord" matches "OrderGrp" and "ordX"
		// but not "xOrd". Each matching group is reloaded by name through GroupBeanUtil, and its
		// route type is copied from the list entry.
		List<Group> list = new CommonDataAdpt().getGroupList();
		List<GroupBean> r = new ArrayList<>();
		if (!CommonValidator.isNull(name)){
			for (Group o : list){
				if (o.getName().toLowerCase().startsWith(name.toLowerCase())){
					GroupBean bean = GroupBeanUtil.getGroup(o.getName());
					bean.setRouteType(o.getRouteType());
					r.add(bean);
				}
			}
		} else {
			for (Group o : list){
				GroupBean bean = GroupBeanUtil.getGroup(o.getName());
				bean.setRouteType(o.getRouteType());
				r.add(bean);
			}
		}
		
		return Message.buildSuccessMessage(r);
	}
	
	
	/**
	 * 删除分组
	 */
	@Path("/deleteGroup")
	@Produces("text/plain")
	@DELETE
	public String removeService(
			@NotNull(message="[name] param can not be null")
			@Size(min = 1, message="The size of [name] param must >= 1")
			@QueryParam("name")String name){
		
		List<String> deleteList = new ArrayList<String>();
		// String.split drops trailing empty pieces, so "a,b," yields a and b, while "a,,b" keeps
		// an empty middle name that still goes to deleteGroups.
		String[]  names = name.split(",");
		for (String n : names){
			deleteList.add(n);
		}
		
		try{
			GroupSvc groupSvc = new GroupSvc();
			if (groupSvc.deleteGroups(deleteList)){
					return Message.buildSuccessMessage("删除成功");
			}
			
			// A false result carries its reason in the same GroupSvc instance, so getMessage must
			// be read on that instance after the call.
			return Message.buildFieldMessage(groupSvc.getMessage());
			
		}catch(AdminServiceException e){
			return Message.buildExceptionMessage(e);
		}
	}
	@Path("/addGroup")
	@Produces("text/plain")
	@POST
	public String addNew(@NotNull(message="[data] param can not be null")@FormParam("data")String data){
	
		//验证
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		// Only GroupBean fields marked @Expose are read from the JSON, and any others stay at
		// their defaults.
		GroupBean bean = gson.fromJson(data, GroupBean.class);
		Group g = new Group();
		// validate fills g as a side effect and returns null when the bean is acceptable, so g is
		// complete only after a null result.
		String msg = validate(bean, g);
		if (msg != null){
			return Message.buildFieldMessage(msg);
		}
		
		GroupSvc groupSvc = new GroupSvc();
		// Creation takes two steps: addGroup registers the name, services and description, then
		// setConfig applies the adapter and the routing values that routerValidate placed on g.
		if(groupSvc.addGroup(g.getName(), g.getSvcNameList(), g.getDescription())){
			try{
				if (groupSvc.setConfig(g.getName(), toDataAdapaterBean(g), g.getProtocolAdaptor(),
						g.getRouteInid(),g.getRouteOutid(),
						g.getSessionCount(),g.getPublishMode(),g.getNodeId())){
						return Message.buildSuccessMessage("新增成功");
						
				}else{
					return Message.buildFieldMessage(groupSvc.getMessage());
				}
			} catch (AdminServiceException e){
				return Message.buildExceptionMessage(e);
			}
		}else{
			return Message.buildFieldMessage("新增失败," + groupSvc.getMessage());
		}
	}
	
	@Path("/updateGroup")
	@Produces("text/plain")
	@POST
	public String update(@NotNull(message="[data] param can not be null")@FormParam("data")String data){
		
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		GroupBean bean = gson.fromJson(data, GroupBean.class);
		Group g = new Group();
		// Update starts the Group with an empty protocol adaptor list before validation, and that
		// list then flows into toGroupBean.
		g.setProtocolAdaptor(new ArrayList<>());
		String msg = validate(bean, g);
		if (msg != null){
			return Message.buildFieldMessage(msg);
		}
		GroupSvc gs = new GroupSvc();
		if (!gs.updateGroup(g.getName(), g.toGroupBean())){
			return Message.buildFieldMessage(gs.getMessage());
			
		}
	return Message.buildSuccessMessage("更新成功");
		
	}
	
	@Path("/stop")
	@Produces("text/plain")
	@GET
	public String stop(
			@NotNull(message="[name] param can not be null")
			@QueryParam("name")@Size(min = 1, message="The size of [name] param must >=1") String name){
		
		String[] names = name.split(",");
		GroupSvc svc = new GroupSvc();
		
		// Names are stopped in order, and the first failure or exception returns at once, so
		// groups earlier in the list stay stopped.
		for (String n : names){
			
			try{
				if(!svc.stopGroup(n)){
					return Message.buildFieldMessage("停止服务分组失败:" + n + ":" + svc.getMessage());
				}
			}catch(Exception e){
				return Message.buildFieldMessage("停止服务分组失败");
			}
		
		}
		
		// split returns no elements only when the input is nothing but commas, for example ",". In
		// that case the not-found message is returned.
		if (names.length > 0){
			return Message.buildSuccessMessage("停止服务分组成功:" + name);
		}
		return Message.buildFieldMessage("没有找到需要停止的服务分组");
	}
	
	@Path("/start")
	@Produces("text/plain")
	@GET
	public String start(
			@NotNull(message="[name] param can not be null")
			@QueryParam("name")@Size(min = 1, message="The size of [name] param must >=1") String name){
		
		String[] names = name.split(",");
		GroupSvc svc = new GroupSvc();
		// Mirrors stop: groups start in list order, and the first failure ends the request while
		// earlier groups remain started.
		for (String n : names){
			
			try{
				if(!svc.startGroup(n)){
					return Message.buildFieldMessage("启动服务分组失败:" + n + ":" + svc.getMessage());
				}
			}catch(Exception e){
				return Message.buildFieldMessage("启动服务分组失败");
			}
			
		}
		
		if (names.length > 0){
			return Message.buildSuccessMessage("启动服务分组成功:" + name);
		}
		return Message.buildFieldMessage("没有找到需要启动的服务分组");
	}


	
	
 	/**
 	 * 验证接口传来的group bean
 	 */
 	private String validate(GroupBean bean, Group group){
 		
 		// msg is never reassigned, so reaching the end means the bean is valid.
 		String msg = null;
 		//group name
 		if (CommonValidator.isNull(bean.getName())){
 			return "分组名称 name 不能为空";
 		}
 		group.setName(bean.getName());
 		
 		if (bean.getServices() == null || bean.getServices().size() == 0){
 			return "分组内的子服务不能为空";
 		}
 		
 		// Each service name becomes a Service that has only its name set.
 		List<Service> scs = new ArrayList<Service>();
 		for (String s : bean.getServices()){
 			Service service = new Service();
 			service.setName(s);
 			scs.add(service);
 		}
 		
 		group.setSvcList(scs);
 		
 		try{
 			routerValidate(bean, group);
 	
 		}catch(Exception e){
 			// A routing error comes back as text from buildExceptionMessage, and the caller then
 			// wraps that text again with buildFieldMessage.
 			return Message.buildExceptionMessage(e);
 		}
 		
 		return msg;
 	}
 	
 	
 	
 	
 	private void routerValidate(GroupBean bean,  Group group) throws Exception{
 		
 		String pin = "provider.in";
 		//router type 
 		if (bean.getRouteType() == null || (!"Y".equals(bean.getRouteType()) && !"N".equals(bean.getRouteType()))){
 			bean.setRouteType("Y");
 		}
 		
 		GroupConfig s = bean.getConfig();
 		Map<String, String> m  = new HashMap<String, String>();
 		PAddressSvc  pS = new PAddressSvc();
 		// An empty criteria map is passed, and the whole returned address list is searched by name
 		// below.
 		List<MyPAddress> list = MyPAddress.importPAddressList(pS.query(m));
 		
 		// The default branch runs unless the route type is "N" and a config is present, so "N"
 		// with no config still uses provider.in and default.out, publish mode "2" and one session.
 		// If a name appears twice, the later entry's id wins.
 		if (!bean.getRouteType().equals("N") || s == null){
 			for (MyPAddress mp : list){
 				if (mp.getName().equals(pin)){
 					group.setRouteInid(mp.getID());
 				}
 				if (mp.getName().equals("default.out")){
 					group.setRouteOutid(mp.getID());
 				}
 			}
 			
 			if (CommonValidator.isNull(group.getRouteInid())){
 				throw new Exception("指定的默认队列[" + pin + "]不存在");
 			}
 			if (CommonValidator.isNull(group.getRouteOutid())){
 				throw new Exception("指定的默认队列[default.out]不存在");
 			}
 			
 			//是否保存
 			group.setPublishMode("2");
 			group.setSessionCount(1);
 			
 		}else{
 			
 			try{
 				
 			
 				// Any exception in this block, including a missing in or out section and the
 				// specific messages thrown below, is replaced by the single generic message in the
 				// catch. Callers therefore never see which check failed.
 				String in = s.getIn().getQueueName();
 				String out = s.getOut().getQueueName();
 				
 				//是否保存
 				boolean validate = s.getDeliveryMode().equals("1") || 
 						s.getDeliveryMode().equals("2");
 				// Only delivery modes "1" and "2" pass, and the value is copied as the publish
 				// mode.
 				if (!validate){
 					throw new Exception("deliverymode 必须指定为1或者1,1表示非持久化，2表示持久化");
 				}
 				
 				
 				group.setPublishMode(s.getDeliveryMode());
 				group.setSessionCount(s.getSessionCount());
 				
 				for (MyPAddress mp : list){
 					if (mp.getName().equals(in)){
 						group.setRouteInid(mp.getID());
 					}
 					if (mp.getName().equals(out)){
 						group.setRouteOutid(mp.getID());
 					}
 				}
 				
 				if (CommonValidator.isNull(group.getRouteInid())){
 					throw new Exception("队列[" + in + "]不存在");
 				}
 				if (CommonValidator.isNull(group.getRouteOutid())){
 					throw new Exception("队列[" + out + "]不存在");
 				}
 			
 			}catch(Exception e){
 				throw new Exception("router 参数指定不合法");
 			}
 		}
 	}

 	

 	
 	private DataAdapterBean toDataAdapaterBean(Group group){
 		List<Service> r = 
 				new ArrayList<Service>(1);
 		// Builds a one-entry adapter named after the group with type OTHER, not forcible,
 		// direction OUT, an empty parameter list and the default_service template.
 		Service temp = new Service(group.getName());
 		temp.setAdapterType("OTHER");
 		temp.setForcible(false);
 		r.add(temp);
 		DataAdapterBean b = new DataAdapterBean(group.getName(), r, "OUT");
 		b.setAdapterParam(new ArrayList<>());
 		b.setAdapterTemplate("default_service");
 		return b;
 	}
	
	
	
}
