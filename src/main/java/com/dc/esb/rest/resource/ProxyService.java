/*
 * Exposes REST endpoints for proxy ("组合服务", composite) services: list, add or update, delete one
 * or all of a project, and start or stop. Listing joins each Service with its ProxyConfig and
 * channel bean into a ServiceModel. Adding and updating both go through dataProcess, which parses
 * the JSON model, checks its name and configuration, saves the ProxyConfig, and then saves the
 * Service and marks its database row as PROXY at the current outbound location and node. Start,
 * stop and the save all use GlobalParam's current outbound location, matching the "out" proxy type
 * that dataProcess forces on every saved configuration.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.floweditor.TemplateImpl;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ProxyServiceSvc;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.serviceMng.proxySvcMng.ProxyConfig;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.util.Message;
import com.dc.esb.rest.util.ServiceUtil;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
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

@Path("proxyService")
public class ProxyService {

	@GET
	@Path("getService")
	@Produces("text/plain")
	public String getAll(
			@QueryParam("name") // 服务id
			String name,
			@QueryParam("projectid")
			String projectid) {
		// The filter map always gets SERVICETYPE=PROXY; name and projectid are added only when
		// given.
		Map<String, String> m = new HashMap<String, String>(4);
		if (!Util.isNull(name)) {
			m.put("SERVICEID", name);
		}
		if (!Util.isNull(projectid)) {
			m.put("projectid", projectid);
		}
		m.put("SERVICETYPE", "PROXY");
		List<Service> ss = null;
		if (m.size() == 0) {
			ss = Util.getProxyMngAdaptor().getSvcList();
		} else {
			ss = Util.getSvcMngAdaptor().query(m);
		}
		List<ServiceModel> target = new ArrayList<ServiceModel>();
		for (int i = 0; i < ss.size(); i++) {
			Service s = ss.get(i);
			ProxyServiceSvc proxySvc = new ProxyServiceSvc();
			// The ProxyConfig is read first because its proxy type picks which location the
			// channel bean is loaded from.
			ProxyConfig conf = proxySvc.getProxyConfig(s.getName());
			// A service with no channel bean is filled from the outbound location when its proxy
			// type is "out", and from the inbound location for any other type.
			if (s.getChannelBean() == null) {
				if ("out".equalsIgnoreCase(conf.getProxyType())) {
					s.initByChannelBean(ChannelUtil.getChannelBeanByID(
							s.getName(), GlobalParam.getInstance()
									.getCurOutLoc()));
				} else {
					s.initByChannelBean(ChannelUtil.getChannelBeanByID(
							s.getName(), GlobalParam.getInstance()
									.getCurInLoc()));
				}
			}
			ServiceModel model = new ServiceUtil().morph(s);
			model.setConf(conf);
			target.add(model);
		}
		return Message.buildSuccessMessage(target);
	}

	@POST
	@Path("addService")
	@Produces("text/plain")
	public String addService(
			@NotNull(message = "[data] param can not be null")
			@FormParam("data") 
			String data) {
		// Add and update share dataProcess; the flag only changes how the ProxyConfig is saved.
		return dataProcess(data, true);
	}

	@POST
	@Path("updateService")
	@Produces("text/plain")
	public String updateService(
			@NotNull(message = "[data] param can not be null")
			@FormParam("data") 
			String data) {
		return dataProcess(data, false);
	}

	@DELETE
	@Path("deleteService")
	@Produces("text/plain")
	public String removeService(@NotNull(message = "[name] param can not be null")
	    @Size(min = 1, message = "The size of [name] param must >= 1")
	    @QueryParam("name")
	    String name, @NotNull(message = "[location] param can not be null")
	    @Size(min = 1, message = "The size of [location] param must >= 1")
	    @QueryParam("location")
	    String location) {
	  // Only name and location are set, the two fields that identify the service for
	  // TemplateImpl.deleteService.
	  Service s = new Service();
      s.setName(name);
      s.setLocation(location);
        List<Service> servicesList = new ArrayList<Service>();
        servicesList.add(s);
        TemplateImpl templateImpl = new TemplateImpl();
        // On failure the reply carries TemplateImpl's own message after the fixed text.
        if (templateImpl.deleteService(servicesList)) {
            return Message.buildSuccessMessage("删除成功");
        } else return Message.buildFieldMessage("删除失败，" + templateImpl.getMessage());
	}

	@GET
	@Path("start")
	@Produces("text/plain")
	public String start(
			@NotNull(message = "[name] param can not be null")
			@QueryParam("name") 
			@Size(min = 1, message = "The size of [name] param must >=1") 
			String name) {
		List<String> svcs = new ArrayList<String>();
		// name may list several services separated by commas; all are started in one call at the
		// current outbound location.
		String[] names = name.split(",");
		for (String n : names) {
			svcs.add(n);
		}
		try {
			byte[] failed = Util.getSvcMngAdaptor().startSvcs(svcs,
					GlobalParam.getInstance().getCurOutLoc());
			// startSvcs returns a byte array that ESBNotifyHelper.isSuccess checks; on failure the
			// same bytes are turned into text in the reply.
			if (!ESBNotifyHelper.isSuccess(failed)) {
				return Message.buildFieldMessage("组合服务" + new String(failed) + "启动失败");
			} else {
				return Message.buildSuccessMessage("启动组合服务成功");
			}
		} catch (AdminServiceException e) {
			return Message.buildFieldMessage("启动组合服务失败");
		}
	}

	@GET
	@Path("stop")
	@Produces("text/plain")
	public String stop(
			@NotNull(message = "[name] param can not be null")
			@QueryParam("name") 
			@Size(min = 1, message = "The size of [name] param must >=1") 
			String name) {
		List<String> svcs = new ArrayList<String>();
		// Works like start: comma-separated names, one stopSvcs call at the current outbound
		// location, and the returned bytes turned into text on failure.
		String[] names = name.split(",");
		for (String n : names) {
			svcs.add(n);
		}
		try {
			byte[] failed = Util.getSvcMngAdaptor().stopSvcs(svcs,
					GlobalParam.getInstance().getCurOutLoc());
			if (!ESBNotifyHelper.isSuccess(failed)) {
				return Message.buildFieldMessage("组合服务" + new String(failed)
						+ "停止失败");
			} else {
				return Message.buildSuccessMessage("停止组合服务成功");
			}
		} catch (AdminServiceException e) {
			return Message.buildFieldMessage("停止组合服务失败");
		}
	}

	private String dataProcess(String data, boolean isAdd) {
		Service curService = null;
		ServiceModel model = null;
		try {
			// Only fields marked with @Expose are read from the JSON, so other fields of
			// ServiceModel stay at their defaults.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();
			model = gson.fromJson(data, ServiceModel.class);
			// Gson gives null for empty input, which is rejected here before morhp2Service is
			// called.
			if (model != null) {
				curService = model.morhp2Service(false);
			} else {
				return Message.buildExceptionMessage("data 参数不合法");
			}
		} catch (Exception e1) {
			return Message.buildExceptionMessage("数据转换异常，" + e1);
		}
		// The name is checked before any save; a null or invalid name stops processing with
		// nothing written.
		if (curService.getName() == null || !NamingUtil.isValid(curService.getName())) {
			return Message.buildExceptionMessage("服务名称不合法");
		}
		if (model.getConf() == null) {
			return Message.buildExceptionMessage("组合服务配置信息未找到");
		}
		if (model.getConf().getEngineConfig() == null
				|| "".equals(model.getConf().getEngineConfig())) {
			return Message.buildExceptionMessage("组合服务配置信息未找到");
		}
		// Every saved configuration is forced to proxy type "out" and to the model's name as
		// service id, whatever the JSON held.
		model.getConf().setProxyType("out");
		model.getConf().setServiceId(model.getName());
		// Returns the first name clash found; saving goes on only when checkValidate returns null.
		String msg = checkValidate(model.getConf());
		if (msg != null) {
			return Message.buildFieldMessage(msg);
		}
		ProxyServiceSvc proxySvc = new ProxyServiceSvc();
		boolean result = false;
		// When adding, an existing ProxyConfig row for this service and node is updated instead of
		// inserted, so adding twice does not create a duplicate.
		if (isAdd) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("serviceid", curService.getName());
			map.put("nodeid", FacesUtils.getCurrentNode());
			try {
				List<Map<String, String>> list = DBProcessHelper
						.execute(new DBGhost("getProxyConfig", map));
				if (list.size() > 0) {
					result = proxySvc.updateProxyConfig(model.getConf());
				} else {
					result = proxySvc.addProxyConfig(model.getConf());
				}
			} catch (DBException e) {
				// A database error leaves result false, so the reply falls through to proxySvc's
				// message.
				e.printStackTrace();
			}
		} else {
			result = proxySvc.updateProxyConfig(model.getConf());
		}
		if (result) {
			// validate and updateSevice both signal success with null and otherwise return the
			// message sent back.
			msg = curService.validate();
			try {
				if (msg == null) {
					msg = Util.getSvcMngAdaptor().updateSevice(curService);
					if (msg == null) {
						DBProcessHelper helper = new DBProcessHelper();
						// After the service is saved, its serviceinfo row at the current outbound
						// location and node is marked PROXY with prepared set to false.
						helper.addBatch("update serviceinfo set servicetype='"
								+ "PROXY" + "',prepared='"
								+ "false" + "' where serviceid ='"
								+ curService.getName() + "' and location='"
								+ GlobalParam.getInstance().getCurOutLoc()
								+ "'" + " and nodeid='"
								+ FacesUtils.getCurrentNode() + "'");
						helper.submit();
						return Message.buildSuccessMessage("组合服务保存成功");
					} else
						return Message.buildFieldMessage(msg);
				} else
					return Message.buildFieldMessage(msg);
			} catch (Exception e) {
				return Message.buildExceptionMessage(e);
			}
		} else {
			return Message.buildFieldMessage(proxySvc.getMessage());
		}
	}

	/**
	 * Checks the service id against channel names at the current inbound location, then group
	 * names, then ServiceSystem names, and returns the message for the first clash or null when
	 * none is found.
	 */
	public String checkValidate(ProxyConfig curConfig) {
		com.dc.esb.monitor.impls.service.ServiceUtil util = new com.dc.esb.monitor.impls.service.ServiceUtil();
		String getChannelList = GlobalParam.getInstance().getCurInLoc();
		List<String> list = com.dc.esb.monitor.impls.service.ServiceUtil
				.getChannelList(getChannelList);
		if (list != null) {
			if (list.contains(curConfig.getServiceId()))
				return "代理服务和渠道重名";
		}
		if (GroupBeanUtil.hasExist(curConfig.getServiceId())) {
			return "代理服务和分组重名";
		}
		if (DBProcessHelper.hasExist("name", curConfig.getServiceId(),
				"ServiceSystem")) {
			return "代理服务和服务系统重名";
		}

		return null;
	}

	@GET
	@Path("deleteByPid")
	@Produces("text/plain")
	public String deleteByPid(@NotNull(message = "[projectid] param can not be null")
	@QueryParam("projectid")
	String projectid) {
		// The query keys select this project's PROXY services on the current node.
		Map<String, Object> m = new HashMap<String, Object>(4);
		m.put("SERVICETYPE", "PROXY");
		m.put("projectid", projectid);
		m.put("nodeid", FacesUtils.getCurrentNode());

		List<Service> servicesList = new ArrayList<Service>();
		try {
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost("getSvcByPid", m));
			// Each row gives only serviceid and location, enough to identify a service for
			// deletion.
			for (Map<String, String> maps : result) {
              Service svc = new Service();
              svc.setName(maps.get("serviceid"));
              svc.setLocation(maps.get("location"));
              servicesList.add(svc);
            }
            TemplateImpl templateImpl = new TemplateImpl();
            // A false result from deleteService falls through to the failure message below, as
            // does no exception at all.
            if (templateImpl.deleteService(servicesList)) {
                return Message.buildSuccessMessage("卸载服务保存成功");
            }
		} catch (Exception e) {
			// Any exception, including a database error, is printed and returned as an exception
			// message.
			e.printStackTrace();
			return Message.buildExceptionMessage(e);
		}

		return Message.buildFieldMessage("卸载组合服务失败");
	}
}
