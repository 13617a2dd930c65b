/*
 * Exposes REST endpoints that list, add, update and delete flow-number configurations through
 * TransLogFlownoSvc. Add and update share one path. Bean validation limits type to 1 or 2 and
 * bounds the lengths of name and processor class. dataProcess then checks that the name is a known
 * channel system for type 1, or a known service system for type 2, before writing. Service calls
 * report their status as a string: "success" maps to a success message, and any other text is
 * returned as the failure message.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.service.TransLogFlownoSvc;
import com.dc.esb.monitor.view.translogflowno.FlowModel;
import com.dc.esb.rest.util.Message;

import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("journalNumberConfig")
public class JournalNumber {

	/**
	 * Shared instance used for deletes, the system lists and the existence check; the remaining
	 * calls create a fresh TransLogFlownoSvc each time.
	 */
	private TransLogFlownoSvc service = new TransLogFlownoSvc();
	/**
	 * 获得所有流水号的配置信息
	 * 
	 * @return String
	 */
	@GET
	@Path("getAllJorunalNumberConfig")
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllJorunalNumberConfig()
	{
		return Message.buildSuccessMessage(new TransLogFlownoSvc().getFlowModels(null, null));
	}
	/**
	 * 根据流水号的类型以及系统编号，获得流水号的配置信息
	 * 
	 * @param String type
	 * @param String name
	 * @return String
	 */
	@GET
	@Path("getJorunalNumberConfig")
	@Produces(MediaType.TEXT_PLAIN)
	public String getJorunalNumberConfig(@QueryParam(value = "type") @DefaultValue("all") String type,
			@QueryParam(value = "name") String name)
	{
		// type defaults to all when absent and is compared ignoring case; in that branch name is
		// passed as both arguments of getFlowModels.
		if(type.equalsIgnoreCase("all"))
			return Message.buildSuccessMessage(new TransLogFlownoSvc().getFlowModels(name, name));
		else
		 
			return Message.buildSuccessMessage(new TransLogFlownoSvc().getFlowModelsBaseType(type, name));
		 
	}
	
	/**
	 * 添加新的配置信息
	 * 
	 * @param int type
	 * @param String name
	 * @param String processorClass
	 * @return String
	 */
	@POST
	@Path("addJorunalNumberConfig")
	@Produces(MediaType.TEXT_PLAIN)
	public String addNew(
			@FormParam("type") @NotNull(message="[type] param can not be null") @Min(value = 1, message = "[flowType] param must >= 1") @Max(value = 2, message = "[flowType] param must <= 2") int type,
			@FormParam("name") @NotNull(message = "[name] param can not be null") @Size(min = 1, max = 20, message = "The size of [name] param must between 1 and 20") String name,
			@FormParam("processorClass") @NotNull(message = "[processorClass] param can not be null") @Size(min = 1, max = 100, message = "The size of [name] param must between 1 and 100")String processorClass)
	{
		// isUpdate false routes the request through the duplicate check before inserting.
		return dataProcess(type, name, processorClass, false);
	}
	
	/**
	 * 修改指定流水号的配置信息
	 * 
	 * @param int type
	 * @param String name
	 * @param String processorClass
	 * @return String
	 */
	@POST
	@Path("updateJorunalNumberConfig")
	@Produces(MediaType.TEXT_PLAIN)
	public String modify(
			@FormParam("type") @NotNull(message="[type] param can not be null") @Min(value = 1, message = "[flowType] param must >= 1") @Max(value = 2, message = "[flowType] param must <= 2") int type,
			@FormParam("name") @NotNull(message = "[name] param can not be null") @Size(min = 1, max = 20, message = "The size of [name] param must between 1 and 20") String name,
			@FormParam("processorClass") @NotNull(message = "[processorClass] param can not be null") @Size(min = 1, max = 100, message = "The size of [name] param must between 1 and 100")String processorClass)
	{
		// isUpdate true skips the existence check and updates directly.
		return dataProcess(type, name, processorClass, true);
		 
	}
	
	/**
	 * 删除指定的配置信息
	 * 
	 * @param type
	 * @param name
	 * @return String
	 */
	@DELETE
	@Path("removeJorunalNumberConfig")
	@Produces(MediaType.TEXT_PLAIN)
	public String remove(
			@QueryParam("type") @NotNull(message="[type] param can not be null") @Min(value = 1, message = "[flowType] param must >= 1") @Max(value = 2, message = "[flowType] param must <= 2") int type,
			@QueryParam("name") @NotNull(message = "[name] param can not be null") @Size(min = 1, max = 20, message = "The size of [name] param must between 1 and 20") String name)
	{
		FlowModel flowModel = new FlowModel();
		// FlowModel holds the type as text, so 1 becomes "1".
		flowModel.setType(type + "");
		flowModel.setName(name);
		String result = service.delete(flowModel);
		// When the result is not "success", the service's text is passed through unchanged as the
		// failure message.
		if ("success".equals(result))
		{
			return Message.buildSuccessMessage("删除成功");
		}
		else
		{
			 
			return Message.buildFieldMessage(result);
		}
	}
	
	private String dataProcess(int type, String name, String processorClass, boolean isUpdate)
	{
		// The name must match an existing system exactly, since List.contains compares with equals
		// and is case-sensitive.
		if (type == 1)
		{ // 根据流水号对应的渠道系统是否存在做判断
			List<String> list = service.getAllChannelSys();
			if (!list.contains(name))
			{
				
				return Message.buildFieldMessage("[" + name + "] 不是一个已存在的渠道系统");
			}
		}
		else if (type == 2)
		{ // 根据流水号对应的服务系统是否存在做判断
			List<String> list = service.getAllServiceSys();
			if (!list.contains(name))
			{
				return Message.buildFieldMessage("[" + name + "] 不是一个已存在的服务系统");
			}
		}
		else
		{
			// Reached only for types other than 1 and 2, which the @Min and @Max constraints
			// reject whenever validation runs.
			return Message.buildFieldMessage("非法的type");
		}
		FlowModel flowModel = new FlowModel();
		flowModel.setType(type + "");
		flowModel.setName(name);
		flowModel.setProcessorClass(processorClass);

		String result = "";
		if (isUpdate)
		{
			result = new TransLogFlownoSvc().update(flowModel);
		}
		else
		{
			// An insert is refused when recordExisted reports the model as already stored.
			if (service.recordExisted(flowModel))
			{
				return Message.buildFieldMessage("该流水号配置已经存在");
			}
			else
			{
				result = new TransLogFlownoSvc().insert(flowModel);
			}
		}
		if ("success".equals(result))
		{
			return Message.buildSuccessMessage("保存成功");
		}
		else
		{
			return Message.buildFieldMessage(result);
		}
	}
}
