/*
 * REST endpoints under exceptionConfig list, filter, add, update and remove exception-handling
 * configurations held by ExceptionMaintainSvc. Add and update parse one ExceptionBean from JSON
 * and run validate first. validate also requires the bean's location to be the current default in
 * or out location from GlobalParam. Remove takes a JSON array and does not call validate. When a
 * write fails, the reply text is the service's getMessage().
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("exceptionConfig")
public class ExceptionConfig {
	
	/**
	 * Obtained once per resource object, and used by getAll and by the unfiltered path of
	 * getConfig. addConfig, updateConfig, removeConfig and the filtered path of getConfig call
	 * getInstance() again instead.
	 */
	ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
	
	@GET
	@Path("getAll")
	@Produces(MediaType.TEXT_PLAIN)
	public String getAll(){
		
		return Message.buildSuccessMessage(svc.getExceptionConfigs());
	}
	
	@GET
	@Path("getConfig")
	@Produces(MediaType.TEXT_PLAIN)
	public String getConfig(@QueryParam("channelid") String channelid,@QueryParam("serviceid") String serviceid,@QueryParam("errorcode") String errorcode){
		// With all three filters blank this behaves like getAll. Otherwise every filter is copied
		// into the condition as given, blank ones included.
		if(CommonValidator.isNull(channelid) && CommonValidator.isNull(serviceid) && CommonValidator.isNull(errorcode)){
			return Message.buildSuccessMessage(svc.getExceptionConfigs());
		}
		
		ExceptionBean condition = new ExceptionBean();
		condition.setChannelid(channelid);
		condition.setServiceid(serviceid);
		condition.setErrorcode(errorcode);
		
		return Message.buildSuccessMessage(ExceptionMaintainSvc.getInstance().getExceptionConfigs(condition, true));
	}
	
	@POST
	@Path("addConfig")
	@Produces(MediaType.TEXT_PLAIN)
	public String addConfig(@NotNull(message = "[data] param can not be null") @FormParam("data") String data){
		
		Gson gson = new Gson();
		ExceptionBean bean = gson.fromJson(data, ExceptionBean.class);
		
		String msg = validate(bean);
		if(msg != null){
			return Message.buildFieldMessage(msg);
		}
		
		boolean flag = ExceptionMaintainSvc.getInstance().addExceptionConfig(bean);
		
		if(flag){
			return Message.buildSuccessMessage("新增成功");
		}
		
		return Message.buildFieldMessage(ExceptionMaintainSvc.getInstance().getMessage());
	}
	
	@POST
	@Path("updateConfig")
	@Produces(MediaType.TEXT_PLAIN)
	public String updateConfig(@NotNull(message = "[data] param can not be null") @FormParam("data") String data){
		
		Gson gson = new Gson();
		ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
		ExceptionBean bean = gson.fromJson(data, ExceptionBean.class);
		
		String msg = validate(bean);
		if(msg != null){
			return Message.buildFieldMessage(msg);
		}
		
		// The return value is unused; the call runs on the same instance just before update.
		svc.getExceptionConfigs();
		
		boolean flag = svc.update(bean);
		
		if(flag){
			return Message.buildSuccessMessage("更新成功");
		}
		
		return Message.buildFieldMessage(svc.getMessage());
	}
	
	@POST
	@Path("removeConfig")
	@Produces(MediaType.TEXT_PLAIN)
	public String removeConfig(@NotNull(message = "[data] param can not be null") @FormParam("data") String data){
		
		ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
		
		List<ExceptionBean> list = new Gson().fromJson(data, new TypeToken<List<ExceptionBean>>(){}.getType());
		
		if(svc.delete(list)){
			return Message.buildSuccessMessage("删除成功");
		}
		
		return Message.buildFieldMessage(ExceptionMaintainSvc.getInstance().getMessage());
	}
	
	/**
	 * Returns the message of the first failing rule, or null when all pass. The four text fields
	 * fail only when null or exactly empty, so a value of spaces passes; location is checked with
	 * CommonValidator.isNull instead.
	 */
	private String validate(ExceptionBean bean){
		if(bean.getChannelid() == null || "".equalsIgnoreCase(bean.getChannelid())){
			return "channelid不能为空";
		}
		if(bean.getServiceid() == null || "".equalsIgnoreCase(bean.getServiceid())){
			return "serviceid不能为空";
		}
		if(bean.getErrorcode() == null || "".equalsIgnoreCase(bean.getErrorcode())){
			return "errorcode不能为空";
		}
		if(bean.getExtendContents() == null || "".equalsIgnoreCase(bean.getExtendContents())){
			return "extendContents不能为空";
		}
		
		if(CommonValidator.isNull(bean.getLocation())){
			return "location不能为空";
		}
		
		String curIN = GlobalParam.getInstance().getCurInLoc();
		String curOUT = GlobalParam.getInstance().getCurOutLoc();
		
		// Example: with current in and out locations IN1 and OUT1, a bean at IN1 passes, and one
		// at NODE2 is refused with NODE2 named in the message.
		if(!(bean.getLocation().equals(curIN) || bean.getLocation().equals(curOUT))){
			return "异常处理配置不是当前默认节点的,无法更新.所属节点:"+bean.getLocation();
		}
		
		return null;
	}
}
