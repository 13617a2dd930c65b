/*
 * Serves REST endpoints that list, add, modify and delete service priority records, each answering
 * with a text message built by Message. Add and modify both parse the JSON "data" form field into
 * a Svcprior with Gson, set its location from GlobalParam, and run the shared validate check
 * before storing. Add stores the record through the common data adapter, while modify hands it to
 * a new PriorityManageSvc. Delete turns comma-separated names into records taken from the full
 * list and removes them in one adapter call.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.PriorityManageSvc;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.svcprior.Svcprior;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("servicePiror")
public class ServicePrior {

	@GET
	@Path("getPiror")
	@Produces({ MediaType.TEXT_PLAIN})
	public String getAll(@QueryParam("name") String name){
		List<Svcprior> temp = null;
		// With no name, every record is returned; otherwise a query object carrying only the name
		// is passed to the adapter.
		if(CommonValidator.isNull(name)){
			temp = Util.getCommonDataAdpt().getSvcpriorList();
		}else{
			Svcprior queryObj = new Svcprior();
			queryObj.setName(name);
			temp = Util.getCommonDataAdpt().getSvcpriorList(queryObj);
		}
		
		return Message.buildSuccessMessage( temp );
	}

	@POST
	@Path("addPrior")
	@Produces({ MediaType.TEXT_PLAIN})
	public String addNew(@NotNull(message = "[data] param can not be null")
		@FormParam("data") String data){
		Gson gson = new Gson();
		Svcprior g = null;
		try{
			g = gson.fromJson(data, Svcprior.class);
			// The location comes from the server's current setting, so any location in the
			// submitted JSON is overwritten.
			g.setLocation(GlobalParam.getInstance().getCurOutLoc());
		}catch(JsonSyntaxException e){
			return Message.buildExceptionMessage(e);
		}
		
		String msg = this.validate(g);
		if(msg!=null){
			return Message.buildFieldMessage(msg);
		}
		
		// The adapter returns null on success, or a message that is sent back as a field error.
		msg = Util.getCommonDataAdpt().addSvcprior(g);
		
		if(msg !=null){
			return Message.buildFieldMessage(msg);
		}
		
		return Message.buildSuccessMessage("新增成功");
	}
	
	@POST
	@Path("modify")
	@Produces({ MediaType.TEXT_PLAIN})
	public String updte(@NotNull(message = "[data] param can not be null")
		@FormParam("data") String data){
		
		Gson gson = new Gson();
		Svcprior g = null;
		try{
			g = gson.fromJson(data, Svcprior.class);
			g.setLocation(GlobalParam.getInstance().getCurOutLoc());
		}catch(JsonSyntaxException e){
			return Message.buildExceptionMessage(e);
		}
		
		String msg = this.validate(g);
		if(msg!=null){
			return Message.buildFieldMessage(msg);
		}
		
		PriorityManageSvc pm = new PriorityManageSvc();
		if(pm.update(g.toServicePriorityBean(), g.toServicePriorityBean())){
			return Message.buildSuccessMessage("更新成功");
		}else{
			// On failure the reason is read from the same PriorityManageSvc instance that ran the
			// update.
			return Message.buildFieldMessage(pm.getMessage());
		}
		
	}
	
	
	@DELETE
	@Path("remove")
	@Produces({ MediaType.TEXT_PLAIN})
	public String delete(
		@NotNull(message = "[name] param can not be null")
		@Size(min = 1, message = "The size of [name] param must >= 1")
		@QueryParam("name") String name){
		List<Svcprior> deleteList = new ArrayList<Svcprior>();
		List<Svcprior> temp = Util.getCommonDataAdpt().getSvcpriorList();
		// For example, "a,b" where only "a" exists adds just "a"; names with no match are skipped
		// silently.
		String[] names = name.split(",");
		for(String n:names){
			for(Svcprior s:temp){
				if(s.getName().equals(n)){
					deleteList.add(s);
					// The search stops at the first match, but a name listed twice adds that
					// record twice.
					break;
				}
			}
		}
		
		String s = Util.getCommonDataAdpt().deleteSvcpriorList(deleteList);
		if( s!=null ){
			return Message.buildFieldMessage("删除错误，"+s);
		}else{
			return Message.buildSuccessMessage("删除成功");
		}
		
	}
	
	/**
	 * Returns the first failed rule's message, or null when the record is valid.
	 */
	private String validate(Svcprior g){
		if(Util.isNull(g.getName())){
			return "名称不能为空";
		}else if(!CommonValidator.isIntNumber(g.getPoolsize())){
			return "线程池大小必须为数字并且大于0";
		}else if(Integer.parseInt(g.getPoolsize())<1){
			return "线程池大小必须为数字并且大于0";
		}else if(!CommonValidator.isIntNumber(g.getBuffersize())){
			return "缓冲区大小必须为数字并且大于0";
		}else if(Integer.parseInt(g.getBuffersize())<1){
			return "缓冲区大小必须为数字并且大于0";
		}
		return null;
	}
}
