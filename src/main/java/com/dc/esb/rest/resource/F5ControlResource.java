/*
 * REST endpoints under f5Console list the F5 clusters named in ESBConfig and switch one cluster to
 * running or stopped through F5ControlSvc. Replies are plain text built by Message.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.beans.F5Control;
import com.dc.esb.monitor.impls.service.F5ControlSvc;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("f5Console")
public class F5ControlResource {
	
	/**
	 * One service instance per resource object, shared by all three endpoints.
	 */
	private F5ControlSvc templateService = new F5ControlSvc();
	
	//获取配置的F5集群列表
	@GET
	@Path("getNotifyList")
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllClusterList(){
		
		// The cluster list comes from the esb.container.detect.f5.cluster setting and is passed to
		// query unchanged.
		String cluster = ESBConfig.getConfig().getProperty("esb.container.detect.f5.cluster");
		
		return Message.buildSuccessMessage(templateService.query(cluster));
	}
	
	@GET
	@Path("startCluster")
	@Produces(MediaType.TEXT_PLAIN)
	public String startCluster(@NotNull(message = "[clusterName] param can not be null")  @QueryParam("clusterName") String clusterName){

		// update takes a list, here holding one bean with the cluster name and the running status.
		// A null result means success, and any other value is the error text shown.
		List<F5Control> typeList = new ArrayList<F5Control>();
		
		F5Control bean = new F5Control();
		bean.setClusterName(clusterName);
		bean.setStatus(F5Control.F5_STATUS_RUNNING);
		typeList.add(bean);
		
		String msg = templateService.update(typeList);
		if(msg == null){
			return Message.buildSuccessMessage("启动成功");
		}else{
			return Message.buildFieldMessage(msg);
		}
	}
	
	@GET
	@Path("stopCluster")
	@Produces(MediaType.TEXT_PLAIN)
	public String stopCluster(@NotNull(message = "[clusterName] param can not be null")  @QueryParam("clusterName") String clusterName){
		// Same single-bean update as startCluster, but with the stopped status.
		List<F5Control> typeList = new ArrayList<F5Control>();
		
		F5Control bean = new F5Control();
		bean.setClusterName(clusterName);
		bean.setStatus(F5Control.F5_STATUS_STOP);
		typeList.add(bean);
		
		String msg = templateService.update(typeList);
		if(msg == null){
			return Message.buildSuccessMessage("停止成功");
		}else{
			return Message.buildFieldMessage(msg);
		}
	}
}
