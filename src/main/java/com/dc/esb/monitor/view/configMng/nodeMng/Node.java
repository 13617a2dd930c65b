/*
 * View model for one bus node, converted from a service-side NodeBean and back again with
 * toNodeBean. It edits name/location, IP, port, a numeric type bit mask, route-in/out ids, a
 * parameter list and three inner.* settings. The type string is decoded as bits (1 in, 2 out, 4
 * kernel, 8, 16, 32, 64) by convertType2String and the static helpers. The inner
 * DataSelectIn/DataSelectOut classes write the chosen route ids back into this node. Several
 * values are computed on first use and then cached: strType, the two selects, routeEditable and
 * nodeParams.
 */
package com.dc.esb.monitor.view.configMng.nodeMng;

import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.impls.service.NodeSvc;
import com.dc.esb.monitor.impls.util.DependensChecker;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Rerender;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.groupMng.DataSelect;
import com.dc.esb.monitor.view.routeInMng.MailBox;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.interfaces.esb.AdminServiceException;
import com.google.gson.annotations.Expose;
import com.icesoft.faces.component.datapaginator.DataPaginator;
import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Highlight;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.faces.event.ValueChangeEvent;

public class Node extends DataObject implements Rerender {

	@Expose
	private String ip;
	@Expose
	private String port;
	/**
	 * Decimal string of the bit mask; for example "6" is out (2) plus kernel (4). Every use parses
	 * it with Integer.parseInt, so non-numeric text throws.
	 */
	private String type;
	private boolean disabletparam = false;
	private String routeIn;
	private String routeOut;
	protected String routeInid;
	protected String routeOutid;

	public static final String STR_MORENG = "默认";
	public static final int NODE_TYPE_FLOWCTR = 8;
	public static final int NODE_TYPE_JOURNAL = 16;
	public static final int NODE_TYPE_SECRET = 32;
	public static final int NODE_TYPE_REVERSAL = 6;
	public static final int NODE_TYPE_STOREFORWAD = 64;
	/**
	 * toNodeBean substitutes these route ids when no route has been chosen.
	 */
	public static final String DEFAULT_IN = "a31578d478cb9d20de4c67a8aa75f975";
	public static final String DEFAULT_OUT = "70022232c41f240289cac75d5b3e3884";

	private boolean flowCtrNode;

	/**
	 * True when any of bits 8, 32 or 16 is set. For example, "12" (8|4) gives true and "4" gives
	 * false. An empty type, as judged by Util.isNull, gives false.
	 */
	public boolean isFlowCtrNode() {
		if (Util.isNull(type))
			return false;
		return (Integer.parseInt(type) & NODE_TYPE_FLOWCTR) == NODE_TYPE_FLOWCTR
				|| (Integer.parseInt(type) & NODE_TYPE_SECRET) == NODE_TYPE_SECRET
				|| (Integer.parseInt(type) & NODE_TYPE_JOURNAL) == NODE_TYPE_JOURNAL;
	}

	public boolean isDisabletparam() {
		return disabletparam;
	}

	public void setDisabletparam(boolean disabletparam) {
		this.disabletparam = disabletparam;
	}

	public Node() {
		// start with the property template of a kernel (type 4) node
		List<com.dc.esb.monitor.impls.beans.PropertyBean> ps = NodeBean
				.getPropNames(4);
		for (com.dc.esb.monitor.impls.beans.PropertyBean p : ps) {
			getParams().add(new Param(p, true));
		}
	}

	/**
	 * Rebuilds params from the template for the newly chosen type. If the template is null or
	 * empty, the old params are kept. The type field itself is not updated here.
	 */
	public void typeChanged(ValueChangeEvent e) {
		List<com.dc.esb.monitor.impls.beans.PropertyBean> ps = NodeBean
				.getPropNames(Integer.parseInt((String) e.getNewValue()));
		if (ps != null && ps.size() > 0) {
			getParams().clear();
			for (com.dc.esb.monitor.impls.beans.PropertyBean p : ps) {
				getParams().add(new Param(p, true));
			}
		}
	}

	public Node(String name) {
		this.name = name;
	}

