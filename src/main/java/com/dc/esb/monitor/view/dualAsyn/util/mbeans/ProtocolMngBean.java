/*
 * A JSF backing bean for a dual-asynchronous monitoring console that lets users list, filter, add,
 * edit and delete protocol configurations through a ProtocolMngAdaptor. It also starts or stops a
 * protocol on each of its locations, and pushes selected protocols plus their channel or service
 * bindings to a chosen node. The bean holds state between requests: the edited protocol
 * (curObject), a cached protocol table (dataList) and the header-parameter table (otherParams).
 * toAddPage fills otherParams from an HTTP or WS config, and save writes it back through
 * preProcess before validating and persisting. Every push to a node goes through doNotify, which
 * serializes data, sends it through ClusterNotifyClient to "SystemAdminService", and counts only a
 * JSON reply whose status is "SUCCESS" as success. The constructor registers a listener under
 * BEANID, and add, update and delete fire it so the cached list reloads on its next read.
 */
package com.dc.esb.monitor.view.dualAsyn.util.mbeans;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ResultDetail;
import com.dc.esb.monitor.impls.beans.ServiceProtocolMapping;
import com.dc.esb.monitor.impls.pm.BindingObject;
import com.dc.esb.monitor.impls.service.ServiceStatusMng;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.MetadataUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.interfaces.IServiceProtocolMapping;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Rerender;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.dualAsyn.node.nodeMng.NodeMngBean;
import com.dc.esb.monitor.view.dualAsyn.protocol.ProtocolBindSvc;
import com.dc.esb.monitor.view.dualAsyn.protocol.ProtocolManager;
import com.dc.esb.monitor.view.dualAsyn.protocol.ProtocolMngAdaptor;
import com.dc.esb.monitor.view.dualAsyn.util.DualConsoleObject2Byte;
import com.dc.esb.monitor.view.dualAsyn.util.ProtocolConvertUtils;
import com.dc.esb.monitor.view.dualAsyn.util.beans.NodeInfo;
import com.dc.esb.monitor.view.dualAsyn.util.service.DualAsynNodeSvc;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import org.json.JSONException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import org.json.JSONObject;

/**
 * Acts as a common action target, so ConfirmBean can hold it, and as a Rerender target, so
 * nodeChangeListener can queue it for render after a node change.
 */
public class ProtocolMngBean implements ICommonAction ,Rerender{


	/**
	 * Shared by every instance; doNotify writes its info lines here and delete and the node-table
	 * loader write their errors here.
	 */
	private static final MyLog logger = MyLogHelper.getFactory().getLog(ProtocolMngBean.class);
	/**
	 * Key under which the change listener is registered and fired, so add, update and delete on
	 * any instance clear the cached list of every registered instance.
	 */
	public static final String BEANID = "protocolMngBean";
	/**
	 * Mapped to BEANID in Util.map_node_bean by the constructor.
	 */
	public static final String NODEID = "protocolMngNode";
	
	/**
	 * Navigation outcomes returned by the action methods; on validation or notify errors they
	 * return an empty string instead, which keeps the user on the current view.
	 */
	public  static final String LIST_PAGE     = "listPage";
	public  static final String INFO_PAGE     = "infoPage";
	public  static final String DISTRIBUTE_PAGE     = "distributePage";
	public  static final String START_STOP_PAGE     = "startStopPage";
	/**
	 * Built lazily by getDataList; setting its data to null makes the next getData reload from the
	 * adaptor, and methods that call dataList directly need getDataList to have run first.
	 */
	protected DataTable dataList;
	protected DataTable selectDataList ;
	protected DataTable bindLocations;
	/**
	 * Set to CHANGE_NODE_NAME by nodeChangeListener and read by effectChangeListener; nothing in
	 * this class resets it afterwards.
	 */
	private int  changeType =0;
	private static final int CHANGE_NODE_NAME=1;
	
	/**
	 * The protocol being edited, started, stopped or pushed; getCurObject replaces a null value
	 * with a fresh new protocol.
	 */
	protected DataObject        curObject;
	
	private DataObject queryObj;
	
	private NodeMngBean nodeManager=new NodeMngBean();
	

	/**
	 * 看此协议绑定的是渠道还是服务
	 */
	private String channelId="";
	
	private String serviceId="";
	

	/**
	 * True when the selected node's send type is "0"; in that case bindings target the channel in
	 * channelId with type CHANNEL, otherwise the service in serviceId with type SERVICE.
	 */
	private boolean upNode=true;
	/**
	 * Id of the channel or service the protocol was last bound to; toBroadCast loads it, and it is
	 * updated after each successful push.
	 */
	public String old_bean = "";
	/**
	 * Must be injected through setAdaptor before any list, save or delete call, because those
	 * calls use it without a null check.
	 */
	private ProtocolMngAdaptor adaptor;

