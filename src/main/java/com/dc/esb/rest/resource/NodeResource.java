/*
 * Serves REST endpoints that list, probe, add, update and delete ESB nodes through the common data
 * adapter from Util. Each resource instance loads a list of route addresses when it is created.
 * processRouterInfo uses that list to turn a node's route IDs into MyPAddress entries for replies.
 * addNew and update use it to turn submitted route names back into IDs. The write endpoints parse
 * JSON with Gson, validate the resulting Node and then call the adapter, whose non-null return
 * comes back as a field error.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.DetectorTool;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.nodeMng.Node;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.rest.model.NodeModel;
import com.dc.esb.rest.model.RouterInfo;
import com.dc.esb.rest.util.Message;
import com.renribex.interfaces.esb.AdminServiceException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("node")
public class NodeResource {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			NodeResource.class);

	/**
	 * Loaded once when the instance is built and not refreshed afterwards. processRouterInfo,
	 * addNew and update all search this list.
	 */
	List<MyPAddress> list = MyPAddress.importPAddressList(ServiceUtil
			.getAddressList(true));

	@GET
	@Path("getAllNode")
	@Produces({MediaType.TEXT_PLAIN})
	public String getAllNode() {
		try {
			// Each node becomes one NodeModel, in the order the adapter returns the nodes.
			List<Node> l = Util.getCommonDataAdpt().getNodesList();
			List<NodeModel> list = new ArrayList<NodeModel>(l.size());
			for (Node node : l) {
				list.add(processRouterInfo(node));
			}
			return Message.buildSuccessMessage(list);
		} catch (AdminServiceException e) {
			e.printStackTrace();
			return Message.buildExceptionMessage(e);
		}
	}

	private NodeModel processRouterInfo(Node s) {
		// When either route ID counts as null to CommonValidator, the model carries no router info
		// and the address list is never searched.
		if (CommonValidator.isNull(s.getRouteInid())
				|| CommonValidator.isNull(s.getRouteOutid())) {
			NodeModel model = new NodeModel(s);
			model.setRouterInfo(null);
			return model;
		} else {
			RouterInfo router = new RouterInfo();
			// parseInt throws NumberFormatException for a non-numeric session count. getAllNode
			// catches only AdminServiceException, so that error leaves getAllNode, while
			// getDefaultNode catches it.
			router.setSessioncount(Integer.parseInt(s.getSessionCount()));
			router.setDeliverymode(s.getPublishMode());

			// The loop has no break, so if several addresses share an ID the last one wins. When
			// no address matches, routein or routeout stays unset.
			for (MyPAddress p : list) {
				if (p.getID().equals(s.getRouteInid())) {
					router.setRoutein(p);
				}
				if (p.getID().equals(s.getRouteOutid())) {
					router.setRouteout(p);
				}
			}
			NodeModel model = new NodeModel(s);
			model.setRouterInfo(router);
			return model;
		}
	}

	@GET
	@Path("getDefaultNode")
	@Produces({MediaType.TEXT_PLAIN})
	public String getDefaultNode() {
		try {
			List<Map<String, String>> list = DBProcessHelper
					.query("select * from paddressext t");
			List<Node> t = new ArrayList<Node>();
			List<NodeModel> target = new ArrayList<NodeModel>(t.size());
			// An empty or missing paddressext result gives an empty list; otherwise the reply is
			// built from the nodes collected in t.
			if (list != null && list.size() > 0) {
				List<Node> l = Util.getCommonDataAdpt().getNodesList();
				// Each paddressext row adds every node at its location, but nodes at its
				// routername are added only for the last row. For example, rows (L1,R1),(L2,R2)
				// add the nodes at L1, L2 and R2, but not R1. A node can be added twice if it
				// matches more than once.
				for (int i = 0; i < list.size(); i++) {
					Map<String, String> map = list.get(i);
					String location = map.get("location");
					String routername = map.get("routername");
					for (Node node : l) {
						if (node.getLocation().equals(location)) {
							t.add(node);
						}
						if (node.getLocation().equals(routername)
								&& i == list.size() - 1) {
							t.add(node);
						}
					}
				}
				for (Node node : t) {
					target.add(processRouterInfo(node));
				}
				return Message.buildSuccessMessage(target);
			} else {
				return Message.buildSuccessMessage(new ArrayList<Node>());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return Message.buildExceptionMessage(e);
		}
	}

	@GET
	@Path("getNodeStatus")
	@Produces({MediaType.TEXT_PLAIN})
	public String getNodeStatus(@NotNull(message = "[ip] param can not be null") @Pattern(regexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}", message = "[ip] param format error")
	                            @QueryParam("ip") String ip,
	                             @NotNull(message = "[port] param can not be null") @Min(value = 1, message = "[port] param must >= 1") @Max(value = 65535, message = "[port] param must <= 65535")
                             	@QueryParam("port") int port ) {
		DetectorTool dt = new DetectorTool();
		// Both outcomes go back as success messages; only the text, "running" or "stoped",
		// differs.
		if (dt.telnet(ip, port, 3)) {
			return Message.buildSuccessMessage("running");
		} else {
			return Message.buildSuccessMessage("stoped");
		}
	}

	@POST
	@Path("addNode")
	@Produces({MediaType.TEXT_PLAIN})
	public String addNew(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
		// Only NodeModel fields marked with @Expose are read from the JSON.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		NodeModel model = gson.fromJson(data, NodeModel.class);
		String type = model.getType();
		// type must be exactly one of "1", "2", "4", "8" or "16".
		if (CommonValidator.isNull(type)) {
			return Message.buildFieldMessage("type 参数未配置");
		} else if (!type.equals("1") && !type.equals("2") && !type.equals("4")
				&& !type.equals("8") && !type.equals("16")) {
			return Message.buildFieldMessage("type 参数非法");
		}
		String routin = "";
		String routout = "";
		// Names become IDs by scanning the address list, and the last match wins. If the router
		// info or either address is missing, the exception is logged at debug level and both IDs
		// stay "".
		try {
			String inname = model.getRouterInfo().getRoutein().getName();
			String outname = model.getRouterInfo().getRouteout().getName();
			for (MyPAddress p : list) {
				if (p.getName().equals(inname)) routin = p.getID();
				if (p.getName().equals(outname)) routout = p.getID();
			}
		} catch (Exception e) {
			log.debug("路由配置为空");
		}
		model.setRouteIn(routin);
		model.setRouteOut(routout);
		Node node = model.morph2Node();
		// validate and addNode each return null on success and an error message otherwise.
		String msg = node.validate();
		if (msg != null) return Message.buildFieldMessage(msg);
		msg = Util.getCommonDataAdpt().addNode(node);
		if (msg != null) return Message.buildFieldMessage(msg);
		return Message.buildSuccessMessage("保存成功");
	}

	@POST
	@Path("updateNode")
	@Produces({MediaType.TEXT_PLAIN})
	public String update(@NotNull(message = "[data] param can not be null")
	                     @FormParam("data") String data) {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		NodeModel model = gson.fromJson(data, NodeModel.class);
		// The stored node is found by name and type. If the adapter fails to list the nodes, the
		// failure is only logged and the result reads as node not found.
		Node currentNode = null;
		try {
			List<Node> l = Util.getCommonDataAdpt().getNodesList();
			for (Node node : l) {
				if (node.getName().equals(model.getName())
						&& node.getType().equals(model.getType())) {
					currentNode = node;
					break;
				}
			}
		} catch (AdminServiceException e1) {
			log.debug(e1);
		}
		if (currentNode == null) {
			return Message.buildFieldMessage("name:<" + model.getName()
					+ "> type:<" + model.getType() + ">的节点不存在");
		}
		// The type comes from the stored node, which already equals the requested type because of
		// the lookup.
		String type = currentNode.getType();
		if (CommonValidator.isNull(type)) {
			return Message.buildFieldMessage("type 参数未配置");
		} else if (!type.equals("1") && !type.equals("2") && !type.equals("4")
				&& !type.equals("8") && !type.equals("16")) {
			return Message.buildFieldMessage("type 参数非法");
		}
		String routin = "";
		String routout = "";
		try {
			String inname = model.getRouterInfo().getRoutein().getName();
			String outname = model.getRouterInfo().getRouteout().getName();
			for (MyPAddress p : list) {
				if (p.getName().equals(inname)) routin = p.getID();
				if (p.getName().equals(outname)) routout = p.getID();
			}
		} catch (Exception e) {
			log.debug("路由配置为空");
		}
		currentNode.setRouteInid(routin);
		currentNode.setRouteOutid(routout);
		// Only the routes, IP, port and params are copied from the request, and all other stored
		// fields are kept.
		currentNode.setIp(model.getIp());
		currentNode.setPort(model.getPort());
		
		// drop existing params that the request replaces, then append the requested ones
		List<Param> params = currentNode.getParams();
		// This edits the list that getParams returns, in place, and i-- keeps the index on the
		// element that moved into the removed slot. Stored [a,b,c] with requested [b,d] becomes
		// [a,c] here and then [a,c,b,d].
		for (int i = 0; i < params.size(); i++) {
			Param o = params.get(i);
			for(Param n : model.getParams()) {
				if (o.getName().equals(n.getName())) {
					params.remove(i);
					i--;
					break;
				} 
			}
		}
		
		params.addAll(model.getParams());
		
		String msg = currentNode.validate();
		if (msg != null) return Message.buildFieldMessage(msg);
		msg = Util.getCommonDataAdpt().updateNode(currentNode);
		if (msg != null) return Message.buildFieldMessage(msg);
		return Message.buildSuccessMessage("保存成功");
	}

	@POST
	@Path("deleteNode")
	@Produces({MediaType.TEXT_PLAIN})
	public String delete(@NotNull(message = "[data] param can not be null")
	                     @FormParam("data") String data) {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		// A TypeToken is needed so that Gson knows the element type of the generic list.
		Type type = new TypeToken<List<NodeModel>>() {
		}.getType();
		List<NodeModel> list = gson.fromJson(data, type);
		List<Node> svcs = new ArrayList<Node>();
		try {
			List<Node> l = Util.getCommonDataAdpt().getNodesList();
			// Every stored node whose name and type match any request entry is collected, and
			// request entries with no match are silently ignored.
			for (Node node : l) {
				for (NodeModel model : list) {
					if (node.getName().equals(model.getName())
							&& node.getType().equals(model.getType())) {
						svcs.add(node);
					}
				}
			}
		} catch (AdminServiceException e1) {
			log.debug(e1);
			return Message.buildExceptionMessage(e1);
		}
		// Deletion runs in order and stops at the first failure; nodes deleted before that stay
		// deleted.
		for (int i = 0; i < svcs.size(); i++) {
			Node g = svcs.get(i);
			String s = Util.getCommonDataAdpt().deleteNode(g);
			if (s != null) {
				log.error("<" + g.getName() + ">删除失败：" + s);
				return Message.buildFieldMessage("<" + g.getName() + ">删除失败："
						+ s);
			}
		}
		return Message.buildSuccessMessage("删除成功");
	}

}
