/*
 * Serves the servicePlus endpoints, which add or delete a service definition in the runtime
 * database and then push the same change to the ESB out location and, after that succeeds, to the
 * in location. Each endpoint stops at its first failed step and returns a Message string. The
 * database change is made before notification and stays in place if notification fails. Exceptions
 * thrown while saving or notifying are caught in the endpoint and returned as an exception
 * message.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileInBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("servicePlus")
public class ServicePlusResource {
	
	private static MyLog logger = MyLogHelper.getFactory().getLog(
			ServicePlusResource.class);
	
	
	/**
	 * Each resource instance holds its own database operator.
	 */
	private EsbRuntimeDbOperate db=new EsbRuntimeDbOperateImpl();

	@DELETE
	@Path("clear")
	@Produces("text/plain")
	public String delete(@NotNull(message = "[name] param can not be null") @Size(min = 1, message = "The size of [name] param must >= 1") @QueryParam("name") String name,
			@NotNull(message = "[serviceid] param can not be null") @Size(min = 1, message = "The size of [serviceid] param must >= 1") @QueryParam("serviceid") String serviceid){
		
		try {
			if(!db.deleteRuntimeFile(serviceid, name)){
				return Message.buildFieldMessage("从数据库删除服务定义失败");
			}
			// A delete sends empty data, and the definition is named only through the
			// MXSD_DEFINITION_ENAME header.
			if(!doNotify("delete", name, "")){
				return Message.buildFieldMessage("删除服务定义失败");
			}
		} catch (Exception e) {
			return Message.buildExceptionMessage("删除服务定义异常:" + e);
		}
		return Message.buildSuccessMessage("删除服务定义成功 ");
	}
	
	@Path("add")
	@POST
	@Produces("text/plain")
	public String add(@NotNull(message = "[name] param can not be null")@FormParam("name") String name,
			@NotNull(message = "[content] param can not be null") @FormParam("content") String content,
			@NotNull(message = "[serviceid] param can not be null")@FormParam("serviceid") String serviceid,
			@FormParam("projectid")String projectid){
		
		try {
			// The definition is stored as an xml file for both sides ("all"), under the given
			// service id with the types "busi" and "service". projectid may be null because it has
			// no @NotNull.
			EsbRuntimeFileInBean bean=new EsbRuntimeFileInBean();
			bean.setFilename(name);
			bean.setFileext("xml");
			bean.setInoutside("all");
			bean.setFileblob(content.getBytes());
			bean.setProjectid(projectid);
			List<EsbRuntimeFileInBean> list=new ArrayList<EsbRuntimeFileInBean>();
			list.add(bean);
			if(!db.saveOrUpdateRuntimeFile(serviceid, "busi", "service", list)){
				return Message.buildFieldMessage("新增服务定义到数据库失败");
			}
			if(!doNotify("add", name, content)){
				return Message.buildFieldMessage("新增服务定义失败");
			}
		} catch (Exception e) {
			return Message.buildExceptionMessage("新增服务定义异常:" + e);
		}
		return Message.buildSuccessMessage("新增服务定义成功 ");
	}
	/**
	 * Every message targets DEFINITION, and name is carried as MXSD_DEFINITION_ENAME.
	 */
	private Properties createHeader( String opt, String name) {
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "SERVICE_DEFINITION");
		prop.setProperty("MXSD_OPERATION", opt);
		prop.setProperty("MXSD_TARGET", "DEFINITION");
		prop.setProperty("MXSD_DEFINITION_ENAME", name);
		return prop;
	}
	/**
	 * The data is sent as UTF-8 bytes. The header is built again for the in location, which is
	 * contacted only when the out location reports success. Any exception from process other than
	 * the encoding one reaches the caller's catch.
	 */
	public boolean doNotify(String opt, String name,String data) {
		Properties head = createHeader( opt, name);
		byte[] result=ICompInvoker.SUCCESS;
			head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
			try {
				result=ManagerFactory.getManager().process(data.getBytes("UTF-8"), head);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (ESBNotifyHelper.isSuccess(result)) {
				logger.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知成功");
				head = createHeader( opt, name);
				head.setProperty("MXSD_DISTINCT_TO",GlobalParam.getInstance().getCurInLoc());
				try {
					result=ManagerFactory.getManager().process(data.getBytes("UTF-8"), head);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (ESBNotifyHelper.isSuccess(result)) {
					logger.debug(GlobalParam.getInstance().getCurInLoc() + " 通知成功");
					return true;
				} else {
					logger.debug(GlobalParam.getInstance().getCurInLoc() + " 通知失败");
					return false;
				}
			} else {
				logger.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知失败");
				return false;
			}

	}
}
