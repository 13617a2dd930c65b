/*
 * Serves create, read and delete operations for identify rules, which IdentifyRuleDBUtil stores as
 * beans with a name, a location and a list of PositionedDynamic rules. Reads load beans from the
 * database, and process then clears the dynamic-only fields of static rules. In getRules, refresh
 * also copies each mapping table's data into expressionMapping before filtering. Writes parse JSON
 * with an Expose-only Gson and run prepare to stamp the name and location into each rule. They
 * store the bean and notify the runtime through IdentifyRuleMng.doNotify only after the database
 * reports no error. The database and notify helpers return null for success and a message
 * otherwise, which the endpoints turn into success or field messages.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.view.component.PositionedDynamic;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleBean;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleDBUtil;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleMng;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

@Path("identifyRule")
public class IdentifyRuleResource {

	/**
	 * Shared by every endpoint except clearByPID, which builds its own IdentifyRuleMng.
	 */
	IdentifyRuleMng mng;

	public IdentifyRuleResource() {
		mng = new IdentifyRuleMng();
	}

	@GET
	@Path("getAll")
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllRules() {
		List<IdentifyRuleBean> list = new ArrayList();
		list = IdentifyRuleDBUtil.query(null);
		process(list);
		return Message.buildSuccessMessage(list);
	}

	@GET
	@Path("getRules")
	@Produces(MediaType.TEXT_PLAIN)
	public String getRules(
			@NotNull(message = "[name] param can not be null") @QueryParam("name") String name,
			@NotNull(message = "[location] param can not be null") @QueryParam("location") String location,
			@QueryParam("ruleName") String ruleName,
			@QueryParam("projectid") String projectid) {
		List<IdentifyRuleBean> list = new ArrayList();
		list = IdentifyRuleDBUtil.query(null);
		process(list);
		refresh(list);
		List<IdentifyRuleBean> beanList = new ArrayList();
		// With ruleName, a bean matches when its name, location and projectid equal the request
		// and one of its rules has that name. Its rule list is then cut to that single rule, and
		// the break keeps it from being added twice. Example: a bean n/in/p with rules r1 and r2,
		// queried with n, in, r2 and p, gives that bean with rules [r2].
		if (ruleName != null) {
			for (IdentifyRuleBean bean : list) {
				for (PositionedDynamic pd : bean.getRuleList()) {
					if (bean.getName().equals(name)
							&& bean.getLocation().equals(location)
							&& pd.getRuleName().equals(ruleName)
							&& bean.getProjectid().equals(projectid)) {
						List<PositionedDynamic> listPd = new ArrayList();
						listPd.add(pd);
						bean.setRuleList(listPd);
						beanList.add(bean);
						break;
					}
				}
			}
		} else {
			// Without ruleName, only name and location are compared; projectid is ignored and each
			// bean keeps all its rules.
			for (IdentifyRuleBean bean : list) {
				if (bean.getName().equals(name)
						&& bean.getLocation().equals(location)) {
					beanList.add(bean);
				}
			}
		}
		return Message.buildSuccessMessage(beanList);
	}

	@POST
	@Path("add")
	@Produces(MediaType.TEXT_PLAIN)
	public String addNew(
			@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
			// the beans' annotations are written for the Expose-only Gson (PositionedDynamic writes selectedDemo as type)
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			IdentifyRuleBean bean = gson.fromJson(data,
					IdentifyRuleBean.class);
			// true selects insert; a null result means both the insert and the notification
			// succeeded.
			String msg = addNew(bean, true);
			if (msg == null) {
				return Message.buildSuccessMessage("新增成功");
			} else {
				return Message.buildFieldMessage(msg);
			}
	}

	@POST
	@Path("modify")
	@Produces(MediaType.TEXT_PLAIN)
	public String update(
			@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
		// the beans' annotations are written for the Expose-only Gson (PositionedDynamic writes selectedDemo as type)
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		IdentifyRuleBean bean = gson.fromJson(data,
				IdentifyRuleBean.class);
		String msg = addNew(bean, false);
		if (msg == null) {
			return Message.buildSuccessMessage("更新成功");
		} else {
			return Message.buildFieldMessage(msg);
		}
	}

	@DELETE
	@Path("delete")
	@Produces(MediaType.TEXT_PLAIN)
	public String remove(
			@NotNull(message = "[name] param can not be null") @Size(min = 1, message = "The size of [name] param must >= 1") @QueryParam("name") String name,
			@NotNull(message = "[location] param can not be null") @Size(min = 1, message = "The size of [location] param must >= 1") @QueryParam("location") String location) {
		try {
			List<IdentifyRuleBean> deleteList = new ArrayList();
			// A key-only bean carrying just name and location identifies the rows to delete.
			IdentifyRuleBean bean = new IdentifyRuleBean();
			bean.setLocation(location);
			bean.setName(name);
			deleteList.add(bean);
			String s = IdentifyRuleDBUtil.delete(deleteList);
			if(s == null) {
				// Notification runs only after the database delete returned null, so a failed
				// delete never reaches the runtime.
				String msg = mng.doNotify(deleteList, location,
						"DELETE");
				if (msg == null) {
					return Message.buildSuccessMessage("删除成功");
				} else {
					return Message.buildFieldMessage(msg);
				}
			}else {
				return Message.buildFieldMessage(s);
			}
		} catch (Exception e) {
			return Message.buildExceptionMessage(e);
		}
	}

	/**
	 * Returns null on success, otherwise the first error text: the database message, then the
	 * notify message, or an exception's message. Both insert and update notify with the UPDATE
	 * operation.
	 */
	public String addNew(IdentifyRuleBean curObject, boolean isAdd) {
		try {
			prepare(curObject);
			String s = null;
			if (isAdd) {
				s = IdentifyRuleDBUtil.add(curObject);
			} else {
				s = IdentifyRuleDBUtil.update(curObject);
			}
			List<IdentifyRuleBean> list = new ArrayList();
			list.add(curObject);
			if(s != null) {
				return s;
			}
			String msg = mng.doNotify(list,
					curObject.getLocation(), "UPDATE");
			if (msg != null) {
				return msg;
			}
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * Each rule takes the bean's name, and its type is set to the bean's location. For dynamic
	 * rules, serviceMapping (an empty list when null) becomes the mapping table data, which needs
	 * a non-null mapping table. Any NullPointerException here comes back as addNew's returned
	 * message.
	 */
	private void prepare(IdentifyRuleBean curObject) {
		String name = curObject.getName();
		String location = curObject.getLocation();
		for (PositionedDynamic p : curObject.getRuleList()) {
			p.setName(name);
			p.setType(location);
			if (p.getSelectedDemo().equals("dynamic")) {
				List<Param> serviceMapping = p.getServiceMapping() == null ? new ArrayList()
						: p.getServiceMapping();
				p.getMappingTable().setData(serviceMapping);
			}
			p.fresh();
		}
	}

	/**
	 * For every static rule, clears data, expression, mapping table, merge rules, message style
	 * and impl class on the loaded beans in place. Beans with a null or empty rule list are
	 * skipped.
	 */
	private void process(List<IdentifyRuleBean> l) {
		for (IdentifyRuleBean bean : l) {
			List<PositionedDynamic> pds = bean.getRuleList();
			if (pds != null && pds.size() > 0) {
				for (PositionedDynamic pd : pds) {
					if (pd.getSelectedDemo().equals("static")) {
						pd.setData(null);
						pd.setExpression(null);
						pd.setMappingTable(null);
						pd.setMergeRules(null);
						pd.setMessageStyle(null);
						pd.setImpClass(null);
					}
				}
			}
		}
	}
	
	@DELETE
	@Path("clear")
	@Produces(MediaType.TEXT_PLAIN)
	public String clear(@NotNull(message = "[location] param can not be null") @Size(min = 1, message = "The size of [location] param must >= 1") @QueryParam("location") String location) {
		try {
			List<IdentifyRuleBean> deleteList = new ArrayList();
			// Loads every bean at this location; all of them are deleted and then announced with
			// DELETE.
			deleteList = IdentifyRuleDBUtil.query(location);
			process(deleteList);
			String s = IdentifyRuleDBUtil.delete(deleteList);
			if(s == null) {				
					String msg = mng.doNotify(deleteList, location,
							"DELETE");
					if (msg == null) {
						return Message.buildSuccessMessage("清空识别配置信息成功");
					} else {
						return Message.buildFieldMessage(msg);
					}			
			}else {
				return Message.buildFieldMessage(s+"清空识别配置信息失败");
			}
		} catch (Exception e) {
			return Message.buildExceptionMessage(e);
		}
	}
	
	@DELETE
	@Path("clearByPID")
	@Produces(MediaType.TEXT_PLAIN)
	public String clear(@NotNull(message = "[location] param can not be null") @Size(min = 1, message = "The size of [location] param must >= 1") @QueryParam("location") String location,
			@NotNull(message = "[projectid] param can not be null") @QueryParam("projectid") String projectid) {
		// Unlike clear, this removes only the rules of one project: beans are loaded by location
		// and narrowed by getIdentifyByProjectId before delete and notify. Exceptions are not
		// caught here.
		List<IdentifyRuleBean> deleteList = IdentifyRuleDBUtil.query(location);
		process(deleteList, projectid);
		List<IdentifyRuleBean> l = getIdentifyByProjectId(deleteList, projectid);
		String s = IdentifyRuleDBUtil.delete(l);
		if(s == null) {
			String msg = new IdentifyRuleMng().doNotify(l,location,"DELETE");
				if(msg == null) {
					return Message.buildSuccessMessage("清空识别配置信息成功");
				}			
		}
		return Message.buildFieldMessage(s+"清空识别配置信息失败");
	}
	
	/**
	 * Applies the same in-place clearing of static rules as the one-argument process.
	 */
	public void process(List<IdentifyRuleBean> l,String projectid) {
		for (IdentifyRuleBean bean : l) {
			List<PositionedDynamic> pds = bean.getRuleList();
			if (pds != null && pds.size() > 0) {
				for (PositionedDynamic pd : pds) {
					if (pd.getSelectedDemo().equals("static")) {
						pd.setData(null);
						pd.setExpression(null);
						pd.setMappingTable(null);
						pd.setMergeRules(null);
						pd.setMessageStyle(null);
						pd.setImpClass(null);
					}
				}
			}
		}
	}
	
	/**
	 * Builds new beans holding only name, location and the rules whose projectid equals the given
	 * one. Beans with no such rule are left out, and projectid must be non-null.
	 */
	public List<IdentifyRuleBean> getIdentifyByProjectId(List<IdentifyRuleBean> list, String projectid) {
		List<IdentifyRuleBean> l = new ArrayList();
		for(IdentifyRuleBean bean : list) {
			IdentifyRuleBean b = new IdentifyRuleBean();
			b.setRuleList(new ArrayList());
			b.setName(bean.getName());
			b.setLocation(bean.getLocation());
			List<PositionedDynamic> pds = bean.getRuleList();
			if (pds != null && pds.size() > 0) {
				for (PositionedDynamic pd : pds) {
					if(projectid.equals(pd.getProjectid())) {
						b.getRuleList().add(pd);
						l.add(b);
					}
				}
			}			
		}
		return l;
	}
	
	/**
	 * Null or empty lists and beans without rules are skipped; a rule without a mapping table
	 * keeps its current expressionMapping.
	 */
	public void refresh(List<IdentifyRuleBean> list){
		if(list == null || list.size() == 0)
			return;
		for(IdentifyRuleBean l : list){
			List<PositionedDynamic> li = l.getRuleList();
			if(li == null || li.size() == 0)
				continue;
			else{
				for(PositionedDynamic bean : li){
					if(bean.getMappingTable() != null)
						bean.setExpressionMapping(bean.getMappingTable().getData());
				}
			}
		}
	}

}
