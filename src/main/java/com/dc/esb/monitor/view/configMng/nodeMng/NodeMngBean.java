/*
 * Backs the node management pages: the node list, the add/edit page for one node, and the page
 * that picks the default in, out and kernel nodes. `getDataList` builds a lazy `DataTable` whose
 * `getData` calls `getAll` while its data is null. `save`, `addNew`, `update` and `delete` set
 * that data back to null so the next render reloads from the backend. `curObject` holds the node
 * being edited; `toAddPage` must set it before the info page calls `change1`, `addParam`,
 * `deleteParam` or `save`. Per-session state lives in `SessionDataBean`, and global node locations
 * in the `GlobalParam` singleton.
 */
package com.dc.esb.monitor.view.configMng.nodeMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.monitor.beans.ClockBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

public class NodeMngBean implements ICommonAction {
	public static final MyLog logger = MyLogHelper.getFactory().getLog(
			NodeMngBean.class);

	public final static String CLOCK_BEAN_ID = "ClockBeanNode";

	private static final String SAVE_FAILED = "保存失败：";
	private static final String SAVE_SUCC = "保存成功";

	public final static String BEANID = "nodeMngBean";
	public final static String NODEID = "nodeMngNode";

	private String setdefaultnodetips;

	/**
	 * Filled by `confirmDelete` with the rows selected at that moment; `getAll` re-checks nodes
	 * whose names match, then empties it, so the restore happens only on the next reload.
	 */
	private List<DataObject> checkedNode = new ArrayList<DataObject>();

	public final static String LIST_PAGE = "listPage";
	public final static String INFO_PAGE = "infoPage";

	public final static String DEFAULT_NODE_PAGE = "defaultNodePage";

	protected DataTable dataList;
	protected Node curObject;

	/**
	 * A lazily created node is flagged `newguy`, so `save` takes the `addNew` path for it rather
	 * than `update`.
	 */
	public DataObject getCurObject() {
		if (curObject == null) {
			curObject = new Node();
			curObject.setNewguy(true);
		}
		return curObject;
	}

	/**
	 * Works on `curObject` directly, so it relies on `toAddPage` (or `getCurObject`) having set it
	 * first.
	 */
	public void change1(ValueChangeEvent e) {

		Node node = curObject;
		Object newValue = e.getNewValue();
		if (newValue.equals("3")) {// 流控容器不能设置3种参数

			node.setDisabletparam(true);
		} else {// 类型选择其他的时，参数列表可编辑
			node.setDisabletparam(false);
		}
	}

	public void addParam(ActionEvent e) {

		Node node = curObject;
		List<Param> params = node.getParams();
		int params_size = params.size();
		int pageSize = node.getNodeParams().getDataList().getPageSize();
		// 设置新参数添加的位置为当前页的最后一行
		int addPosition = (params_size < pageSize) ? params_size : pageSize - 1;
		params.add(addPosition, new Param());
	}

	public void deleteParam(ActionEvent e) {
		Node node = curObject;
		List<Param> params = node.getParams();
		String msg = "";
		for (int i = 0; i < params.size(); i++) {
			Param param = params.get(i);
			if (param.isCheck()) {
				if (!param.isRequiredParam()) {
					params.remove(i);
					// Removing shifts the next element into slot i, so i is stepped back to
					// examine that element too.
					i--;
				} else {
					msg += "第" + (i + 1) + "个为必填参数<br/>";
				}
			}
		}
		// Required params are never removed; the message lists each checked one that had to stay.
		if (msg.length() != 0)
			Util.showUiMsg(msg, e);
	}

	/**
	 * Returns null when the node is valid; otherwise it shows the message and returns it, so
	 * callers can test for null.
	 */
	public String validate() {
		String errorMessage = curObject.validate();
		if (errorMessage != null)
			Util.showUiMessage(errorMessage);
		return errorMessage;

	}

