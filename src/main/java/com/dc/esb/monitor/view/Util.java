/*
 * Static helpers shared by the console's JSF views. They queue FacesMessages on the current
 * FacesContext, as info or error, optionally tied to a component id. They also hand out lazily
 * created adaptor singletons, map tree node ids to managed bean names, and convert lists or tables
 * of data objects to and from select items or comma-separated strings. Methods that touch
 * FacesContext, the servlet request or managed beans must run inside a JSF request.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.adaptor.GroupAdaptor;
import com.dc.esb.monitor.view.adaptor.ProxyMngAdaptor;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.adaptor.UddiAdaptor;
import com.dc.esb.monitor.view.beans.ApplicationSessionModel;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.jaxb.Node;
import com.dc.esb.monitor.view.metadataMng.MetadataElementBean;
import com.dc.esb.monitor.view.metadataMng.MetadataExportBean;
import com.dc.esb.monitor.view.metadataMng.MetadataManagerBean;
import com.dc.esb.monitor.view.metadataMng.MetadataMngBean;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.config.beans.PAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.FacesEvent;
import javax.faces.model.SelectItem;

public class Util {

	public static final MyLog logger = MyLogHelper.getFactory().getLog(Util.class);
	public static final String MESSAGE_PATH = "com.dc.esb.monitor.view.resources.messages";
	public static final String JAXB_FACTORY_PACKAGE = "com.dc.esb.monitor.view.jaxb";
	public static final String META_DATA_RESOURCE_PATH = "/com/dc/esb/monitor/view/jaxb/resources/";
	public static final String SCHEMA_FILE_NAME = "application.xsd";
	public static final String META_DATA_FILE_NAME = "application_structure.xml";
	public static final String OBJECT_ID = "objectId";
	public static final String LOGIN_PAGE = "./login.jsp";
	/**
	 * Keys are node ids and values are managed bean names, filled once by the static block; two
	 * keys share viewBean, so several ids can map to one bean.
	 */
	public static HashMap<String, String> map_node_bean  = new HashMap<String, String>();
	static {
		map_node_bean.put("busiServiceManageId", "viewBean");
		map_node_bean.put("baseServiceManageId", "viewBean");
		map_node_bean.put("proxyServiceManageId", "proxySvcMngBean");
		map_node_bean.put("serviceGroupNode", "groupMngBean");
		map_node_bean.put("routeMngNode", "routeMngBean");
		map_node_bean.put("channelMngNode", "channelMngBean");
		map_node_bean.put("nodeMngNode", "nodeMngBean");
		map_node_bean.put("routeIn", "routeInMngBean");
		map_node_bean.put("routeTab", "routeTabMngBean");
		map_node_bean.put("tokenAssignNode", "tokenAssign");
		map_node_bean.put("faultMaintenanceNode", "faultMaintenance");
		map_node_bean.put("transConfigNode", "transConfig");
		map_node_bean.put("transQueryNode", "transQuery");
		map_node_bean.put("transFlownoNode", "flowBean");
		map_node_bean.put("versionConfigNode", "versionConfig");
		map_node_bean.put("servicePeriodNode", "servicePeriod");
		map_node_bean.put("revConfigNode", "revConfig");
		map_node_bean.put("manualRevNode", "manualRev");
		map_node_bean.put("serviceSystemNode", "serviceSysMngBean");
		map_node_bean.put("svcpriorNode", "svcpriorMngBean");
		map_node_bean.put("departmentNode", "departmentMngBean");
		map_node_bean.put("panelBorderNode1","dataMngBean");//数据管理
		map_node_bean.put(MetadataMngBean.NODEID, MetadataMngBean.BEANID);
		map_node_bean.put(MetadataExportBean.NODEID, MetadataExportBean.BEANID);
		map_node_bean.put(MetadataElementBean.NODEID, MetadataElementBean.BEANID);
		map_node_bean.put(MetadataManagerBean.NODEID, MetadataManagerBean.BEANID);
	}
	private static boolean test = false;
	static {
		try {
			// Test mode is on only when the system property esbconsoletest, trimmed, is exactly
			// "true"; an exception while reading it leaves the flag false, and setTest can change
			// it later.
			String s = System.getProperty("esbconsoletest", "false");
			if (s != null && s.trim().equals("true"))
				test = true;
		} catch (Exception e) {
		}
	}
	
	public static void showInfoMsg(String s){
		showUiMessage(s, FacesMessage.SEVERITY_INFO, null);
	}
	
	/**
	 * The event argument is ignored and the message is queued as a global info message.
	 */
	public static void showInfoMsg(String s, FacesEvent e){
		showUiMessage(s, FacesMessage.SEVERITY_INFO, null);
	}

	public static void showMsg(String s){
		showMsg(null, s);
	}
	
	public static void showMsg(String s, FacesEvent e){
		showMsg(null, s);
	}
	
	public static void showUiMsg(String s, FacesEvent e){
		showMsg(null, s);
	}
	
	/**
	 * Queues an error message; a null msgId makes it global rather than tied to a component.
	 */
	public static void showMsg(String msgId, String s) {
		showUiMessage(s, FacesMessage.SEVERITY_ERROR, msgId);
	}

	public static boolean isTest() {
		return test;
	}

	public static void setTest(boolean test) {
		Util.test = test;
	}
	
	// 获取服务节点生命周期管理适配器
	private static SvcMngAdaptor svcMngAdaptor;
	

	/**
	 * Created on the first request and reused afterwards; the UDDI, common-data and proxy adaptors
	 * below follow the same lazy pattern.
	 */
	public static SvcMngAdaptor getSvcMngAdaptor() {
		if(svcMngAdaptor == null) {
			svcMngAdaptor = new SvcMngAdaptor();
		}
		return svcMngAdaptor;
	}

	/**
	 * Unlike the other adaptors, a new GroupAdaptor is made on every call for the given group.
	 */
	public static GroupAdaptor getGroupAdaptor(Group name) {
		return new GroupAdaptor(name);
	}

	private static UddiAdaptor uddiAdaptor;
	public static UddiAdaptor getUddiAdaptor() {
		if (uddiAdaptor == null)
			uddiAdaptor = new UddiAdaptor();
		return uddiAdaptor;
	}

	private static CommonDataAdpt commonDataAdpt;
	
	public static CommonDataAdpt getCommonDataAdpt() {
		if (commonDataAdpt == null)
			commonDataAdpt = new CommonDataAdpt();
		return commonDataAdpt;
	}

	public static void showUiMessage(String msg) {
		showUiMessage(msg, FacesMessage.SEVERITY_ERROR, null);
	}
	
	public static void showUiMessage(String msg, FacesEvent e) {
		showUiMessage(msg, FacesMessage.SEVERITY_ERROR, null);
	}
	
	/**
	 * 显示错误信息到JSF页面,同时记录在日志中
	 * @param msg
	 */
	public static void logAndshowUiErrMessage(String msg)
	{
		if(Util.logger.isErrorEnabled())Util.logger.error(msg);
		showUiMessage(msg);
	}
	/**
	 * 显示错误信息到JSF页面,同时log.error(e)到日志中
	 * @param e
	 */
	public static void logAndshowUiErrMessage(Exception e)
	{
		// The full stack trace goes to the log, but the page shows only the exception message.
		if(Util.logger.isErrorEnabled())Util.logger.error(e.getMessage(),e);
		showUiMessage(e.getMessage());
	}
	private static ProxyMngAdaptor proxyMngAdaptor;

	public static ProxyMngAdaptor getProxyMngAdaptor() {
		if (proxyMngAdaptor == null)
			proxyMngAdaptor = new ProxyMngAdaptor();
		return proxyMngAdaptor;
	}

	/**
	 * Every message helper ends here: it builds a FacesMessage whose summary is msg, sets the
	 * severity and adds it under msgTagid.
	 */
	public static void showUiMessage(String msg, FacesMessage.Severity serverity, String msgTagid) {
		
		FacesMessage m = new FacesMessage(msg);
		m.setSeverity(serverity);
		showUiMessage(msgTagid, m);
	}

	public static void showUiMessage(String msgTagid, FacesMessage m) {
		FacesContext.getCurrentInstance().addMessage(msgTagid, m);
	}

	/**
	 * True for null or for any object whose toString is blank after trimming, such as "  ".
	 */
	public static boolean isNull(Object o) {
		return o == null || o.toString().trim().equals("");
	}
	
	public static PAddress getInPAddress(String name){
		// Returns the selected route-in object's address only when its name equals name; the
		// selection is cast to MyPAddress, so it must be one.
		DataObject d = SessionDataBean.getSessionDataBean().getRouteInSelect().getSelectedObject();
		if(!(d == null || name == null)){
			  if(name.equals(d.getName())){
				 return ((MyPAddress)d).getPAddress(); 
			  }
		}
		return null;
	}
	
	/**
	 * Returns "name providerURL" for the first route-in whose id matches, or an empty string when
	 * none does.
	 */
	public static String getRouteInName(String id) {
		List<PAddress> list = getCommonDataAdpt().getRouteIn();
		for (PAddress p : list) {
			if (p.getID().equals(id))
				return p.getName() + " " + p.getProviderURL();
		}
		return "";
	}

	public static String getRouteOutName(String id) {
		List<Address> list = getCommonDataAdpt().getRouteOut();
		for (Address p : list) {
			if (p.getID().equals(id))
				return p.getQueueName() + " " + p.getProviderURL();
		}
		return "";
	}

	public static PAddress getPAdressId(String name) {
		List<PAddress> list = getCommonDataAdpt().getRouteIn();
		for (PAddress p : list) {
			if (p.getName().equals(name))
				return p;
		}
		return null;
	}
	public static String getDeployPath() {
		StringBuffer s = FacesUtils.getServletRequest().getRequestURL();
		int i = s.indexOf("/", s.indexOf("/", s.indexOf("//") + 2) + 1);
		if (i > 0)
			return s.substring(0, i);
		return null;
	}

	/**
	 * Unchecks every element; each element must be a DataObject.
	 */
	public static void clearSelect(List list) {
		for (Object o : list) {
			((DataObject) o).setCheck(false);
		}
	}
	
	/**
	 * Value and label are both the object's name; the result is always a new ArrayList, so callers
	 * may insert into it.
	 */
	public static List<SelectItem> buildSelectItems(List<DataObject> list) {
		if (list != null && list.size() > 0) {
			List<SelectItem> r = new ArrayList<SelectItem>(list.size());
			for (DataObject dataObject : list)
				r.add(new SelectItem(dataObject.getName(), dataObject.getName()));
			return r;
		}
		return new ArrayList<SelectItem>();
	}

	public static List<SelectItem> buildSelectItems(List<DataObject> list, boolean addEmpty) {
		List<SelectItem> r = buildSelectItems(list);
		// Puts a blank choice first.
		if (addEmpty)
			r.add(0, new SelectItem("", ""));
		return r;
	}

	public static List<SelectItem> buildSelectItemsByStringList(List<Object[]> list) {
		// Each array supplies the value s[0] and the label s[1].toString(); null input yields an
		// empty list.
		List<SelectItem> r = new ArrayList<SelectItem>(list == null ? 0 : list.size());
		if (list != null) {
			for (Object[] s : list) {
				r.add(new SelectItem(s[0], s[1].toString()));
			}
		}
		return r;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, while a null and a non-null are not.
	 */
	public static boolean nequals(Object s1, Object s2) {
		if (s1 == s2)
			return true;
		if (s1 == null)
			return s2 == null;
		return s1.equals(s2);
	}

	public static String trim(String s) {
		return s == null ? s : s.trim();
	}

	/**
	 * Case-insensitive prefix test, so like("Route1", "ro") is true; when either argument is null
	 * it is true only if both are.
	 */
	public static boolean like(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == s2;
		} else {
			return s1.toUpperCase().startsWith(s2.toUpperCase());
		}
	}
	
	/**
	 * A blank or null id returns null without scanning; otherwise the first element whose ID
	 * equals id is returned.
	 */
	public static DataObject getObjectById(String id, List list) {
		if (isNull(id))
			return null;
		for (Object object : list) {
			DataObject d = (DataObject) object;
			if (id.equals(d.getID()))
				return d;
		}
		return null;
	}
	/**
	 * 判断当前选择节点是否在指定束范围内
	 * @param nodeIds
	 */
	public static boolean isSelectedNode(String[] nodeIds){
		// True when the current tree node of the applicationModel bean has one of the given ids;
		// with no current node it is false.
		boolean result = false;
		Node currentNode = null;
		ApplicationSessionModel applicationModel = (ApplicationSessionModel)FacesUtils.getManagedBean("applicationModel");
		currentNode = applicationModel.getCurrentNode();
		if(currentNode != null){
			for(String item : nodeIds){
				if(item.equals(currentNode.getId())){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * Joins the checked Param rows as name, or name=description when needDes is set, with a null
	 * description written as empty. A comma follows every match except one in the last row, so a
	 * trailing comma remains when the last row is skipped and is cut below. Example: checked a
	 * (desc x), then unchecked b, gives "a=x," and then "a=x".
	 */
	public static String DataTable2String(DataTable table, boolean needDes)
	{
		StringBuffer buffer = new StringBuffer("");
		if(null != table && null != table.getData())
		{
			List<Object> list = table.getData();
			for(int i=0;i<list.size();i++)
			{
				if(list.get(i) instanceof com.dc.esb.monitor.view.configMng.nodeMng.Param && ((Param)list.get(i)).isCheck()){
					buffer.append(((Param)list.get(i)).getName());
					if(needDes)
					{
						buffer.append("=");
						buffer.append(((Param)list.get(i)).getDescription() == null ? "":((Param)list.get(i)).getDescription());
					}
					if(i<list.size()-1)
						buffer.append(",");
				}
			}
		}
		if(buffer.toString().endsWith(","))
			return buffer.toString().substring(0, buffer.toString().length() -1);
		else
			return buffer.toString();
	}
	
	/**
	 * Same as DataTable2String, but every Param row is included whether checked or not.
	 */
	public static String DataTable2String2(DataTable table, boolean needDes)
	{
		StringBuffer buffer = new StringBuffer("");
		if(null != table && null != table.getData())
		{
			List<Object> list = table.getData();
			for(int i=0;i<list.size();i++)
			{
				if(list.get(i) instanceof com.dc.esb.monitor.view.configMng.nodeMng.Param){
					buffer.append(((Param)list.get(i)).getName());
					if(needDes)
					{
						buffer.append("=");
						buffer.append(((Param)list.get(i)).getDescription() == null ? "":((Param)list.get(i)).getDescription());
					}
					if(i<list.size()-1)
						buffer.append(",");
				}
			}
		}
		if(buffer.toString().endsWith(","))
			return buffer.toString().substring(0, buffer.toString().length() -1);
		else
			return buffer.toString();
	}
	
	/**
	 * Reverses DataTable2String2. With needDes, "a=x,b" gives Param a with description x and Param
	 * b with no description set, while a single entry without a comma gets an empty description
	 * instead. Without needDes each piece, equals signs included, becomes a name. The table is
	 * never null and holds an empty list for null input.
	 */
	public static DataTable String2DataTable(String str, boolean needDes)
	{
		DataTable table = new DataTable();
		List<Param> list = new ArrayList<Param>();
		table.setData(list);
		if(null != str){
			if(str.contains(","))
			{
				String[] strs = str.split(",");
				for(String s : strs)
				{
					Param p = new Param();
					if(needDes)
					{
						p.setName(s.split("=")[0]);
						if(s.split("=").length == 2)
							p.setDescription(s.split("=")[1]);
					}
					else
					{
						p.setName(s);
					}
					list.add(p);
				}
			}
			else
			{
				Param p = new Param();
				if(needDes)
				{
					p.setName(str.split("=")[0]);
					if(str.split("=").length == 2)
						p.setDescription(str.split("=")[1]);
					else
						p.setDescription("");
				}
				else
				{
					p.setName(str);
				}
				list.add(p);
			}
		}
		return table;
	}
	
	public static void showOperMessage(String name, String type, OperateType flag, String failmsg)
	{
		// Success cases queue an info message and failure cases an error message that appends
		// failmsg; any other flag shows nothing.
		switch(flag)
		{
		case ADDSUCCESS:
			showInfoMsg("新增"+type+"[" + name + "]成功！");
			break;
		case ADDFAIL:
			showUiMessage("新增"+type+"[" + name + "]失败！错误日志:[" + failmsg + "]");
			break;
		case UPDATESUCCESS:
			showInfoMsg("修改"+type+"[" + name + "]成功！");
			break;
		case UPDATEFAIL:
			showUiMessage("修改"+type+"[" + name + "]失败！错误日志:[" + failmsg + "]");
			break;
		case DELETESUCCESS:
			showInfoMsg("删除"+type+"[" + name + "]成功！");
			break;
		case DELETEFAIL:
			showUiMessage("删除"+type+"[" + name + "]失败！错误日志:[" + failmsg + "]");
			break;
		case UNDEPLOYSUCCESS:
			showInfoMsg("卸载"+type+"[" + name + "]成功！");
			break;
		case UNDEPLOYFAIL:
			showUiMessage("卸载"+type+"[" + name + "]失败！错误日志:[" + failmsg + "]");
			break;
		case STARTSUCCESS:
			showInfoMsg("启动"+type+"[" + name + "]成功！");
			break;
		case STARTFAIL:
			showUiMessage("启动"+type+"[" + name + "]失败！错误日志:[" + failmsg + "]");
			break;
		case STOPSUCCESS:
			showInfoMsg("停止"+type+"[" + name + "]成功！");
			break;
		case STOPFAIL:
			showUiMessage("停止"+type+"[" + name + "]失败！错误日志:[" + failmsg + "]");
			break;
		case SENDSUCCESS:
			showInfoMsg("下发"+type+"[" + name + "]成功！");
			break;
		case SENDFAIL:
			showUiMessage("下发"+type+"[" + name + "]失败！错误日志:[" + failmsg + "]");
			break;
        default:
        	
        	break;
		}
	}
}