	private static String getPbValue(PropertyBean p) {
		return p == null ? null : p.getValue();
	}

	/**
	 * Name and location both come from the bean's location. If reading the status throws, the node
	 * is shown as "unknown" (code 0), and the source bean is kept in nb.
	 */
	public Node(NodeBean nb) {
		this(nb.getLocation(), nb.getLocation(), nb.getIP(), nb.getType() + "",
				nb.getPort());
		nodeId = getPbValue(nb.getProperty("inner.node.nodeid"));
		publishMode = getPbValue(nb
				.getProperty("inner.deliverymode"));

		sessionCount = getPbValue(nb
				.getProperty("inner.sessioncount"));

		routeIn = Util.getRouteInName(nb.getIn());
		routeInid = nb.getIn();
		routeOut = Util.getRouteOutName(nb.getOut());
		routeOutid = nb.getOut();
		// type here is the field already set by the delegated constructor.
		this.params = Param.importPropertyBeanList(nb.getProps(), type);
		// Computed eagerly so that clone() can copy it.
		strType = getStrType();
		try {
			transStatus(nb.getNodeStatus());
		} catch (Exception e) {
			transStatus(0);
		}
		this.nb = nb;
	}

	private NodeSvc nodeSvc = new NodeSvc();

	/**
	 * Reloads the node from the service, keeping the cached route
	 * editability and type label.
	 */
	@Override
	public Node clone() {
		try {
			// Fetches a fresh bean by location, which is the name. It copies the cached route
			// editability so DependensChecker is not asked again. On AdminServiceException it
			// returns a bare node holding only the name.
			Node n = new Node(nodeSvc.getNode(getLocation()));
			n.gotRouteEditable = this.gotRouteEditable;
			n.routeEditable = this.routeEditable;
			n.strType = this.strType;
			return n;
		} catch (AdminServiceException e) {
			Util.logger.error("clone node error,ignore:" + e.getMessage());
			return new Node(name);
		}
	}

	/**
	 * 0 means unknown, 1 stopped and 2 running. Any other code leaves the previous image and title
	 * unchanged.
	 */
	public void transStatus(int i) {
		if (i == 0) {
			status = "notreachable.png";
			statusTitle = "状态未知";
		} else if (i == 2) {
			status = "running.png";
			statusTitle = "运行中";
		} else if (i == 1) {
			status = "stoped.png";
			statusTitle = "已停止";
		}
	}

	public Node(String name, String location, String ip, String type,
			String port) {
		super();
		this.name = name;
		this.location = location;
		this.ip = ip;
		this.type = type;
		this.port = port;
	}

	public NodeBean toNodeBean() {
		Properties prop = new Properties();

		// The name becomes the bean's location. Params are added first, followed by the three
		// inner.* properties.
		NodeBean n = new NodeBean(this.name, Integer.parseInt(type), prop);
		for (Param p : params) {
			n.addProperty(p.toPropertyBean());
		}
		n.addProperty(new Param("inner.node.nodeid", null, nodeId,
				"N").toPropertyBean());
		n.addProperty(new Param("inner.deliverymode", null,
				publishMode, "N").toPropertyBean());
		n.addProperty(new Param("inner.sessioncount", null,
				sessionCount, "N").toPropertyBean());
		n.setIP(ip);
		n.setPort(port);
		// 对路由入出数据的处理
		if (routeInid == null || routeInid.trim().length() == 0) {
			routeInid = DEFAULT_IN;
		}
		if (routeOutid == null || routeOutid.trim().length() == 0) {
			routeOutid = DEFAULT_OUT;
		}
		n.setIn(routeInid);
		n.setOut(routeOutid);
		return n;
	}

	@Override
	public String getLocation() {
		// Location is an alias for name. The location field set by the constructor is not read
		// here.
		return name;
	}