	/**
	 * Returning "" keeps the user on the current page. `LIST_PAGE` is returned only when
	 * validation passed and the backend add or update succeeded; exceptions are shown and also
	 * give "".
	 */
	public String save() {
		boolean success = false;

		try {
			String validateRet = validate();
			if (validateRet != null)
				return "";
			if (curObject.isNewguy()) {

				success = addNew();
			} else {
				success = update();
			}
		} catch (Exception e) {
			Util.logAndshowUiErrMessage(e);
		}
		if (success) {
			return LIST_PAGE;
		}

		return "";
	}

	/**
	 * An empty `objectId` request parameter means a new node; otherwise the existing node is
	 * looked up by name in the list. The defaults below fill only blank fields, so values already
	 * on an existing node are kept.
	 */
	public String toAddPage() {
		String objId = FacesUtils.getRequestParameter("objectId");
		if (Util.isNull(objId)) {
			curObject = new Node();
			curObject.setNewguy(true);
		} else {
			curObject = (Node) dataList.getObjectByName(objId);
		}
		//默认添加节点的时候，设置默认值

		if (curObject.getRouteIn() == null||("").equals(curObject.getRouteIn())) {
			curObject.setRouteIn("default.in tcp://127.0.0.1:4141");
			curObject.setRouteInid("a31578d478cb9d20de4c67a8aa75f975");
		}
		if(("").equals(curObject.getSessionCount()) || null == curObject.getSessionCount()){
			curObject.setSessionCount("1");
			
		}
		if (("").equals(curObject.getRouteOut()) || null == curObject.getRouteOut()) {
			curObject.setRouteOut("default.out tcp://127.0.0.1:4141");
			curObject.setRouteOutid("70022232c41f240289cac75d5b3e3884");
		}
		if (("").equals(curObject.getPublishMode()) || null == curObject.getPublishMode()) {
			curObject.setPublishMode("2");
		}
		return NodeMngBean.INFO_PAGE;
	}

	public String back() {
		return LIST_PAGE;
	}

	/**
	 * On success it resets the session's cached nodes and drops the list data so `getData`
	 * refetches. On failure the backend's error text goes into the failure message and the user
	 * stays on the page.
	 */
	public boolean update() {
		String errorMessage = Util.getCommonDataAdpt().updateNode(curObject);

		if (errorMessage == null) {
			SessionDataBean sessionDataBean = SessionDataBean
					.getSessionDataBean();
			sessionDataBean.resetSiNodes();
			Util.showOperMessage(curObject.getName(), "节点",
					OperateType.UPDATESUCCESS, "");
			getDataList().setData(null);
			return true;
		} else {
			Util.showOperMessage(curObject.getName(), "节点",
					OperateType.UPDATEFAIL, errorMessage);
			return false;
		}
	}

	public boolean addNew() {

		// `addNode` returns null for success and an error text otherwise, the same contract
		// `update` uses with `updateNode`.
		String errorMessage = Util.getCommonDataAdpt().addNode(curObject);

		if (errorMessage == null) {
			getDataList().setData(null);
			SessionDataBean.getSessionDataBean().resetSiNodes();
			Util.showOperMessage(curObject.getName(), "节点",
					OperateType.ADDSUCCESS, "");
			return true;
		} else {
			Util.showOperMessage(curObject.getName(), "节点",
					OperateType.ADDFAIL, errorMessage);
			return false;
		}
	}

