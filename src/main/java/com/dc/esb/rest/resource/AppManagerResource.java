/*
 * Serves the "appmng" REST endpoints, which query projects, protocols, loops and typical apps, and
 * add or delete applications. Each reply is wrapped as text by Message. addApp does most of the
 * work. It URL-decodes the JSON AppBean and then branches on appType. Plain types are stored at
 * once. For types "3" and "5", each loop first gets a mailbox through addMailBox and testConnect,
 * then a REGISTER_LOOP admin notice is sent through doNotify, and the loops are saved only if
 * every notice succeeds. The gson and svc fields are shared by every handler on an instance.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.forward.ProtocolAppBean;
import com.dc.esb.monitor.impls.server.InvokerUtil;
import com.dc.esb.monitor.model.PropertiesModel;
import com.dc.esb.monitor.view.appMng.AppBean;
import com.dc.esb.monitor.view.appMng.AppSvc;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.importZipResource.ImportZipResourceMng;
import com.dc.esb.monitor.view.importZipResource.ProjectAppBean;
import com.dc.esb.rest.model.LoopModel;
import com.dc.esb.rest.util.Message;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Connection;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ServiceAddress;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("appmng")
public class AppManagerResource {
	
	/**
	 * Static logger; doNotify uses it to record whether each notice reached its destination.
	 */
	private static MyLog logger = MyLogHelper.getFactory().getLog(AppManagerResource.class);
	
	Gson gson = new Gson(); 
	
	AppSvc svc = new AppSvc();

	GlobalNodeSvc gns = new GlobalNodeSvc();
	
	@GET
	@Path("getPorjects")
	@Produces(MediaType.TEXT_PLAIN)
	public String getProjectInfo(@QueryParam("projectid")String projectid,
			@QueryParam("nodeid")String nodeid){
		// Null or empty arguments are left out of the map, so only non-empty filters reach
		// svc.getProject.
		Map<String,String> params = new HashMap<String,String>();
		if(projectid != null && !"".equals(projectid))
			params.put("name", projectid);
		if(nodeid != null && !"".equals(nodeid))
			params.put("nodeid", nodeid);
		List<ProjectAppBean> project = svc.getProject(params);
		return Message.buildSuccessMessage(project);
	}
	
	@GET
	@Path("deletePorjects")
	@Produces(MediaType.TEXT_PLAIN)
	public String deleteProjects(@QueryParam("type")String type, @QueryParam("nodeid")String nodeid){
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		// The node id is placed on the current thread before ImportZipResourceMng is created and
		// deletePorject runs.
		InvokerUtil.setThreadLocalValue(nodeid);
		// The "type" query parameter carries the project id. If it is null or empty, the empty map
		// is still returned as success.
		String projectid = type;
		if(projectid != null && !"".equals(projectid)){
			ImportZipResourceMng izr = new ImportZipResourceMng(false);
			map = izr.deletePorject(projectid);
		}
		return Message.buildSuccessMessage(map);
	}
	
	@GET
	@Path("globalService/getCurrentLoopsInfo")
	@Produces(MediaType.TEXT_PLAIN)
	public String getGroup(@QueryParam("nodeid")String nodeid){
		return Message.buildSuccessMessage(new GlobalNodeSvc().getCurrentLoopsInfo(nodeid));
	}
	
	@GET
	@Path("getProtocolInfo")
	@Produces(MediaType.TEXT_PLAIN)
	public String getProtocolInfo(@QueryParam("projectId")String projectId){
		Map<String,String> params = new HashMap<String,String>();
		// The projectId key is added even when the parameter is null.
		params.put("projectId", projectId);
		List<ProtocolAppBean> protocol = svc.getProtocolInfo(params);
		return Message.buildSuccessMessage(protocol);
	}
	@POST
	@Path("addApp")
	@Produces(MediaType.TEXT_PLAIN)
	public String addApp(@FormParam("data")String data){
		
		// The form field "data" holds an AppBean as JSON. Its names arrive URL-encoded.
		AppBean app = gson.fromJson(data, AppBean.class);
		
		try {
			// URLDecoder turns "my%20app" or "my+app" into "my app".
			String appName = URLDecoder.decode(app.getAppName(), "UTF-8");
			String nodeName = URLDecoder.decode(app.getNodeName(), "UTF-8");
			String protocolName = URLDecoder.decode(app.getReferenceProject(),"UTF-8");
			
			List<LoopModel> loopModel = app.getLoops();
			List<LoopModel> loopObj = new ArrayList<LoopModel>();
			// Each loop name is decoded in place, and the same model is collected into a new list.
			for (LoopModel model : loopModel) {
				String loopname = URLDecoder.decode(model.getLoopName(),"UTF-8");
				model.setLoopName(loopname);
				loopObj.add(model);
			}
			app.setAppName(appName);
			app.setNodeName(nodeName);
			app.setProtocolName(protocolName);
			// loopObj is a separate list, so clearing the old one does not drop the decoded models
			// set on the next line.
			app.getLoops().clear();
			app.setLoops(loopObj);
			// Each added app gets a fresh random UUID as its ID.
			app.setID(UUID.randomUUID().toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		boolean flag = false;
		// Any appType other than "3", "5" or "9" is stored by addAplicationInfo and returns at
		// once. Type "3" notifies local_flowc or local_flowc1, type "5" notifies local_monitorApp,
		// and type "9" skips notification.
		if (!(app.getAppType().equals("3")) && !(app.getAppType().equals("5"))  && !(app.getAppType().equals("9"))) {
			if(svc.addAplicationInfo(app)){
				return Message.buildSuccessMessage("新增app成功");
			}else{
				return Message.buildFieldMessage("新增app失败");
			}
		}else if(app.getAppType().equals("3")){
			for (LoopModel bean : app.getLoops()) {
				try {
					// A mailbox or queue failure is only printed, and the notice for that loop is
					// still sent.
					addMailBox(bean);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String body = createMessage(bean);
				List loops = new ArrayList();
				loops.add(bean.getLoopId());
				// Loops whose type is "master" go to local_flowc, and all other loops go to
				// local_flowc1.
				if(bean.getType().equals("master")){
					flag = doNotify(loops, "REGISTER_LOOP", "local_flowc", body);
				}else{
					flag = doNotify(loops, "REGISTER_LOOP", "local_flowc1", body);
				}
				// The first failed notice ends the loop, so later loops are not notified and
				// nothing is persisted.
				if(!flag){
					break;
				}
			}
		}else if(app.getAppType().equals("5")){
			for (LoopModel bean : app.getLoops()) {
				try {
					addMailBox(bean);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String body = createMessage(bean);
				List loops = new ArrayList();
				loops.add(bean.getLoopId());
				flag = doNotify(loops, "REGISTER_LOOP", "local_monitorApp", body);
				if(!flag){
					break;
				}
			}
		}else{
			// Type "9" is treated as notified and goes straight to persistence.
			flag = true;
		}
	
		// flag starts false, so a type "3" or "5" app with an empty loop list reaches the failure
		// branch without sending anything.
		if(flag){
			//持久化
			if(svc.addLoopInfo(app)){
				return Message.buildSuccessMessage("新增成功");
			}else{
				return Message.buildFieldMessage("新增app失败");
			}
		}else{
			if(app.getAppType().equals("5")){
				return Message.buildFieldMessage("通知监控应用失败!");
			}else if(app.getAppType().equals("3")){
				return Message.buildFieldMessage("通知流控应用失败!");
			}
				return Message.buildFieldMessage("新增自定义应用失败!");
		}
	}
	
	@GET
	@Path("deleteApp")
	@Produces(MediaType.TEXT_PLAIN)
	public String deleteApp(@QueryParam("nodeId")String nodeId,@QueryParam("type")String type){
		Map<String,String> params = new HashMap<String,String>();
		params.put("nodeId", nodeId);
		params.put("type", type);
		// The same type split as addApp: types "3", "5" and "9" are removed by delEsbNode, and all
		// others by deleteApplicationInfo. Both calls receive nodeId and type.
		if (!(type.equals("3")) && !(type.equals("5")) && !(type.equals("9"))) {
			if(svc.deleteApplicationInfo(params)){
				return Message.buildSuccessMessage("删除app成功");
			}else{
				return Message.buildFieldMessage("删除app失败");
			}
		}else {
			if(svc.delEsbNode(params)){
				return Message.buildSuccessMessage("删除app成功");
			}else{
				return Message.buildFieldMessage("删除app失败");
			}
		}
	}
	
	@GET
	@Path("getTypicalApp")
	@Produces(MediaType.TEXT_PLAIN)
	public String getTypicalApp(@QueryParam("nodeid")String nodeid){
		Map<String,String> params = new HashMap<String,String>();
		if(nodeid != null && !"".equals(nodeid))
			params.put("nodeid", nodeid);
		List<String> appName = svc.getTypicalApp(params);
		return Message.buildSuccessMessage(appName);
	}
	
	@GET
	@Path("getResultAppInfo")
	@Produces(MediaType.TEXT_PLAIN)
	public String getResultAppInfo(@QueryParam("appType")String appType){
		Map<String,String> params = new HashMap<String,String>();
		if(appType != null && !"".equals(appType))
			params.put("appType", appType);
		List<AppBean> appBean = svc.getResultAppInfo(params);
		return Message.buildSuccessMessage(appBean);
	}
	/**
	 * Builds the notice body: a PropertiesModel in JSON whose single key, cluster.identify, holds
	 * the loop id.
	 */
	private String createMessage(LoopModel bean) {
		PropertiesModel msgModel = new PropertiesModel();
		List<PropertiesModel.KeyValue> ls = new ArrayList<PropertiesModel.KeyValue>();
		PropertiesModel.KeyValue kv2 = new PropertiesModel.KeyValue();
		kv2.setKey("cluster.identify");
		kv2.setValue(bean.getLoopId());
		ls.add(kv2);
		msgModel.setKeyValue(ls);
		return new Gson().toJson(msgModel);
	}

	/**
	 * Wraps the command as an ADMIN_MESSAGE header. MXSD_DISTINCT_TO names the destination, for
	 * example "local_flowc".
	 */
	private boolean doNotify(List<String> loops, String command, String location, String body) {
		Properties header = new Properties();
		header.setProperty("MXSD_ADMIN_SUB_TYPE", command);
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_DISTINCT_TO", location);
		return doNotify(loops, body, header);
	}
	private boolean doNotify(List<String> loops, String body, Properties header) {
		// The destination is read back from the header only for the log lines.
		String location = header.getProperty("MXSD_DISTINCT_TO");
		byte[] result = null;
		try {
			// Any exception from the send becomes ICompInvoker.FAILED, so the caller gets false
			// instead of an exception.
			result = ClusterNotifyClient.instance().send(loops, body.getBytes("UTF-8"), header, 20000L);
		} catch (Exception e) {
			e.printStackTrace();
			result = ICompInvoker.FAILED;
		}
		if (ESBNotifyHelper.isSuccess(result)) {
			AppManagerResource.logger.debug(location + " 通知成功");
			return true;
		} else {
			AppManagerResource.logger.debug(location + " 通知失败");
			return false;
		}
	}

	private void addMailBox(LoopModel bean) throws Exception {
		ServiceAddress address = new ServiceAddress();
		IAddress inAdd = new Address("com.dc.messageclient.jndi.MessageServerInitialContextFactory", "tcp://"
				+ bean.getLoopIp() + ":4141", "ConnectionFactory", "AdminService.in", bean.getLoopId(), "", "20");
		inAdd.setLocationDepend(false);
		IAddress outAdd = new Address("com.dc.messageclient.jndi.MessageServerInitialContextFactory", "tcp://"
				+ bean.getLoopIp() + ":4141", "ConnectionFactory", "AdminService.out", bean.getLoopId(),
				"NON_PERSISTENT", "20");
		address.setServiceName(bean.getLoopId());
		address.addInAddress(inAdd);
		address.setOutAddress(outAdd);
		// The queue is checked before addService, so if the check throws, the service is never
		// added to ClientConfig.
		testConnect(inAdd);
		IClientConfig config = ClientConfig.getInstance();
		((ClientConfig) config).addService(address);
	}

	/**
	 * Opens a connection to the in address's provider URL and throws if its queue is absent. stop
	 * is reached only when the queue exists.
	 */
	private void testConnect(IAddress inAdd) throws Exception {
		String url = inAdd.getProviderURL();
		Connection connection = null;
		connection = new ConnectionImpl(new URI(url));
		if (!connection.existsQueue(inAdd.getQueueName()))
			throw new Exception("没有找到 queue" + inAdd.getQueueName());
		connection.stop();
	}
}
