/*
 * Backs a list page and a detail page for managing log collection nodes. The constructor and
 * getAll load every node from LogSysNodDBUtil into the bean's node table and into desList. The
 * list actions add or drop rows in memory, while delete, save and saveNodeList write through
 * LogSysNodDBUtil and then reload. save checks the current node, refuses a duplicate id for a new
 * node, and sends the node's settings to the container as a packed CompositeData message before it
 * persists anything. Methods return the strings "listPage" and "infoPage" to choose the page.
 */
package com.dc.esb.monitor.view.monitor.log.logSysNodeMng;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.logManager.invoker.LogSystemLocationConfig;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.faces.event.ActionEvent;

/**
 *
 * description :日志节点管理页面操作Advance
 */
public class LogSysNodManage implements ICommonAction {
	public static final String LIST_PAGE = "listPage";
	public static final String INFO_PAGE = "infoPage";
	private LogSysNodBean dataBean;
	private DataTable nodeList;

	private String lognodeidQ = "";
	private String lognodenameQ = "";
	/**
	 * After getAll, holds the same row data as the bean's node table. query also fills it with
	 * search results.
	 */
	private DataTable desList = new DataTable();

	public LogSysNodManage(DataBean elementContainer) {
		this.dataBean = ((LogSysNodBean) elementContainer);
		getAll();
	}

	private void getAll() {
		DataTable tb = new DataTable();
		tb.setData(LogSysNodDBUtil.getAll());

		dataBean.setNodes(tb);
		desList.setData(tb.getData());

	}

	public String getLognodeidQ() {
		return lognodeidQ;
	}

	public void setLognodeidQ(String lognodeidQ) {
		this.lognodeidQ = lognodeidQ;
	}

	public String getLognodenameQ() {
		return lognodenameQ;
	}

	public void setLognodenameQ(String lognodenameQ) {
		this.lognodenameQ = lognodenameQ;
	}

	public DataTable getNodeList() {
		return nodeList;
	}

	public void setNodeList(DataTable nodeList) {
		this.nodeList = nodeList;
	}

	public DataTable getDesList() {
		return desList;
	}

	public void setDesList(DataTable desList) {
		this.desList = desList;
	}

	public void addParam(ActionEvent e) {
		nodeList = dataBean.getNodes();
		int size = nodeList.getData().size();
		int pageSize = nodeList.getPageSize();
		// Inserts within the first page. With size 3 and pageSize 10 the row goes to index 3, the
		// end. With size 12 the row goes to index 9, the last slot of page one.
		int addPosition = (size < pageSize) ? size : pageSize - 1;

		nodeList.getData().add(addPosition, new NodInfo());
	}

	/**
	 * Points desList at the current table so that delete works on the rows the user sees. It
	 * registers this object with ConfirmBean only when at least one row is selected.
	 */
	public void confirmDelete(ActionEvent ev) {
		desList = dataBean.getNodes();
		if (desList == null || desList.getData() == null) {
			return;
		}
		if (desList.getSelectedItem().size() > 0) {
			ConfirmBean.setExecutor(this);
		} else {
			Util.showMsg("请选中要删除的记录");
		}
	}

	/**
	 * Works on desList as confirmDelete last set it. Each checked row is removed from memory and
	 * from storage. Then the table is rebuilt from storage.
	 */
	@Override
	public void delete(ActionEvent e) {
		List<NodInfo> ps = desList.getData();

		String msg = "";
		for (int i = 0; i < ps.size(); i++) {
			NodInfo p = ps.get(i);
			if (p.isCheck()) {
				ps.remove(i);
				// Removal shifts later rows down one place, so the index steps back to check the
				// row that moved into slot i. For example, with rows 1 and 2 checked, row 2
				// becomes row 1 after the first removal and is still visited.
				i--;
				LogSysNodDBUtil.removeNode(p);
			}
		}
		if (msg.length() != 0) {
			Util.showUiMsg(msg, e);
		}
		getAll();
	}

	/**
	 * Drops checked rows from the in-memory list only. Nothing is written to storage.
	 */
	public void deleteParam(ActionEvent e) {
		desList = dataBean.getNodes();
		if (desList == null || desList.getData() == null) {
			return;
		}

		List<NodInfo> ps = desList.getData();

		String msg = "";
		for (int i = 0; i < ps.size(); i++) {
			NodInfo p = ps.get(i);
			if (p.isCheck()) {
				ps.remove(i);
				i--;
			}
		}
		if (msg.length() != 0) {
			Util.showUiMsg(msg, e);
		}
	}

