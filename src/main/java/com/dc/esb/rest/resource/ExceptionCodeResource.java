/*
 * REST endpoints under exceptioncode read, add and remove error codes through a new ErrorCodeSvc
 * per call, with plain-text replies built by Message. Additions take a JSON array in the data
 * field, and removals take a comma-separated list of codes.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.dc.esb.monitor.impls.errorcode.ErrorCodeSvc;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("exceptioncode")
public class ExceptionCodeResource {
	
	//获取所有exception code
	@GET
	@Path("getAll")
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllCode(){
		
		List<ErrorCode> list = new ErrorCodeSvc().getErrorCodes();
		
		return Message.buildSuccessMessage(list);
	}
	
	//获取一个exception code
	@GET
	@Path("getCode")
	@Produces(MediaType.TEXT_PLAIN)
	public String getCode(@QueryParam("ec") String ec){
		
		return Message.buildSuccessMessage(new ErrorCodeSvc().getErrorCodes(ec,true));
	}
	
	//添加
	@POST
	@Path("addCode")
	@Produces(MediaType.TEXT_PLAIN)
	public String addCode(@NotNull(message = "[data] param can not be null") @FormParam("data") String data){
		
		ErrorCodeSvc svc = new ErrorCodeSvc();
		
		Gson gson = new Gson();
		// data must be a JSON array of ErrorCode objects. Each is added in turn; the first
		// rejected one ends the loop with an error naming its code, and the ones added before it
		// stay added.
		List<ErrorCode> list = gson.fromJson(data, new TypeToken<List<ErrorCode>>(){}.getType());
		
		for (ErrorCode code : list){
			if(svc.add(code)){
				continue;
			}else{
				return Message.buildFieldMessage("新增["+code.getErrorCode()+"]出错");
			}
        }
		
		return Message.buildSuccessMessage("新增成功");
	}
	
	//删除
	@DELETE
	@Path("removeCode")
	@Produces(MediaType.TEXT_PLAIN)
	public String removeCode(@NotNull(message = "[ec] param can not be null") @QueryParam("ec") String ec){
		
		String[] names = ec.split(",");
		
		ErrorCodeSvc svc = new ErrorCodeSvc();
		
		List<ErrorCode> list = new ArrayList<ErrorCode>();
		
		// Each bean carries only its code; ec=E01,E02 yields two beans, sent to delete in one
		// call.
		for(String ac:names){
			ErrorCode code = new ErrorCode();
			code.setErrorCode(ac);
			list.add(code);
		}
		// In both outcomes the reply text comes from svc.getMessage(), read from the same instance
		// after delete.
		if(svc.delete(list)){
			return Message.buildSuccessMessage(svc.getMessage());
		}
		
        return Message.buildExceptionMessage(svc.getMessage());
	}
}