	@Override
	public void setLocation(String location) {
		this.name = location;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public List<Param> getParams() {
		// Created on demand so that the no-arg constructor and typeChanged can add to it.
		if (params == null) {
			params = new ArrayList<Param>();
		}

		return params;
	}

	public void setParams(List<Param> params) {
		this.params = params;
	}

	public DataPaginator getDataPaginator() {
		return dataPaginator;
	}

	public void setDataPaginator(DataPaginator dataPaginator) {
		this.dataPaginator = dataPaginator;
	}

	public NodeParams getNodeParams() {
		if (nodeParams == null) {
			nodeParams = new NodeParams(this);
		}
		return nodeParams;
	}

	public void setNodeParams(NodeParams nodeParams) {
		this.nodeParams = nodeParams;
	}

	public String getRouteIn() {
		return routeIn;
	}

	public void setRouteIn(String routeIn) {
		this.routeIn = routeIn;
	}

	public String getRouteOut() {
		return routeOut;
	}

	public void setRouteOut(String routeOut) {
		this.routeOut = routeOut;
	}


	@Override
	public String validate() {
		if (Util.isNull(name)) {
			return "名称不能为空";
		}
		if (Util.isNull(port)) {
			return "端口号不能为空";
		}
		try {
			Integer.parseInt(port);
		} catch (NumberFormatException e) {
			return "端口应该为数字";
		}
		// Passes when both route ids are present, or when the type is exactly 8, 16, 32 or 64.
		// These are exact matches, not bit tests. A non-numeric type throws here instead of
		// returning a message.
		if (!Util.isNull(routeInid) && !Util.isNull(routeOutid)
				|| 
				Integer.parseInt(type) == Node.NODE_TYPE_FLOWCTR ||
				Integer.parseInt(type) == Node.NODE_TYPE_JOURNAL ||
				Integer.parseInt(type) == Node.NODE_TYPE_SECRET ||  
				Integer.parseInt(type) == Node.NODE_TYPE_STOREFORWAD ) {
			// sessionCount starts as "1", so new nodes pass this check unless the field is
			// cleared.
			if (Util.isNull(sessionCount))
				return "连接池活动线程数必填";
			try {
				Integer.parseInt(sessionCount);
			} catch (NumberFormatException e) {
				return "连接池活动线程数应该为数字";
			}
			// From here, the outcome depends entirely on the parameter list's own validation.
			return Param.validateParamList(params);
		}
		return "没有配置通讯参数";
	}

	public String getRouteInid() {
		return routeInid;
	}

	public String getRouteOutid() {
		return routeOutid;
	}

	public void setRouteInid(String routeInid) {
		this.routeInid = routeInid;
	}

	public void setRouteOutid(String routeOutid) {
		this.routeOutid = routeOutid;
	}

	@Expose
	private String strType;

	public String getStrType() {
		// Computed once. A later setType does not refresh it unless strType is set back to null.
		if (strType == null && type != null) {
			strType = convertType2String(type);
		}
		return strType;
	}

	public static String convertType2String(String t) {
		// nodeValue and typeName are parallel arrays. For example, "5" yields the messages for
		// common.in and common.esb joined with no separator.
		int[] nodeValue = { 1, 2, 4, 8, 16, 32, 64 };
		String[] typeName = { "common.in", "common.out", "common.esb",
				"common.log", "common.journal", "common.secr.auth",
				"common.storeforward" };
		StringBuffer sb = new StringBuffer();
		int tV = Integer.parseInt(t);
		int size = nodeValue.length;
		for (int i = 0; i < size; i++) {
			if ((tV & nodeValue[i]) == nodeValue[i])
				sb.append(MessageBundleLoader.getMessage(typeName[i]));
		}
		return sb.toString();
	}

	/**
	 * These are literal string matches for masks up to 7 with bit 1 set. For example, "9" returns
	 * false even though bit 1 is set. isOutNode and isKernalNode follow the same pattern for bits
	 * 2 and 4.
	 */
	public static boolean isInNode(String _type) {
		return "1".equals(_type) || "3".equals(_type) || "5".equals(_type)
				|| "7".equals(_type);
	}
	
	public static boolean isOutNode(String _type) {
		return "2".equals(_type) || "3".equals(_type) || "6".equals(_type)
				|| "7".equals(_type);
	}
	
	public static boolean isKernalNode(String _type) {
		return "4".equals(_type) || "6".equals(_type) || "5".equals(_type)
				|| "7".equals(_type);
	}

	public void setStrType(String strType) {
		this.strType = strType;
	}

	private String status = "notreachable.png";

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	private String statusTitle = "状态未知";

	public String getStatusTitle() {
		return statusTitle;
	}

	public void setStatusTitle(String statusTitle) {
		this.statusTitle = statusTitle;
	}

	public DataSelect getInSelect() {
		if (inSelect == null) {
			// inSelect is assigned before render() runs. render calls getInSelect again, and that
			// call returns the existing select instead of recursing.
			inSelect = new DataSelectIn((List) MyPAddress.importPAddressList(Util.getCommonDataAdpt().getRouteIn()));
			if (newguy) {
				getInSelect().setUseDefaultRoute("Y");
				render();
			}
			// Preselects the route the node already uses, if it has one.
			if (routeInid != null) {
				inSelect.setSelectedObjectId(routeInid);
			}
		}
		return inSelect;
	}



	@Override
	public void render() {
		// This passes a String, so it reaches the overload with an empty body, not the one that
		// queues a rerender.
		effectChangeListener(getInSelect().getUseDefaultRoute());
	}

	public void effectChangeListener(ValueChangeEvent event) {
		// Adds this node to the session's rerender list each time the event fires.
		SessionDataBean.getSessionDataBean().getRerenderList().add(this);

	}

	public void effectChangeListener(String newWord) {
	}

	public DataSelect getOutSelect() {
		if (outSelect == null) {
			// Same lazy build as getInSelect, but without default-route handling.
			outSelect = new DataSelectOut((List) MailBox
					.importPAddressList(Util.getCommonDataAdpt().getRouteOut()));
			if (routeOutid != null) {
				outSelect.setSelectedObjectId(routeOutid);
			}
		}
		return outSelect;
	}

	public class DataSelectIn extends DataSelect {

		public DataSelectIn(List<DataObject> dataList) {
			super(dataList);
		}

		@Override
		public void selectInputValueChanged(ValueChangeEvent event) {
			super.selectInputValueChanged(event);
			// A cleared selection nulls routeInid, which validate() then treats as a missing route
			// unless the type check passes.
			if (selectedObject == null) {
				Node.this.routeInid = null;
			} else {
				
				Node.this.routeInid = selectedObject.getID();
			}
		}

	}

	public class DataSelectOut extends DataSelect {
		public DataSelectOut(List<DataObject> dataList) {
			super(dataList);
		}

		@Override
		public void selectInputValueChanged(ValueChangeEvent event) {
			super.selectInputValueChanged(event);
			// Mirrors the selection into routeOutid, in the same way as DataSelectIn.
			if (selectedObject == null) {
				Node.this.routeOutid = null;
			} else {
				
				Node.this.routeOutid = selectedObject.getID();
			}
		}

	}

	protected DataSelect inSelect;
	protected DataSelect outSelect;
	protected Effect valueChangeEffect = new Highlight("#fda505");

	protected String publishMode;
	protected String nodeId;
	protected String sessionCount = "1";
	private boolean routeEditable = false;
	/**
	 * Marks whether routeEditable has been fetched yet, so the check runs once per instance.
	 */
	private boolean gotRouteEditable = false;
	public String getPublishMode() {
		return publishMode;
	}

	public void setPublishMode(String publishMode) {
		this.publishMode = publishMode;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getSessionCount() {
		return sessionCount;
	}

	public void setSessionCount(String sessionCount) {
		this.sessionCount = sessionCount;
	}

	private NodeBean nb;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Node))
			return false;
		if (this.name == null) {
			return this.name == ((Node) obj).getName();
		} else {
			return this.name.equals(((Node) obj).getName());
		}
	}

	public boolean isRouteEditable() {
		if (!gotRouteEditable) {
			routeEditable = DependensChecker.canbeModify(getLocation());
			gotRouteEditable = true;
		}
		return routeEditable;
	}

	private DataPaginator dataPaginator;
	private NodeParams nodeParams;
	@Expose
	private List<Param> params;
}