	/**
	 * Uses the same first-page placement as addParam, applied to the current node's log table. It
	 * does nothing when no node is open.
	 */
	public void addLogs(ActionEvent e) {
		if (dataBean.getCurNode() != null) {
			NodInfo nd = dataBean.getCurNode();
			DataTable dt = nd.getLogs();
			int size = dt.getData().size();
			int pageSize = dt.getPageSize();
			int addPosition = (size < pageSize) ? size : pageSize - 1;

			dt.getData().add(addPosition, new Param());
		}
	}

	/**
	 * Removes checked Param rows from the current node's log table, in memory only.
	 */
	public void delLogs(ActionEvent e) {
		if (dataBean.getCurNode() == null
				|| dataBean.getCurNode().getLogs().getData() == null) {
			return;
		}

		List<Param> ps = dataBean.getCurNode().getLogs().getData();

		String msg = "";
		for (int i = 0; i < ps.size(); i++) {
			Param p = ps.get(i);
			if (p.isCheck()) {
				ps.remove(i);
				i--;
			}
		}
		if (msg.length() != 0) {
			Util.showUiMsg(msg, e);
		}
	}

	public LogSysNodBean getDataBean() {
		return this.dataBean;
	}

	public void setDataBean(LogSysNodBean dataBean) {
		this.dataBean = dataBean;
	}

	public String toAddPage() {
		// A new node is flagged as new and given an empty log table. save then checks its id for
		// duplicates and appends it to the list.
		NodInfo nodinfo = new NodInfo();
		nodinfo.setNewguy(true);
		DataTable dt = new DataTable();
		dt.setData(new ArrayList<Object>());
		nodinfo.setLogs(dt);
		dataBean.setCurNode(nodinfo);
		return "infoPage";
	}

	public String toEditPage() {
		List<NodInfo> list = this.dataBean.getNodes().getData();
		if (list.size() == 0) {
			return "";
		}
		// Counts the checked rows. The last checked row becomes the current node even when several
		// are checked, but any count other than one keeps the user on the list page.
		int flag = 0;
		/**
		 * 遍历整个日志节点列表，找出被选中的记录，并将其赋给相应的变量
		 */
		for (int i = 0; i < list.size(); i++) {
			NodInfo curnd = list.get(i);
			if (curnd.isCheck()) {
				flag++;
				curnd.setNewguy(false);
				this.dataBean.setCurNode(curnd);
			}
		}
		if (flag != 1) {
			Util.showMsg("请选择一个节点进行编辑！");
			return "";
		}
		return "infoPage";
	}

	public String back() {
		return "listPage";
	}

	/**
	 * The order is validate, duplicate check, container notification, in-memory append, then
	 * persist. A failed notification returns before the node is added or stored.
	 */
	public String save() {
		String showMessage = null;
		NodInfo curNode = dataBean.getCurNode();

		if (curNode != null) {
			showMessage = validator(curNode);
		}
		if (showMessage != null) {
			Util.showMsg(showMessage);
			return "";
		}

		List<NodInfo> existNodes = dataBean.getNodes().getData();
		if (curNode != null) {
			if (curNode.isNewguy()) {
				for (NodInfo n : existNodes) {
					// The duplicate check runs only for new nodes. An edited node keeps its id,
					// which already matches itself.
					if (n.getLognodeid().equals(curNode.getLognodeid())) {
						Util.showUiMessage("该节点已存在！");
						return "";
					}
				}
			}
		}

		showMessage = notifyContainer();
		if (showMessage != null) {
			Util.showMsg(showMessage);
			return "";
		}

		if (curNode != null && curNode.isNewguy()) {
			this.dataBean.getNodes().getData().add(curNode);
		}

		/* 保存当前编辑的节点 */
		String mes = LogSysNodDBUtil.updateNode(this.dataBean.getCurNode());
		if (mes != null) {
			Util.showMsg(mes);
			// getAll replaces the table from storage, so a new node that was appended above but
			// failed to persist leaves the list.
			getAll();
			return "";
		}

		Util.showInfoMsg("保存成功！");

		getAll();

		return "listPage";
	}