	/**
	 * Maps three special locations to fixed type codes and labels: `local_reversal` to "6",
	 * `storeForward` to "7", and `local_flowc` or `local_flowc1` to "3". Other nodes keep the type
	 * the backend gave. A null list from the adapter is returned as null. An
	 * `AdminServiceException` is shown, logged and turned into an empty list.
	 */
	public List getAll() {
		List nodes = new ArrayList();
		try {
			nodes = Util.getCommonDataAdpt().getNodesListForPage();

			if (nodes != null) {
				Node temp = null;
				for (Object obj : nodes) {
					temp = (Node) obj;
					if (temp.getLocation() != null
							&& "local_reversal".equals(temp.getLocation())) {
						temp.setType("6");
						temp.setStrType("默认服务冲正容器");
					} else if (temp.getLocation() != null
							&& "storeForward".equals(temp.getLocation())) {
						temp.setType("7");
						temp.setStrType("默认存储转发容器");
					} else if (temp.getLocation() != null
							&& ("local_flowc".equals(temp.getLocation())||"local_flowc1".equals(temp.getLocation()))) {
						temp.setType("3");
						temp.setStrType("默认流控容器");
					}
					// Matching is by name, so a node checked before the reload is found again
					// among the freshly loaded objects.
					for (DataObject chk : checkedNode) {
						if (chk.getName().equals(temp.getName())) {
							temp.setCheck(true);
						}
					}
				}

				checkedNode.clear();
			}

		} catch (AdminServiceException e) {
			Util.showUiMessage(e.getMessage());
			logger.error("get node list :", e);
			nodes = new ArrayList();
		}
		return nodes;
	}