	public void setUpNode(boolean upNode){
		this.upNode=upNode;
	}
	
	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}


	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	
	public NodeMngBean getNodeManager(){
		
		return  nodeManager;
	}

	public void setCurObject(DataObject curObject) {
		this.curObject = curObject;
	}
	public void setQueryObj(DataObject queryObj) {
		this.queryObj = queryObj;
	}


	/**
	 * Registers the shared listener; the constructor calls this, and finalize undoes it through
	 * removeListeners.
	 */
	public void initialize() {
		DataChangeManager.addPropertyChangeListener(BEANID, pcl);
	}
	public DataObject getCurObject() {
		if(curObject==null){
			curObject = newObject();
		}
		return curObject;
	}
	
	public void removeListeners() {
		DataChangeManager.removePropertyChangeListener(BEANID, pcl);
	}


	/**
	 * preProcess runs first so the header rows and checked metadata are copied into the config
	 * before validation and persistence. A validation message stops the method before the list is
	 * cleared. After an add or update attempt, the list cache is dropped and the manager's dirty
	 * flag is reset whatever the outcome, and LIST_PAGE is returned only when the adaptor reported
	 * success.
	 */
	public String save() {

		boolean success = false;

		try {
			preProcess((Protocol) (curObject));
			if (validate() != null) {
				return "";
			}

			if (curObject.isNewguy()) {
				success = addNew();
			} else {
				success = update();
			}
			
		} catch (Exception e) {
			Util.logAndshowUiErrMessage(e);
		}
		dataList.setData(null);
		ProtocolManager.getInstance().setDirty(false);

		if (success) {
			return LIST_PAGE;
		} else {
			return "";
		}
	}

	/**
	 * With no objectId request parameter this opens a blank protocol. Otherwise the protocol is
	 * looked up by name in the cached list and, for HTTP or WS configs, its header map is copied
	 * into editable rows. A server-side config uses its response headers and a client side its
	 * request headers, so a server-side config with headers {A=1, B=2} yields two rows, A/1 and
	 * B/2.
	 */
	public String toAddPage() {

		String objId = FacesUtils.getRequestParameter("objectId");
		if (Util.isNull(objId)) {
			curObject = newObject();
		} else {
			curObject = (Protocol) (dataList.getObjectByName(objId));
			if (((Protocol) curObject)
					.getCurProtocol() instanceof HTTPProtocolConfig) {
				HTTPProtocolConfig temp = (HTTPProtocolConfig) ((Protocol) curObject)
						.getCurProtocol();
				// getOtherParams returns the protocol's own table, so the field and the protocol
				// share one table; clearing it first stops rows from a previous edit from being
				// repeated.
				otherParams = getOtherParams();
				List<Param> l = otherParams.getData();
				l.clear();
				Map<String, String> map = null;

				if (temp.getServerSide())
					map = temp.getRespConfig().getHeaders();
				else
					map = temp.getReqConfig().getHeaders();
				if (null != map && map.size() > 0) {
					Iterator it = map.keySet().iterator();
					while (it.hasNext()) {
						Param param = new Param();
						String name = it.next().toString();
						param.setName(name);
						param.setValue(map.get(name));
						otherParams.getData().add(param);
					}
				}
			}
			if (((Protocol) curObject)
					.getCurProtocol() instanceof WSProtocolConfig) {
				WSProtocolConfig temp = (WSProtocolConfig) ((Protocol) curObject)
						.getCurProtocol();
				otherParams = getOtherParams();
				List<Param> l = otherParams.getData();
				l.clear();
				Map<String, String> map = null;

				if (temp.getServerSide())
					map = temp.getRespConfig().getHeaders();
				else
					map = temp.getReqConfig().getHeaders();
				if (null != map && map.size() > 0) {
					Iterator it = map.keySet().iterator();
					while (it.hasNext()) {
						Param param = new Param();
						String name = it.next().toString();
						param.setName(name);
						param.setValue(map.get(name));
						otherParams.getData().add(param);
					}
				}
			}
		}
		return INFO_PAGE;
	}

	/**
	 * Requires exactly one checked row: zero or several rows give a message and keep the page, and
	 * one row becomes curObject.
	 */
	public String toStartPage() {
		List<Protocol> selected = getSelectedProtocol();
		if (selected.isEmpty()) {
			Util.showMsg("没有选中任何记录");
			return "";
		} else if (selected.size() > 1) {
			Util.showMsg("此操作只针对单条记录");
			return "";
		}
		setCurObject(selected.get(0));

		return START_STOP_PAGE;
	}

	/**
	 * The adaptor returns null on success or an error text to display; on success the change is
	 * fired so every registered list reloads.
	 */
	protected boolean addNew() {
		Protocol dep = (Protocol) curObject;
		String s = adaptor.add(dep);
		if (s == null) {
			Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
			DataChangeManager.firePropertyChange(BEANID);
			return true;
		} else {
			Util.showUiMessage(s);
			return false;
		}
	}

	/**
	 * For a WSChannelConnector the checked metadata codes become the protocol's service ids. For
	 * HTTP or WS configs, the edited rows are rebuilt into a new HashMap that replaces the whole
	 * response-header map on the server side or the request-header map on the client side. When
	 * two rows share a name, the later row's value wins. The method always returns true.
	 */
	private boolean preProcess(Protocol dep) {
		if(dep.getType().equalsIgnoreCase("WSChannelConnector"))
			dep.setServiceIds(getSelectedMetadatas());
		
		if (((Protocol) curObject)
				.getCurProtocol() instanceof HTTPProtocolConfig) {
			HTTPProtocolConfig temp = (HTTPProtocolConfig) ((Protocol) curObject)
					.getCurProtocol();
			Map<String, String> map = new HashMap<String, String>();
			List<Param> list = this.otherParams.getData();
			for (Param p : list) {
				map.put(p.getName(), p.getValue());
			}
			if (temp.getServerSide()) {
				temp.getRespConfig().setHeaders(map);
			} else {
				temp.getReqConfig().setHeaders(map);
			}
		}
		if (((Protocol) curObject)
				.getCurProtocol() instanceof WSProtocolConfig) {
			WSProtocolConfig temp = (WSProtocolConfig) ((Protocol) curObject)
					.getCurProtocol();
			Map<String, String> map = new HashMap<String, String>();
			List<Param> list = this.otherParams.getData();
			for (Param p : list) {
				map.put(p.getName(), p.getValue());
			}
			if (temp.getServerSide()) {
				temp.getRespConfig().setHeaders(map);
			} else {
				temp.getReqConfig().setHeaders(map);
			}
		}
		return true;
	}


	/**
	 * Returns null when getMetadataList has not filled metadataList or it is empty; otherwise it
	 * returns the codes of the checked entries and also stores them on curObject.
	 */
	private List<String> getSelectedMetadatas(){
		if(metadataList==null||metadataList.size()==0)
			return null;
		List<String> list=new ArrayList<String>();
		for(ErrorCode ec: metadataList){
			if(ec.isCheck()){
				list.add(ec.getErrorCode());
			}
		}
		((Protocol)curObject).setServiceIds(list);
		return list;
	}
	
	
	/**
	 * Drops the cached rows so the next getData calls the adaptor again.
	 */
	private PropertyChangeListener pcl = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			getDataList().setData(null);
		}

	};

	/**
	 * Registering here means every instance listens from creation until finalize removes the
	 * listener.
	 */
	public ProtocolMngBean() {
		Util.map_node_bean.put(NODEID, BEANID);
		initialize();
	}

	/**
	 * New protocols default to type TCPServiceConnector, and the bean's header table is pointed at
	 * the new protocol's own table so rows added on the add page are saved with it.
	 */
	public DataObject newObject() {
		Protocol d = new Protocol();
		setOtherParams(d.getOtherParamters());
		d.setNewguy(true);
		d.setType("TCPServiceConnector");
		return d;
	}

	/**
	 * The table loads from the adaptor on the first getData after any setData(null), then serves
	 * the cached list.
	 */
	public DataTable getDataList() {

		if (dataList == null) {
			dataList = new DataTable() {

				public List getData() {
					if (this.data == null) {
						this.data = getObjList();
					}
					return this.data;
				}
			};
		}
		return dataList;
	}
	/**
	 * A new table is built on every call, so the checked rows are recomputed from dataList each
	 * time this is read.
	 */
	public DataTable getSelectDataList() { 
		selectDataList = new DataTable() {

			public List getData() {
				if (this.data == null) {
					this.data = getSelectedProtocol();
				}
				return this.data;
			}
		};
		return selectDataList;
	}

	protected List getObjList() {

		List temp = adaptor.retreive();

		return temp;
	}

	/**
	 * Fires the change before showing the message; a non-null adaptor result is shown as the error
	 * and the method returns false.
	 */
	protected boolean update() {
		
		Protocol dep = (Protocol) curObject;
		
		String s = adaptor.update(dep);
		if (s == null) {
			
			DataChangeManager.firePropertyChange(BEANID);
			
			Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
			return true;
		} else {
			Util.showUiMessage(s);
			return false;
		}
	}

	/**
	 * A null result means valid; otherwise the message is both shown and returned so save can
	 * stop.
	 */
	public String validate() {
		String s = curObject.validate();
		if (s != null) {
			Util.showUiMessage(s);
		}
		return s;
	}

	/**
	 * Clearing bindLocations makes the location status table rebuild for the next protocol opened.
	 */
	public String back() {
		bindLocations=null;
		dataList.setData(null);
		return LIST_PAGE;
	}

	/**
	 * Deletes the checked rows in order and stops at the first adaptor error, reporting its
	 * 1-based row number. Rows deleted before that error stay deleted: with rows 1 and 3 checked
	 * and row 3 failing, the message names row 3, row 1 is already gone, and the change is still
	 * fired.
	 */
	public void delete(ActionEvent ev) {
		List svcs = dataList.getData();
		boolean deletedata = false;
		try {
			Protocol g ;
			for (int i = 0; i < svcs.size(); i++) {
				g = (Protocol) svcs.get(i);
				if (g.isCheck()) {
					String s = adaptor.delete(g);
					if (s != null) {
						Util.showMsg("删除第" + (i + 1) + "个出现错误：" + s);
						break;
					}else
						deletedata = true;
				} else {
					continue;
				}
			}

		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error(e);
		}
		if(deletedata)
			DataChangeManager.firePropertyChange(BEANID);
		dataList.setData(null);

	}

	/**
	 * Sends START_PROTOCOL to each of the protocol's locations in turn. The first failed notify
	 * throws, which skips the remaining locations and shows the failure text. With no locations,
	 * no message is sent and success is reported.
	 */
	public void start(ActionEvent ev) {
		Protocol protocol = (Protocol) getCurObject();
		if(protocol == null) {
			Util.showMsg("请选中要需要启动的协议");
			return;
		}
		try {
			List<String> locations = protocol.getLocations();
			if(locations!=null&&locations.size()>0){
				for(String loc:locations){
					// A fresh one-element list is converted and serialized for each location.
					List<AbstractService> ls=new ArrayList<AbstractService>();
					AbstractService as=ProtocolConvertUtils.convert2NewProtocolBean(protocol);
					ls.add(as);
					if(!this.doNotifyProtocol(ls, loc, "DUAL_UPADATE_BINDING", "START_PROTOCOL"))
						throw new Exception("启动协议失败:"+loc);
				}
			}
			Util.showUiMessage("启动协议成功", FacesMessage.SEVERITY_INFO, null);
			
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error(e);
		}
		// Forces the location status table to reload so it shows the status after the start
		// attempt.
		bindLocations = null;
	}
	
	/**
	 * Same flow as start, but with the STOP_PROTOCOL action.
	 */
	public void stop(ActionEvent ev) {
		Protocol protocol = (Protocol) getCurObject();
		if(protocol == null) {
			Util.showMsg("请选中要需要停止的协议");
			return;
		}
		try {
			List<String> locations = protocol.getLocations();
			if(locations!=null&&locations.size()>0){
				for(String loc:locations){
					List<AbstractService> ls=new ArrayList<AbstractService>();
					AbstractService as=ProtocolConvertUtils.convert2NewProtocolBean(protocol);
					ls.add(as);
					if(!this.doNotifyProtocol(ls, loc, "DUAL_UPADATE_BINDING", "STOP_PROTOCOL"))
						throw new Exception("停止协议失败:"+loc);
				}
			}
			Util.showUiMessage("停止协议成功", FacesMessage.SEVERITY_INFO, null);
			
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error(e);
		}
		bindLocations = null;
	}
	
	/**
	 * The query template starts with a null type, which query treats as no type filter.
	 */
	public DataObject getQueryObj() {
		if (queryObj == null) {
			Protocol temp = new Protocol();
			temp.setType(null);
			queryObj = temp;
			queryObj.setNewguy(false);
		}
		return queryObj;
	}

	/**
	 * Entering neither filter shows the full adaptor list. Otherwise the entered name is matched
	 * against each protocol's ID with Util.like, and a non-empty type must equal the protocol's
	 * type ignoring case. For example, a blank name with type "http" keeps every protocol whose
	 * type is "HTTP" in any case.
	 */
	public void query(ActionEvent ev) {
		Protocol w = (Protocol) getQueryObj();
		List list = getObjList();
		List result = new ArrayList();
		String dept = w.getName();
		String type =w.getType();
		
		if (Util.isNull(dept) && Util.isNull(type)  ) { 
			getDataList().setData(list);
			return;
		}
		if (Util.isNull(dept)) {
			dept = "";
		}
		if(Util.isNull(type))
			type = "";
		Protocol ws;
		for (Object object : list) {
			
			 ws = (Protocol) object;
			 
			 if (Util.like(ws.getID(), dept)) {
				 if(type.equals(""))
					 result.add(ws);
				 else if(ws.getType().equalsIgnoreCase(type))
					result.add(ws);
			}
		}
		getDataList().setData(result);
		w = null;
	}

	public void setAdaptor(ProtocolMngAdaptor adaptor) {
		this.adaptor = adaptor;
	}

	public List<SelectItem> getTypeSelectItems() {
		return Protocol.getTypeSelectItems();
	}
	
	/**
	 * The leading null-valued option lets the query form choose no type filter.
	 */
	public List<SelectItem> getAllTypeSelectItems() {
		List<SelectItem> temp = Protocol.getTypeSelectItems();
		
		temp.add( 0,new SelectItem(null,"全部"));
		return temp;
	}
	
	public List<SelectItem> getSelectItems_ConnectionType() {
		return Protocol.getSelectItems_ConnectionType();
	}
	
	/**
	 * 选择的元数据列表
	 */
	private List<ErrorCode> metadataList;

	/**
	 * Lists every code from MetadataUtil as a checkable entry and pre-checks the codes already in
	 * the protocol's service ids. It reads the curObject field directly, so curObject must already
	 * be set.
	 */
	public List<ErrorCode> getMetadataList() {
		List<String> svcIds=null;
		if(((Protocol)curObject).getServiceIds()!=null)
			svcIds=((Protocol)curObject).getServiceIds();
		
		List<ErrorCode> list=new ArrayList<ErrorCode>();
		List<String> list2=MetadataUtil.getMetadatas();
		for(String svc: list2){
			ErrorCode ec=new ErrorCode(svc,svc);
			if(svcIds!=null&&svcIds.contains(svc))
				ec.setCheck(true);
			list.add(ec);
		}
		metadataList=list;
		return metadataList;
	}
	private boolean isWebServer;
	public void setWebServer(boolean isWebServer){
		this.isWebServer=isWebServer;
	}
	
	public boolean getIsWebServer(){
		return this.isWebServer;
	}

	private Page distributePage;
	
	/**
	 * Takes the first checked row even when several are checked. It records the protocol's current
	 * bindings as old_bean and pre-fills the channel or service id, depending on upNode, from the
	 * protocol's service id.
	 */
	public String toBroadCast()
	{
		List<Protocol> selected = getSelectedProtocol();
		if (selected.isEmpty()) {
			Util.showMsg("没有选中任何记录");
			return "";
		}
		setCurObject(selected.get(0));
		Protocol p = (Protocol)getCurObject();
		String sid = ProtocolManager.getInstance().getAllBindService(p.getId());
		old_bean = new String(sid);
		if(getUpNode()){
			setChannelId(p.getServiceid());
		}else{
			setServiceId(p.getServiceid());
		}
		return DISTRIBUTE_PAGE;
	}
	
	
	/**
	 * Returns the checked rows of the cached list, or an empty list when no rows are loaded.
	 */
	private List<Protocol> getSelectedProtocol(){
		List<Protocol> list=new ArrayList<Protocol>();
		List svcs = dataList.getData();
		if(svcs==null||svcs.size()==0)
			return list;
		for (int i = 0; i < svcs.size(); i++) {
			Protocol g = (Protocol) svcs.get(i);
			if (g.isCheck()) {
				list.add(g);
			}
		}
		return list;
	}
	

	
	DualAsynNodeSvc nodeSvc = new DualAsynNodeSvc();
	
	/**
	 * Each node's location is used as both label and value; sendTo uses an empty result to refuse
	 * the push.
	 */
	public List<SelectItem> getDualAsynLocations() {
		List<NodeInfo> location=nodeSvc.getAllNodes();
		List<SelectItem> ds = new ArrayList<SelectItem>();
		for(NodeInfo loc:location){
			SelectItem si=new SelectItem();
			si.setLabel(loc.getLocation());
			si.setValue(loc.getLocation());
			ds.add(si);
		}
		return ds;
	}
	
	/**
	 * Combines the locations LocationUtil returns for kinds 1 and 2 into one drop-down list.
	 */
	public List<SelectItem> getLocations() {
		List<String> location=LocationUtil.getLocationList(1);
		List<String> location2= LocationUtil.getLocationList(2);
		location.addAll(location2);
		List<SelectItem> ds = new ArrayList<SelectItem>();
		for(String loc:location){
			SelectItem si=new SelectItem();
			si.setLabel(loc);
			si.setValue(loc);
			ds.add(si);
		}
		return ds;
	}
	
	
	
	/**
	 * One row per location of the current protocol, with its live status from ServiceStatusMng.
	 * The rows are built once in init and stay cached until bindLocations is set to null.
	 */
	public DataTable getBindLocations() {
		
		if(bindLocations == null){
			bindLocations = new DataTable(){
				
				protected void init() {
					super.init();
					if(this.data == null) {
						data = new ArrayList();
						Protocol protocol = (Protocol)getCurObject();
						List<String> locations = protocol.getLocations();
						if(locations == null || locations.size() == 0)
							return;
						Channel prop;
						for (String loc: locations){
							prop = new Channel();
							prop.setID(protocol.getId());
							prop.setLocation(loc);
							prop.setStatus(ServiceStatusMng.getInstance().getProtocolStatus(protocol.getId(), loc));
							data.add(prop);
						}
					}
				}
			};
				
		}
		return bindLocations;
	}
	
	/**
	 * The node a push targets; set by the drop-down setter and by nodeChangeListener.
	 */
	private String location;
	public void setSendToLocation(String location){
		this.location=location;
	}
	public String getSendToLocation(){
		return location;
	}
	public boolean  getUpNode(){
			
		return upNode;
	}
	
	
	
	/**
	 * Checks that nodes exist and that a channel or service id is entered, then handles each
	 * checked protocol in turn. For each one it refuses the push if the target id is already bound
	 * to another protocol. If the protocol already has locations, it sends del_binding to the
	 * target node for the binding of its first reference and deletes its local mapping. It then
	 * builds a new mapping, releases and rebinds it, and collects the mapping if the bind
	 * succeeded. Afterwards the protocols go out with update_protocol and the bindings with
	 * update; the binding notify runs only if the protocol notify succeeded.
	 */
	public String sendTo(){
		
		if (this.getDualAsynLocations().size() == 0) {
			Util.showInfoMsg("下发节点不能为空");
			return "";
		}
		if(getUpNode()){
			if (CommonUtil.isNull(getChannelId())) {
				Util.showInfoMsg("渠道名称不能为空");
				return "";
			}
		}else{
			if (CommonUtil.isNull(getServiceId())) {
				Util.showInfoMsg("服务名称不能为空");
				return "";
			}
		}
			
		
		List<Protocol> list=this.getSelectedProtocol();
		String location = this.getSendToLocation();
		ProtocolManager manager=ProtocolManager.getInstance();
		List<AbstractService> protocols=new ArrayList<AbstractService>();
		List<ServiceProtocolMapping> listspm=new ArrayList<ServiceProtocolMapping>();
		// An empty selection returns without any message.
		if(list==null||list.size()<=0)
			return "";
		// psvc serves reference lookups and mapping deletes for all protocols, while svc below is
		// created fresh for each protocol's bind check and bind.
		ProtocolBindSvc psvc=new ProtocolBindSvc();
		for(Protocol p:list){
			//协议的绑定服务
			ProtocolBindSvc svc=new ProtocolBindSvc();
			
			//判断新绑定对象中是否已经有绑定,如果有绑定则停止
			String sid = "";
			if(getUpNode())
				sid = this.getChannelId();
			else
				sid = this.getServiceId();
			// An existing binding is allowed only when it belongs to the protocol's own current
			// service id; for example, target CH1 already bound passes when p.getServiceid() is
			// also CH1.
			if(svc.hasBind(sid) && !sid.equals(p.getServiceid())){
				Util.showInfoMsg(sid+"已经绑定了协议！");
				return "";
			}
			
			//构造协议对象
			AbstractService as=ProtocolConvertUtils.convert2NewProtocolBean(p);
			protocols.add(as);
			
	 		
			
			//先删除原来重名的绑定结构
			if(p.getLocations()==null||p.getLocations().size()<=0){
				//不用处理
			}else{
				List<BindingObject> references = psvc.getReferences(p.getId());
				if(references!=null&&references.size()>0){
					ServiceProtocolMapping bindmap;
					IProtocolMapping map;
					map = new ProtocolMapping();
					map.setProtocolId(p.getId());
					// Only the first reference's service id is unbound on the node.
					String serviceid = references.get(0).getServiceid();
					map.setServiceId(serviceid);
					map.setLocation(location);
					if(getUpNode())
						map.setSType("CHANNEL");
					else
						map.setSType("SERVICE");
					map.setVersion("");
					
					// IO directions 0 and 1 both map to request and 2 maps to response; any other
					// value leaves the map type unset.
					int ioDirection = p.getCurProtocol().getIODirection();
					if (ioDirection == 0) {
						map.setMapType("request");
					} else if (ioDirection == 1) {
						map.setMapType("request");
					} else if (ioDirection == 2) {
						map.setMapType("response");
					}
					
					bindmap = new ServiceProtocolMapping();
					bindmap.addMapping(map);
					if(getUpNode())
						bindmap.setBindType("CHANNEL");
					else
						bindmap.setBindType("SERVICE");
					bindmap.setServiceId(serviceid);
					bindmap.setFlowId("");

					List<ServiceProtocolMapping> delspm = new ArrayList<ServiceProtocolMapping>();
					delspm.add(bindmap);
					boolean istrue = this.doNotifyBinding(delspm, location, "UPADATE_BINDING", "del_binding");
					if(!istrue){
						Util.showInfoMsg("解除"+serviceid+"和协议"+p.getId()+"的绑定关系失败！");
						return "";
					}
				}
				psvc.deleteProtocolMap(p.getId());				
			}
			//新增绑定结构
			IProtocolMapping map;
			map = new ProtocolMapping();
			map.setProtocolId(p.getId());
			map.setLocation(location);
			if(getUpNode()){
				map.setSType("CHANNEL");
				map.setServiceId(getChannelId());
			}else{
				map.setSType("SERVICE");
				map.setServiceId(getServiceId());
			}
			map.setVersion("");
			
			int ioDirection = p.getCurProtocol().getIODirection();
			if (ioDirection == 0) {
				map.setMapType("request");
			} else if (ioDirection == 1) {
				map.setMapType("request");
			} else if (ioDirection == 2) {
				map.setMapType("response");
			}
		
			//写入serviceprotocolmapping列表中，用于通知修改
			svc.releaseBind(map);
			if(svc.bind(map)){
				
				ServiceProtocolMapping bindmap = new ServiceProtocolMapping();
				bindmap.addMapping(map);
				if(getUpNode()){
					bindmap.setBindType("CHANNEL");
					bindmap.setServiceId(this.getChannelId());
				}else{
					bindmap.setBindType("SERVICE");
					bindmap.setServiceId(this.getServiceId());
				}
				bindmap.setFlowId("");
				listspm.add(bindmap);
			}
		}
		if(this.doNotifyProtocol(protocols, location, "DUAL_UPADATE_BINDING", "update_protocol")
				&& this.doNotifyBinding(listspm, location, "UPADATE_BINDING", "update"))
		{
			// Adds the target to each protocol's locations only once, so repeated pushes to one
			// node do not duplicate it.
			for(Protocol p:list){
				if(p.getLocations()==null)
					p.setLocations(new ArrayList<String>());
				if(!p.getLocations().contains(location))
					p.getLocations().add(location);
			}
			if(getUpNode())
				old_bean = this.getChannelId();
			else
				old_bean = this.getServiceId();
			Util.showInfoMsg("协议下发成功");
			return "";
		}else{
			// Shows only the first failure text, because it returns inside the loop; when no
			// failure detail exists, it returns without any message.
			ResultDetail retDetail = manager.getReturnDetail();
			if(retDetail.isFailure()){
			List<String> failures = retDetail.getFailureMsg();
				for(String st:failures){
					Util.showMsg("协议下发到容器失败:["+st+"],容器可能无法启动协议!");
					return "";
				}
			}
			return "";
		}
		
	}
	
	/**
	 * Serializes the protocol list with DualConsoleObject2Byte and sends it through doNotify.
	 */
	public boolean doNotifyProtocol(List<AbstractService> bindmap,String local,String command,String action) {
		byte[] data = DualConsoleObject2Byte.Object2BytesArray(bindmap);
		return doNotify(data,local,command,action);
	}
	
	public boolean doNotifyBinding(List<ServiceProtocolMapping> bindmap,String local,String command,String action) {
		byte[] data = DualConsoleObject2Byte.Object2BytesArray(bindmap);
		return doNotify(data,local,command,action);
	}
	
	/**
	 * Sends a plain string encoded as UTF-8 instead of a serialized object list.
	 */
	public boolean doNotifyDelete(String bindmap,String local,String command,String action) {
		byte[] data;
		try {
			data = bindmap.getBytes("UTF-8");
			return doNotify(data,local,command,action);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return true;
		
	}
	
	/**
	 * Builds an admin message addressed to the node in local, with the command as sub-type and the
	 * action, and sends it through the cluster client using the configured sleep time. The reply
	 * is decoded as UTF-8 JSON and only a status of exactly "SUCCESS" counts as success. The
	 * result starts as "FAIL", so a reply that is not valid JSON also returns false.
	 */
	public boolean doNotify(byte[] data,String local,String command,String action) {
			
		 Properties props = new Properties();

         props.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE" );
         props.setProperty("MXSD_ADMIN_SUB_TYPE", command);

         props.setProperty("MXSD_DISTINCT_TO",local );
         props.setProperty("MXSD_PROJECT", "");
         props.setProperty("MXSD_ACTION",action );
         ClusterNotifyClient cn=ClusterNotifyClient.instance();
         List<String> loops=new ArrayList<String>();
         loops.add("SystemAdminService");
         byte[] ret=cn.send(loops,data,props, ESBConfig.getConfig().getSleepTime());
         
         String result = "FAIL";
         try {
			JSONObject json=new JSONObject(new String(ret,"UTF-8"));
			result = (String) json.get("status");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
         boolean flag=false;
 		if(result!=null&&result.equals("SUCCESS")){
 			if(logger.isInfoEnabled()){
 				logger.info("通知容器完成:"+local+"/ cmd : "+command+" " );
 			}
 			flag=true;
 		}
 		else{
 			if(logger.isInfoEnabled()){
 				logger.info("通知容器失败:"+local+"/ cmd : "+command);
 			}
 			flag=false;
 		}
 		return flag;
	}
	
	/**
	 * Validates like sendTo but refuses any existing binding of the target id. It queues its work
	 * on the ProtocolManager singleton: the old binding recorded in old_bean is queued for
	 * deletion and sent at once for each protocol that already has locations. Later the new
	 * bindings and protocol updates are flushed in one doNotifyContainer call.
	 */
	public String sendToOld(){
		
		if (this.getDualAsynLocations().size() == 0) {
			Util.showInfoMsg("下发节点不能为空");
			return "";
		}
		if(getUpNode()){
			if (CommonUtil.isNull(getChannelId())) {
				Util.showInfoMsg("渠道名称不能为空");
				return "";
			}
		}else{
			if (CommonUtil.isNull(getServiceId())) {
				Util.showInfoMsg("服务名称不能为空");
				return "";
			}
		}
			
		
		List<Protocol> list=this.getSelectedProtocol();
		ProtocolManager manager=ProtocolManager.getInstance();
		String location = this.getSendToLocation();
		ProtocolBindSvc psvc=new ProtocolBindSvc();
		for(Protocol p:list){
			
			//判断新绑定对象中是否已经有绑定
			String id = "";
			if(getUpNode())
				id = this.getChannelId();
			else
				id = this.getServiceId();
			if(psvc.hasBind(id)){
				Util.showInfoMsg(id+"已经绑定了协议！");
				return "";
			}
			
			//协议的绑定服务
			ProtocolBindSvc svc=new ProtocolBindSvc();
			
			//先解除原本绑定
			if(p.getLocations()==null||p.getLocations().size()<=0){
				//不用处理
			}else{
				//将数据表根据重名的来删除
				psvc.deleteProtocolMap(p.getId());
				
				//将容器中的重名数据删除
				BindingObject obj_o = new BindingObject();
				obj_o.setServiceid(old_bean);
				//服务端协议绑定的是渠道方
				obj_o.setSType(p.getCurProtocol().getServerSide()?"CHANNEL":"SERVICE");
				obj_o.setLocation(location);
				obj_o.setProtocolid(p.getId());
				
				manager.pushItem(obj_o, "del_protocol");
				if(!manager.doNotifyContainer()){
					Util.showInfoMsg("删除旧配置出错！");
					return "";
				}
			}
			
			//新增绑定结构			
			IProtocolMapping map = new ProtocolMapping();
			map.setProtocolId(p.getId());
			map.setLocation(location);
			if(getUpNode()){
				map.setSType("CHANNEL");
				map.setServiceId(getChannelId());
			}else{
				map.setSType("SERVICE");
				map.setServiceId(getServiceId());
			}
			map.setVersion("");
			
			int ioDirection = p.getCurProtocol().getIODirection();
			if (ioDirection == 0) {
				map.setMapType("request");
			} else if (ioDirection == 1) {
				map.setMapType("request");
			} else if (ioDirection == 2) {
				map.setMapType("response");
			}
			
			svc.releaseBind(map);
			if(svc.bind(map)){
				IServiceProtocolMapping bindmap = new ServiceProtocolMapping();
				bindmap.addMapping(map);
				if(getUpNode()){
					bindmap.setBindType("CHANNEL");
					bindmap.setServiceId(this.getChannelId());
				}else{
					bindmap.setBindType("SERVICE");
					bindmap.setServiceId(this.getServiceId());
				}
				
				manager.pushItem(bindmap, location, "update");
				manager.setDirty(true);
			
				BindingObject obj=new BindingObject();
				obj.setServiceid(getChannelId());
				obj.setSType("LOCATION");
				obj.setLocation(location);
				obj.setProtocolid(p.getId());
				manager.pushItem(obj, "update_protocol");
			}
			// Clears the status table so it reloads after the push.
			getBindLocations().setData(null);
		}
		if(manager.doNotifyContainer()){
			for(Protocol p:list){
				if(p.getLocations()==null)
					p.setLocations(new ArrayList<String>());
				if(!p.getLocations().contains(location))
					p.getLocations().add(location);
			}
			if(getUpNode())
				old_bean = this.getChannelId();
			else
				old_bean = this.getServiceId();
			Util.showInfoMsg("协议下发成功");
			return "";
		}else{
			ResultDetail retDetail = manager.getReturnDetail();
			if(retDetail.isFailure()){
			List<String> failures = retDetail.getFailureMsg();
				for(String st:failures){
					Util.showMsg("协议下发到容器失败:["+st+"],容器可能无法启动协议!");
					return "";
				}
			}
			// Unlike sendTo, a failure with no detail still shows a generic failure message.
			Util.showMsg("协议下发失败");
			return "";
		}
	}
	
	
	/**
	 * If any checked protocol is bound to at least one location, it registers this bean with
	 * ConfirmBean together with a warning text; otherwise it registers the bean without text. With
	 * nothing checked, it only shows a message.
	 */
	public void confirmDelete(ActionEvent ev) {
		if (dataList.getSelectedItem().size() > 0) {
			ProtocolBindSvc svc = new ProtocolBindSvc();
			boolean hasBind = false;
			for (DataObject p: dataList.getSelectedItem()){
				if (svc.getLocationList(p.getId()).size() > 0) {
					hasBind = true;
					break;
				}
			}
			if (hasBind) {
				ConfirmBean.setExecutor(this,"选中的协议已经绑定到服务或渠道，请确认是否删除记录");
			} else {
				ConfirmBean.setExecutor(this);
			}
		} else {
			Util.showMsg("请选中要删除的记录");
		}
	}

	/**
	 * Unregisters the shared change listener when the bean is finalized.
	 */
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
		this.removeListeners();
	}
	
	/**
	 * Built lazily and cached. Its data is the list of nodes returned by the "getProtocolNodes"
	 * query for the current protocol id, and rows are kept only when the helper's submit succeeds.
	 * If an exception occurs, data stays null, so the next getData runs the query again. The
	 * helper is closed in every case.
	 */
	private DataTable protocolNodeDataList =  null;
	public DataTable getProtocolNodeDataList(){
		if (protocolNodeDataList == null)
			protocolNodeDataList = new DataTable() {
				@Override
				public List getData() {
					if (this.data == null) {
						
						String sql = "getProtocolNodes";
						Map<String,Object> params= new HashMap<String, Object>();
						params.put("protocolid", getCurObject().getID());
						
						DBProcessHelper helper = new DBProcessHelper();
						try {
							List<Map<String,String>> rs =
								DBProcessHelper.execute(new DBGhost(sql, params));
							if(helper.submit()){
								data = new ArrayList<NodeInfo>();
								if (rs.size() > 0) {
									NodeInfo node;
									for (Map<String, String> item : rs) {
										node = new NodeInfo();
										node.setIp(item.get("ip"));
										node.setLocation(item.get("location"));
										node.setPort(item.get("port"));
										node.setSendType(item.get("sendtype"));
										node.setID(item.get("id"));
										data.add(node);
									}
								}
							}
						} catch (Exception e) {
							if (logger.isErrorEnabled())
								logger.error(e, e);
						}finally{
							try {
								helper.close();
							} catch (DBException e) {
								e.printStackTrace();
							}
						}

					}
					return this.data;
				}

			};
			return protocolNodeDataList;
	}
	
	/**
	 * Called for beans queued on the session's rerender list, which nodeChangeListener adds this
	 * bean to.
	 */
	@Override
	public void render() {
		
		this.effectChangeListener();
	}

	/**
	 * After a node change, clears the id for the side the node does not use: a node with send type
	 * "0" uses channelId, so serviceId is cleared; any other node, or none found, clears
	 * channelId.
	 */
	public void effectChangeListener(){
		
		if(changeType==CHANGE_NODE_NAME){
			boolean flag = this.getNodeType(this.location)!=null&&this.getNodeType(this.location).equals("0");
			if(flag)
				this.setServiceId("");
			else
				this.setChannelId("");
		}


	}
	
	/**
	 * Takes the new node location, sets upNode from that node's send type, and queues this bean so
	 * effectChangeListener runs on render.
	 */
	public void nodeChangeListener(ValueChangeEvent event) {

		location = event.getNewValue().toString();
		this.setUpNode(this.getNodeType(this.location)!=null&&this.getNodeType(this.location).equals("0"));
		
		changeType=CHANGE_NODE_NAME;
	
		SessionDataBean.getSessionDataBean().getRerenderList().add(this);
	}
	
	/**
	 * Returns the send type of the node whose location equals the argument, or null when no node
	 * matches.
	 */
	private String getNodeType(String location){
		List<NodeInfo> locations=nodeSvc.getAllNodes();
		String nodeType = null;
		// Does not stop at the first match, so when several nodes share a location the last one's
		// send type wins.
		for(NodeInfo loc: locations){
			String name = loc.getLocation();
			// Nodes are matched here by location, as the location drop-down offers node locations
			// as its values.
			if(name.equals(location)){
				nodeType = loc.getSendType();
			}
		}
		return nodeType;
	}
	/**
	 * The editable header rows; they are normally the current protocol's own table, assigned by
	 * newObject, toAddPage and addParam.
	 */
	protected DataTable otherParams;
	
	/**
	 * Returns the current protocol's table rather than the field, creating a blank protocol first
	 * if none is set.
	 */
	public DataTable getOtherParams() {
		return ((Protocol) getCurObject()).getOtherParamters();
	}

	public void setOtherParams(DataTable otherParams) {
		this.otherParams = otherParams;
	}

	/**
	 * Appends when the table holds fewer rows than a page, and otherwise inserts at the last slot
	 * of the first page so the new row stays visible. With page size 10, 5 rows put the new row at
	 * index 5, and 12 rows put it at index 9.
	 */
	public void addParam(ActionEvent e) {

		otherParams = ((Protocol) getCurObject()).getOtherParamters();

		int count = otherParams.getData().size();
		int maxCount = otherParams.getPageSize();
		int addPosition = count < maxCount ? count : maxCount - 1;
		otherParams.getData().add(addPosition, new Param());
	}

	/**
	 * Removes every checked row from the header table. Stepping i back after a removal re-checks
	 * the row that shifted into that slot, so with A and B both checked, A is removed at 0 and B,
	 * now at 0, is removed next.
	 */
	public void deleteParam(ActionEvent e) {

		List<Param> ps = otherParams.getData();
		String msg = "";
		for (int i = 0; i < ps.size(); i++) {
			Param p = ps.get(i);
			if (p.isCheck()) {
				ps.remove(i);
				i--;
			}
		}

		if (msg.length() != 0)
			Util.showUiMsg(msg, e);
		
	}
}