	public String saveNodeList() {
		// Persists the whole list as shown. It then hands every node id to LogSystemLocationConfig
		// as the set of collector locations.
		LogSysNodDBUtil.addData(dataBean.getNodes().getData());

		List<NodInfo> list = this.dataBean.getNodes().getData();
		List<String> locations = new ArrayList<String>();
		for (NodInfo bean : list) {
			locations.add(bean.getLognodeid());
		}
		// 向日志程序添加收集器相关数据
		LogSystemLocationConfig.getInstance().updateLocation(locations);

		Util.showInfoMsg("保存成功！");

		getAll();

		return "listPage";
	}

	private String validator(NodInfo curNode) {
		// Returns the message for the first empty field, checked in the order id, name, address,
		// business path. It returns null when all four are filled.
		String msg = null;
		if (CommonValidator.isNull(curNode.getLognodeid())) {
			return "节点ID不能为空";
		} else if (CommonValidator.isNull(curNode.getLognodename())) {
			return "节点名称不能为空";
		} else if (CommonValidator.isNull(curNode.getLognodeaddr())) {
			return "节点地址不能为空";
		} else if (CommonValidator.isNull(curNode.getLognodepath())) {
			return "业务日志路径不能为空";
		}
		return msg;
	}

	public void query(ActionEvent e) {
		dataBean.getNodes().getData();
		// With both fields empty, the full list is reloaded. Otherwise the mode passed to
		// getNodByid is 1 for id only, 2 for name only and 3 for both, and the result replaces the
		// bean's table data.
		if ("".equals(lognodeidQ) && "".equals(lognodenameQ)) {
			getAll();
		} else {
			desList.setData(new ArrayList<Object>());
			if ("".equals(lognodeidQ) && !"".equals(lognodenameQ)) {
				desList.setData(LogSysNodDBUtil.getNodByid(lognodeidQ,
						lognodenameQ, 2));
			}
			if (!"".equals(lognodeidQ) && "".equals(lognodenameQ)) {
				desList.setData(LogSysNodDBUtil.getNodByid(lognodeidQ,
						lognodenameQ, 1));
			}
			if (!"".equals(lognodeidQ) && !"".equals(lognodenameQ)) {
				desList.setData(LogSysNodDBUtil.getNodByid(lognodeidQ,
						lognodenameQ, 3));
			}
			dataBean.getNodes().setData(desList.getData());
		}
	}
	/*通知容器当前节点的配置，返回值为通知失败时的提示，成功时为null*/
	public String notifyContainer() {
		// Sends the current node's packed settings to the node named by its id. A null reply or
		// one equal to ICompInvoker.FAILED produces the failure text.
		String mes = null;
		IManageComponent manager = ManagerFactory.getManager();
		byte[] body = format(this.dataBean.getCurNode());
		byte[] ret = manager.process(body, crateProp(this.dataBean
				.getCurNode().getLognodeid()));
		if (Arrays.equals(ret, ICompInvoker.FAILED) || ret == null) {
			mes = "通知：" + this.dataBean.getCurNode().getLognodeid() + "失败！";
		}
		return mes;
	}

	private Properties crateProp(String location) {
		// Marks the message as an admin update of the log collector config. It is routed only to
		// the given location, and cluster notification is off.
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_DISTINCT_TO", location);
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_LOGAPP_COLLECTOR_CONFIG");
		prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
		return prop;
	}

	/*
	 * platform 中间件日志采集路径 business 业务日志采集路径
	 */
	public byte[] format(NodInfo node) {
		// The business array holds one string field with the node's business log path. The
		// platform array holds one string field per log row, from its type, in table order. All
		// fields are declared as strings of length 50. For a node with three log rows, platform
		// gets three fields and business gets one.
		NewConvertUtil convertUtil = new NewConvertUtil();
		CompositeData cd = new CompositeData();
		Array bussinessArray = new Array();
		Field buss = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
		buss.setValue(node.getLognodepath());
		bussinessArray.addField(buss);

		Array platformArray = new Array();
		List<Param> list = node.getLogs().getData();
		for (Param p : list) {
			Field plat1 = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
			plat1.setValue(p.getType());
			platformArray.addField(plat1);
		}
		cd.addArray("platform", platformArray);
		cd.addArray("business", bussinessArray);
		return convertUtil.pack(cd);
	}

}