	/**
	 * Deletes the selected nodes in order and stops at the first backend error; nodes deleted
	 * before that stay deleted. If anything was removed, the session node cache is reset, and the
	 * default-node selection is cleared when one of the removed nodes was a default. The list data
	 * is dropped afterwards even if an exception occurred.
	 */
	@Override
	public void delete(ActionEvent ev) {
		List svcs = dataList.getSelectedItem();
		try {
			SessionDataBean sdb = SessionDataBean.getSessionDataBean();
			List defaultnodes = sdb.getDefaultNodes().getData();
			boolean removeDefault = false; // 是否删除默认节点
			boolean deldata = false; // 是否删除了数据
			for (int i = 0; i < svcs.size(); i++) {
				Node g = (Node) svcs.get(i);
				String errorMessage = Util.getCommonDataAdpt().deleteNode(g);
				if (errorMessage != null) {
					Util.showUiMessage("第" + (i + 1) + "个删除失败：" + errorMessage, ev);
					logger.error("第" + (i + 1) + "个删除失败：" + errorMessage);
					break;
				} else {
					deldata = true;
					if (defaultnodes != null && defaultnodes.contains(g))
						removeDefault = true;
				}
			}
			if (deldata) {
				sdb.resetSiNodes();
				if (removeDefault)
					sdb.clearDefaultNodes();
			}
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage(), ev);
			logger.error("removeIPAddress:", e);
		}
		dataList.setData(null);
	}

	public DataTable getDataList() {
		if (dataList == null) {
			dataList = new DataTable() {
				@Override
				public List getData() {
					// Loading runs only while `data` is null, which `save`, `delete`, `addNew` and
					// `update` arrange by setting it to null.
					if (data == null) {
						data = NodeMngBean.this.getAll();
						DataTable sBean = SessionDataBean.getSessionDataBean()
								.getDefaultNodes();
						if (sBean != null) {

							// Dropping the default-nodes table data makes it reload against the
							// node list just fetched.
							SessionDataBean.getSessionDataBean()
									.getDefaultNodes().setData(null);
						}

						boolean isLoadingCookieSuccess = SessionDataBean
								.getSessionDataBean().loadCookie();
						if (!isLoadingCookieSuccess) {

							// Only with exactly three nodes are the global locations assigned by
							// type: 4 sets the kernel location, 2 the out location, 1 the in
							// location. A type that is not numeric makes `parseInt` throw.
							if (data != null && data.size() == 3) {
								int size = data.size();
								for (int i = 0; i < size; i++) {
									Node node = (Node) data.get(i);
									int type = Integer.parseInt(node.getType());
									if (type == 4)
										GlobalParam.getInstance()
												.setCurKernelLoc(
														node.getLocation());
									else if (type == 2)
										GlobalParam.getInstance()
												.setCurOutLoc(
														node.getLocation());
									else if (type == 1)
										GlobalParam.getInstance().setCurInLoc(
												node.getLocation());
								}
							}

							
							// 设置默认节点

							SessionDataBean.getSessionDataBean()
									.getDefaultNodes();
						}
						// `setRelationship` runs whenever the list has exactly three nodes,
						// whether or not the cookie loaded.
						if (data != null && data.size() == 3) { // 新增或删除节点之后
							GlobalParam.getInstance().setRelationship();
						}
					}
					return data;
				}
			};
		}
		return dataList;
	}

	public String toSetDefaultNodePage() {
		return DEFAULT_NODE_PAGE;
	}

	public String getSetdefaultnodetips() {
		// The tip text is loaded from the message bundle once and then reused.
		if (setdefaultnodetips == null) {
			setdefaultnodetips = MessageBundleLoader
					.getMessage("node.selectnode.tip");
		}
		return setdefaultnodetips;
	}

	/**
	 * Adapter handed to `ConfirmBean`: when the user confirms, its `delete` callback saves the
	 * in/kernel/out relation instead of deleting anything.
	 */
	private final ICommonAction confirmPage = new ICommonAction() {

		@Override
		public void delete(ActionEvent ev) {
			SessionDataBean s = SessionDataBean.getSessionDataBean();
			s.saveRelation(ev);

		}
	};

	public void confirmSaveRelation(ActionEvent ev) {
		SessionDataBean sessionDataBean = SessionDataBean.getSessionDataBean();
		// The prompt names the three nodes currently chosen in the session, in the order in,
		// kernel, out.
		ConfirmBean.setExecutor(confirmPage, "是否确认三者["
				+ sessionDataBean.getNodeIn() + "  "
				+ sessionDataBean.getNodeKernel() + "  "
				+ sessionDataBean.getNodeOut() + "]属于关联节点");

	}

	/**
	 * 保存默认节点信息
	 */
	public String saveDefaultNode()
	{
		// Checks the in, out and kernel nodes in that order; the first missing one is reported and
		// "" keeps the page. Only a successful `saveDefaultNode` in the session marks
		// `DefaultNodeConfig` as initialised and returns to the list.
		SessionDataBean s = SessionDataBean.getSessionDataBean();
		if (Util.isNull(s.getNodeIn())) {
			Util.showMsg("没有设置默认接入容器");
			return "";
		} else if (Util.isNull(s.getNodeOut())) {
			Util.showMsg("没有设置默认接出容器");
			return "";
		} else if (Util.isNull(s.getNodeKernel())) {
			Util.showMsg("没有设置默认核心路由");
			return "";
		}
		else if (s.saveDefaultNode()) {

			DefaultNodeConfig dnf = DefaultNodeConfig.getInstance();
			dnf.setInitok(true);
			return LIST_PAGE;
		} else
			return "";
	}

	public String getIgnoreStatus() {
		// The displayed flag is the inverse of `isIgnoreStatus`: "Y" means statuses are not
		// ignored.
		return GlobalParam.getInstance().isIgnoreStatus() ? "N" : "Y";
	}

	public void removeClock() {
		ClockBean clock = (ClockBean)FacesUtils.getManagedBean(CLOCK_BEAN_ID);
		clock.removeThis();
	}

	public void setIgnoreStatus(String ignoreStatus) {
		// Any value other than "Y", including null, turns status ignoring on. Example: "Y" stores
		// false, and the getter then returns "Y" again.
		boolean isIgnoreStatus = !"Y".equals(ignoreStatus);
		GlobalParam.getInstance().setIgnoreStatus(isIgnoreStatus);
	}

	public String getCurTime() {
		return new Date().toLocaleString();
	}

	public void confirmDelete(ActionEvent ev) {
		if (dataList.getSelectedItem().size() > 0) {
			if (dataList != null) {
				// 记住选中的节点，getAll()重新加载列表时恢复其选中状态
				checkedNode = dataList.getSelectedItem();
			}
			// With this bean as executor, confirming calls `delete(ActionEvent)` above.
			ConfirmBean.setExecutor(this);
		} else {
			Util.showMsg("请选中要删除的记录");
		}
	}

}
