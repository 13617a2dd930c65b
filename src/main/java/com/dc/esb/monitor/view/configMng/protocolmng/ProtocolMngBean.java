/*
 * Backs the protocol management pages: it lists protocol records from the injected
 * ProtocolMngAdaptor, filters them, opens one for editing, saves it, deletes checked rows, and
 * sends a protocol to a location, then starts or stops it there. The edit page works on curObject,
 * a Protocol whose config headers and advanced properties toAddPage copies into editable Param
 * tables, and preProcess copies them back before validate and addNew or update run. The list is
 * cached in dataList and dropped whenever the BEANID change event fires, which addNew, update and
 * delete raise through DataChangeManager. setAdaptor must be called before any method that reads
 * or writes records.
 */
package com.dc.esb.monitor.view.configMng.protocolmng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.protocol.ibmq.IbmQErrorCodeConfig;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.sap.SAPProtocolConfig;
import com.dc.esb.container.protocol.sap.server.function.FunctionDefinition;
import com.dc.esb.container.protocol.sap.server.function.ParameterDefinition;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ResultDetail;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.BindingObject;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.pm.config.CommonProtocolConfig;
import com.dc.esb.monitor.impls.service.AdapterTemplateSvc;
import com.dc.esb.monitor.impls.service.ServiceStatusMng;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.MetadataUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Rerender;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateManager;
import com.dc.esb.monitor.view.adaptor.ProtocolMngAdaptor;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.threadPoolMng.ThreadPoolBean;
import com.dc.esb.monitor.view.threadPoolMng.ThreadPoolSvc;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.faces.component.html.HtmlPanelGrid;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class ProtocolMngBean implements ICommonAction, Rerender {

	private static final MyLog logger = MyLogHelper.getFactory()
			.getLog(ProtocolMngBean.class);

	/**
	 * Key under which pcl is registered and the change event is fired; the constructor also maps
	 * NODEID to it in Util.map_node_bean.
	 */
	public static final String BEANID = "protocolMngBean";
	public static final String NODEID = "protocolMngNode";

	/**
	 * Navigation outcomes returned by the action methods; actions return an empty string instead
	 * to stay on the current page.
	 */
	public static final String LIST_PAGE = "listPage";
	public static final String INFO_PAGE = "infoPage";
	public static final String DISTRIBUTE_PAGE = "distributePage";
	public static final String START_STOP_PAGE = "startStopPage";

	/**
	 * The parameter table fields are reassigned from curObject's own tables by the action methods;
	 * their getters read curObject directly, so a value stored through a setter is not what the
	 * matching getter returns.
	 */
	protected DataTable dataList;
	protected DataTable bindLocations;
	protected DataTable otherParams;
	protected DataTable reconParams;
	protected DataTable wsAdvParams;
	protected DataObject curObject;
	private DataObject queryObj;
	private String clusterNotify;

	/**
	 * Reads the SAP function parameter rows of the current protocol; getCurObject creates a new
	 * protocol first if none is set.
	 */
	public DataTable getFunctions() {
		return ((Protocol) getCurObject()).getFunctions();
	}
	
	private String methAction;

	public String getClusterNotify() {
		return clusterNotify;
	}

	public void setClusterNotify(String clusterNotify) {
		this.clusterNotify = clusterNotify;
	}

	public void setCurObject(DataObject curObject) {

		this.curObject = curObject;
	}

	public void setQueryObj(DataObject queryObj) {

		this.queryObj = queryObj;
	}

	private AdaptorConfig outAdaptorConfig;

	public AdaptorConfig getOutAdaptorConfig() {
		if (outAdaptorConfig == null) {
			// Built once per opening of the edit page and cached. Changing curObject otherwise does
			// not rebuild it. A new protocol
			// gets a template config with empty names, and an existing one gets a config for its
			// own template and name.
			if (curObject.isNewguy()) {
				outAdaptorConfig = new AdapterTemplateManager()
						.getAdaptorConfig("", AdapterTemplateManager.IN, "");
			} else {
				outAdaptorConfig = new AdapterTemplateManager()
						.getAdaptorConfig(((Protocol) curObject).getAdapterTemplate(),
                                AdapterTemplateManager.IN, curObject.getName());
			}
		}
		return outAdaptorConfig;
	}

	public void setOutAdaptorConfig(AdaptorConfig outAdaptorConfig) {
		this.outAdaptorConfig = outAdaptorConfig;
	}

	/**
	 * Component binding for the form grid; the bean only stores and returns it.
	 */
	private HtmlPanelGrid formPanel = null;

	public HtmlPanelGrid getFormPanel() {
		return formPanel;
	}

	public void setFormPanel(HtmlPanelGrid formPanel) {
		this.formPanel = formPanel;
	}
	
	/**
	 * Returns the header or advanced-parameter rows held by the current protocol, not the
	 * otherParams field.
	 */
	public DataTable getOtherParams() {
		return ((Protocol) getCurObject()).getOtherParamters();
	}
	
	public void setOtherParams(DataTable otherParams) {
		this.otherParams = otherParams;
	}
	
	/**
	 * Rows of reconnect error codes, used by the IbmQ branches of toAddPage and preProcess.
	 */
	public DataTable getReconParams() {
		return ((Protocol) getCurObject()).getReconErrorCodes();
	}
	
	public void setReconParams(DataTable reconParams) {
		this.reconParams = reconParams;
	}
	
	/**
	 * Advanced property rows for HTTP and WS protocols, filled by toAddPage and read back by
	 * preProcess.
	 */
	public DataTable getWsAdvParams() {
		return ((Protocol) getCurObject()).getWsAdvParamters();
	}
	
	public void setWsAdvParams(DataTable wsAdvParams) {
		this.wsAdvParams = wsAdvParams;
	}

	/**
	 * Runs whenever the BEANID change is fired, here or elsewhere, and empties the cached list so
	 * its next getData call loads again from the adaptor.
	 */
	private PropertyChangeListener pcl = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			ProtocolMngBean.this.getDataList().setData(null);
		}
	};

	/**
	 * Called from the constructor; finalize calls removeListeners to undo the registration.
	 */
	public void initialize() {
		DataChangeManager.addPropertyChangeListener(BEANID, pcl);
	}

	/**
	 * Creates a new default protocol on first use, so pages that read curObject before any action
	 * still get an object.
	 */
	public DataObject getCurObject() {
		if (curObject == null) {
			curObject = this.newObject();
			
		}

		return curObject;
	}

	public void removeListeners() {
		DataChangeManager.removePropertyChangeListener(BEANID, pcl);
	}

	/**
	 * preProcess runs before validate so that the values edited in the tables are in the protocol
	 * config when it is checked and stored. A validation failure returns at once and keeps the
	 * cached list. An exception is shown and leaves success false, so the page stays open, but the
	 * list is still reset and the manager's dirty flag cleared.
	 */
	public String save() {
		boolean success = false;
		try {
			preProcess((Protocol)curObject);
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
		if (success)
			return LIST_PAGE;
		return "";
	}

	/**
	 * An empty objectId opens a new protocol; otherwise the record with that name is taken from
	 * the cached list. outAdaptorConfig is reset so getOutAdaptorConfig builds it again for the
	 * chosen protocol. Then the editable tables are filled from the protocol config according to
	 * its type.
	 */
	public String toAddPage() {
		String objId = FacesUtils.getRequestParameter("objectId");
		outAdaptorConfig = null;
		if (Util.isNull(objId)) {
			curObject = this.newObject();
		} else {
			curObject = (Protocol) dataList.getObjectByName(objId);
			// HTTP headers come from the response config when the protocol is server side and from
			// the request config otherwise, matching where preProcess writes them back.
			if(((Protocol) curObject).getCurProtocol() instanceof HTTPProtocolConfig) {
				HTTPProtocolConfig temp = (HTTPProtocolConfig)(((Protocol) curObject).getCurProtocol());
				otherParams = getOtherParams();
				List<Param> l = otherParams.getData();
				l.clear();
				Map<String, String> map = null;
				if(temp.getServerSide()) {
					map = temp.getRespConfig().getHeaders();
				} else {
					map = temp.getReqConfig().getHeaders();
				}
				if(map != null && map.size() > 0) {
					Iterator it = map.keySet().iterator();
					while(it.hasNext()) {
						Param param = new Param();
						String name = it.next().toString();
						param.setName(name);
						param.setValue(map.get(name));
						otherParams.getData().add(param);
					}
				}
				// The advanced table is cleared before refilling so opening the same protocol
				// twice does not double its rows.
				Properties bc = temp.getAdvanced();
				Enumeration en = bc.keys();
				((Protocol) curObject).getWsAdvParamters().getData().clear();
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();
					String value = bc.getProperty(key);
					Param pm = new Param();
					pm.setName(key);
					pm.setValue(value);
					((Protocol) curObject).getWsAdvParamters().getData().add(pm);
				}
			} else if (((Protocol) curObject).getCurProtocol() instanceof WSProtocolConfig){
				// Same copy as the HTTP branch, for WS configs: headers by side into otherParams,
				// advanced properties into the advanced table.
				WSProtocolConfig temp = (WSProtocolConfig)(((Protocol) curObject).getCurProtocol());
				otherParams = getOtherParams();
				List<Param> l = otherParams.getData();
				l.clear();
				Map<String, String> map = null;
				if(temp.getServerSide()) {
					map = temp.getRespConfig().getHeaders();
				} else {
					map = temp.getReqConfig().getHeaders();
				}
				if(map != null && map.size() > 0) {
					Iterator it = map.keySet().iterator();
					while(it.hasNext()) {
						Param param = new Param();
						String name = it.next().toString();
						param.setName(name);
						param.setValue(map.get(name));
						otherParams.getData().add(param);
					}
				}
				Properties bc = temp.getAdvanced();
				Enumeration en = bc.keys();
				((Protocol) curObject).getWsAdvParamters().getData().clear();
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();
					String value = bc.getProperty(key);
					Param pm = new Param();
					pm.setName(key);
					pm.setValue(value);
					((Protocol) curObject).getWsAdvParamters().getData().add(pm);
				}
			} else if(((Protocol) curObject).getCurProtocol() instanceof CommonProtocolConfig) {
				otherParams = getOtherParams();
			} else {
				// Any other config type shows its advanced properties; when getCurAdvanceConfig is
				// null the table is left empty.
				otherParams = getOtherParams();
				List<Param> l = otherParams.getData();
				l.clear();
				
				Properties advancedParam = ((Protocol)curObject).getCurAdvanceConfig();
				if(advancedParam != null) {
					Iterator it = advancedParam.keySet().iterator();
					while(it.hasNext()) {
						Param param = new Param();
						String name = it.next().toString();
						param.setName(name);
						param.setValue((String)advancedParam.get(name));
						otherParams.getData().add(param);
					}
				}
			}
		}
		// Runs for new and existing protocols alike, so the reconnect error table is bound
		// whenever the config is IbmQ.
		if (((Protocol)curObject).getCurProtocol() instanceof IbmQProtocolConfig) {
			reconParams = getReconParams();
		}

		return INFO_PAGE;
	}

	/**
	 * Exactly one checked row is allowed: with none or with two or more a message is shown and the
	 * page stays; one row becomes curObject for the start and stop page.
	 */
	public String toStartPage() {
		List<Protocol> selected = getSelectedProtocol();
		if (selected.isEmpty()) {
			Util.showMsg("没有选中任何记录");
			return "";
		}
		if (selected.size() > 1) {
			Util.showMsg("此操作只针对单条记录");
			return "";
		}
		setCurObject(selected.get(0));
		return START_STOP_PAGE;
	}

	private ProtocolMngAdaptor adaptor;

	/**
	 * The adaptor returns null on success and an error text otherwise. Firing the change on
	 * success empties the cached list through pcl.
	 */
	protected boolean addNew() {
		Protocol dep = (Protocol)curObject;
		String s = adaptor.add(dep);
		if (s == null) {
			Util.showOperMessage(dep.getCurProtocol().getID(), "协议",
					OperateType.ADDSUCCESS, "");
			DataChangeManager.firePropertyChange(BEANID);
			return true;
		} else {
			Util.showOperMessage(dep.getCurProtocol().getID(), "协议",  
					OperateType.ADDFAIL, s);

			return false;
		}
	}
	
	/**
	 * Reverse of toAddPage: it writes the edited tables back into the protocol config before
	 * validation and saving. It always returns true.
	 */
	private boolean preProcess(Protocol dep) {
		otherParams = getOtherParams();
		List<Param> list = otherParams.getData();
		List<Param> parm = ((Protocol) curObject).getWsAdvParamters().getData();
		// Only the WSChannelConnector type takes its service ids from the metadata selection.
		if(dep.getType().equalsIgnoreCase("WSChannelConnector")) {
			dep.setServiceIds(((Protocol) curObject).getSelectMetadata());
		}
		// Each function row becomes one ParameterDefinition, and all of them go into a single
		// FunctionDefinition that replaces the server config's function list. For example, three
		// rows give one function with three parameters.
		if(((Protocol) curObject).getCurProtocol() instanceof SAPProtocolConfig) {
			SAPProtocolConfig temp = (SAPProtocolConfig)(((Protocol) curObject).getCurProtocol());
			List<SAPFunctionParam> data = ((Protocol) curObject).getFunctions().getData();
			List<ParameterDefinition> pdList = new ArrayList<ParameterDefinition>();
			for (SAPFunctionParam param : data) {
				ParameterDefinition pd = new ParameterDefinition();
				if(param.getParamName() != null){
					pd.setParamName(param.getParamName());
				}
				if(Integer.valueOf(param.getType()) != null){
					pd.setType(param.getType());
				}
				if(Integer.valueOf(param.getLength()) != null){
					pd.setLength(param.getLength());
				}
				if(Integer.valueOf(param.getOffset()) != null){
					pd.setOffset(param.getOffset());
				}
				if(Integer.valueOf(param.getDecimals()) != null){
					pd.setDecimals(param.getDecimals());
				}
				if(Integer.valueOf(param.getFlags()) != null){
					pd.setFlags(param.getFlags());
				}
				pdList.add(pd);
			}
			FunctionDefinition fd = new FunctionDefinition();
			
			if(pdList != null) fd.setParaList(pdList);
			List<FunctionDefinition> fdList = new ArrayList<FunctionDefinition>();
			fdList.add(fd);
			
			if(fdList != null) 
				temp.getServerConfig()
				.setFunctionList(fdList);
			
		} else if(((Protocol) curObject).getCurProtocol() instanceof HTTPProtocolConfig) {
			// Header rows are collected into a new map, so a name used twice keeps its last value.
			// Clearing the advanced properties before adding drops entries whose rows were deleted
			// in the editor.
			HTTPProtocolConfig temp = (HTTPProtocolConfig)(((Protocol) curObject).getCurProtocol());
			Map<String, String> map= new HashMap<String, String>();
			for(Param p: list) {
				map.put(p.getName(), p.getValue());
			}
			if(temp.getServerSide()) {
				temp.getRespConfig().setHeaders(map);
			} else {
				temp.getReqConfig().setHeaders(map);
			}
			temp.getAdvanced().clear();
			for(Param p : parm) {
				temp.addAdvancedParam(p.getName(), p.getValue());
			}
		} else if(((Protocol) curObject).getCurProtocol() instanceof WSProtocolConfig){
			WSProtocolConfig temp = (WSProtocolConfig)(((Protocol) curObject).getCurProtocol());
			Map<String, String> map= new HashMap<String, String>();
			for(Param p: list) {
				map.put(p.getName(), p.getValue());
			}
			if(temp.getServerSide()) {
				temp.getRespConfig().setHeaders(map);
			} else {
				temp.getReqConfig().setHeaders(map);
			}
			temp.getAdvanced().clear();
			for(Param p : parm) {
				temp.addAdvancedParam(p.getName(), p.getValue());
			}
			
		} else if(((Protocol) curObject).getCurProtocol() instanceof IbmQProtocolConfig) {
			// The config's error code list is cleared and rebuilt from the rows, each row name
			// parsed as an integer. A name such as "x" throws NumberFormatException, which save
			// catches and shows. The parameter rows are stored as the advanced config as well.
			IbmQProtocolConfig temp = (IbmQProtocolConfig)(((Protocol) curObject).getCurProtocol());
			List<IbmQErrorCodeConfig> errorList = temp.getReconn().getErrorCodes();
			reconParams = ((Protocol) curObject).getReconErrorCodes();
			List<Param> errors =reconParams.getData();
			errorList.clear();
			for(Param p : errors) {
				errorList.add(new IbmQErrorCodeConfig(Integer.parseInt(p.getName())));
			}
			((Protocol)curObject).setAdvanceConfig(list);
		} else{
			((Protocol)curObject).setAdvanceConfig(list);
		}
		return true;
	}
	
	/**
	 * Returns null when the metadata list was never built or is empty; otherwise it collects the
	 * codes of checked entries and also stores them as the protocol's service ids.
	 */
	private List<String> getSelectedMetadatas() {
		if (metadataList == null || metadataList.size() == 0) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (ErrorCode ec : metadataList) {
			if (ec.isCheck()) {
				list.add(ec.getErrorCode());
			}
		}
		((Protocol)curObject).setServiceIds(list);
		return list;
	}
	
	/**
	 * Registers the node-to-bean mapping and subscribes to list changes as soon as the bean is
	 * created.
	 */
	public ProtocolMngBean() {
		Util.map_node_bean.put(NODEID, BEANID);
		initialize();
	}

	/**
	 * New records are flagged newguy so save sends them to addNew, and default to the
	 * TCPServiceConnector type.
	 */
	public DataObject newObject() {
		Protocol d = new Protocol();
		d.setNewguy(true);
		d.setType("TCPServiceConnector");
		return d;
	}

	/**
	 * The table loads its rows from the adaptor lazily on the first getData; setting the data to
	 * null makes the next read load them again.
	 */
	public DataTable getDataList() {
		if (dataList == null) {
			dataList = new DataTable() {
				public List getData() {
					if (data == null) {
						data = ProtocolMngBean.this.getObjList();
					}

					return data;
				}
			};
		}
		return dataList;
	}

	protected List getObjList() {
		return adaptor.retreive();
	}
	/**
	 * Same contract as addNew: a null result means success, and the change event empties the
	 * cached list.
	 */
	protected boolean update() {
		Protocol dep = (Protocol)curObject;
		String s = adaptor.update(dep);
		if (s == null) {
			DataChangeManager.firePropertyChange(BEANID);
			Util.showOperMessage(dep.getCurProtocol().getID(), "协议",
					OperateType.UPDATESUCCESS, "");
			return true;
		} else {
			Util.showOperMessage(dep.getCurProtocol().getID(), "协议",  
					OperateType.UPDATEFAIL, s);
			return false;
		}
	}

	/**
	 * A null result means the current object is valid; any text is shown and makes save stay on
	 * the page.
	 */
	public String validate() {
		String s = curObject.validate();
		if (s != null) {
			Util.showUiMessage(s);
		}
		return s;
	}

	/**
	 * Dropping the bound-location table makes it rebuild from whichever protocol is current next
	 * time.
	 */
	public String back() {
		bindLocations = null;
		return LIST_PAGE;
	}

	/**
	 * Checked rows are deleted one by one, and the loop stops at the first error, which is
	 * reported with the row's 1-based position. Rows deleted before the error stay deleted, and
	 * the change is still fired if any succeeded.
	 */
	public void delete(ActionEvent ev) {
		List svcs = dataList.getData();
		boolean deletedata = false;
		try {

			for (int i = 0; i < svcs.size(); i++) {
				Protocol g = (Protocol) svcs.get(i);
				if (g.isCheck()) {
					String s = adaptor.delete(g);
					if (s != null) {
						Util.showMsg("删除第" + (i + 1) + "个出现错误：" + s);
						break;
					} else {
						deletedata = true;
					}
				}
			}
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error(e);
		}
		if (deletedata) {
			DataChangeManager.firePropertyChange(BEANID);
		}
		dataList.setData(null);
	}

	/**
	 * Ids are joined with a leading comma that substring(1) removes; for ids A and B the text
	 * ",A,B" becomes "A,B". A null or empty adaptor result counts as success. bindLocations is
	 * dropped afterwards so the statuses are read again.
	 */
	public void start(ActionEvent ev) {
		List<DataObject> selItem = this.getBindLocations().getSelectedItem();
		if (selItem.size() < 1) {
			Util.showMsg("请选中要需要启动的协议");
			return;
		}
		String name = "";
		List<Channel> list = new ArrayList<Channel>();
		for (Iterator it = selItem.iterator(); it.hasNext();) {
			Channel c = (Channel) it.next();
			list.add(c);
			name += "," + c.getId();
		}

		try {
			String s = adaptor.start(list);
			if (s == null || "".equals(s))
				Util.showOperMessage(name.substring(1), "协议", OperateType.STARTSUCCESS,
						"");
			else
				Util.showOperMessage(name.substring(1), "协议", OperateType.STARTFAIL,
						s);

		} catch (Exception e) {
			Util.showOperMessage(name.substring(1), "协议", OperateType.STARTFAIL,
					e.getMessage());
			logger.error(e);
		}
		this.bindLocations = null;
	}

	/**
	 * Same flow as start, except that an exception is shown as a plain message rather than as a
	 * stop failure.
	 */
	public void stop(ActionEvent ev) {
		List<DataObject> selItem = this.getBindLocations().getSelectedItem();
		if (selItem.size() < 1) {
			Util.showMsg("请选中要需要停止的协议");
			return;
		}
		List<Channel> list = new ArrayList<Channel>();
		String name = "";
		for (Iterator it = selItem.iterator(); it.hasNext();) {
			Channel c = (Channel) it.next();
			list.add(c);
			name += "," + c.getId();
		}

		try {
			String s = adaptor.stop(list);

			if (s == null || "".equals(s))
				Util.showOperMessage(name.substring(1), "协议", OperateType.STOPSUCCESS,
						"");
			else
				Util.showOperMessage(name.substring(1), "协议", OperateType.STOPFAIL, s);
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error(e);
		}
		this.bindLocations = null;
	}

	/**
	 * The query template starts with a null type, which query treats as no type filter.
	 */
	public DataObject getQueryObj() {
		if (queryObj == null) {
			Protocol temp = new Protocol();
			temp.setType(null);
			this.queryObj = temp;
			queryObj.setNewguy(false);
		}
		return queryObj;
	}

	/**
	 * With neither a name nor a type given, the full list is shown. Otherwise a row matches when
	 * its ID is like the name and, if a type is given, its type equals it ignoring case. For
	 * example, name "ab" with no type keeps every row whose ID is like "ab".
	 */
	public void query(ActionEvent ev) {
		Protocol w = (Protocol) this.getQueryObj();
		List list = getObjList();
		List result = new ArrayList();
		String dept = w.getName();
		String type = w.getType();
		if (Util.isNull(dept) && Util.isNull(type)) {
			this.getDataList().setData(list);
			return;
		}
		if (Util.isNull(dept)) {
			dept = "";
		}
		if (Util.isNull(type)) {
			type = "";
		}
		for (Iterator it = list.iterator(); it.hasNext();) {
			Protocol ws = (Protocol) it.next();

			if (Util.like(ws.getID(), dept)) {
				if (type.equals("")) {
					result.add(ws);
					continue;
				}
				if (ws.getType().equalsIgnoreCase(type)) {
					result.add(ws);
				}
			}
		}
		this.getDataList().setData(result);
		w = null;

	}

	public void setAdaptor(ProtocolMngAdaptor adaptor) {
		this.adaptor = adaptor;
	}

	public List<SelectItem> getTypeSelectItems() {
		return Protocol.getTypeSelectItems();
	}

	/**
	 * Puts an "all" option with a null value first; choosing it leaves the type empty in query.
	 */
	public List<SelectItem> getAllTypeSelectItems() {
		List<SelectItem> temp = Protocol.getTypeSelectItems();
		temp.add(0, new SelectItem(null, "全部"));
		return temp;
	}

	public List<SelectItem> getSelectItems_ConnectionType() {
		return Protocol.getSelectItems_ConnectionType();
	}


	private List<ErrorCode> metadataList;

	/**
	 * Rebuilt on every call from the metadata list, checking the entries that the current protocol
	 * already lists as service ids. The result is kept in metadataList for getSelectedMetadatas.
	 */
	public List<ErrorCode> getMetadataList() {
		List<String> svcIds = null;
		if(((Protocol)curObject).getServiceIds() != null)
			svcIds  = ((Protocol)curObject).getServiceIds();
		List<ErrorCode> list = new ArrayList<ErrorCode>();
		List<String> list2 = MetadataUtil.getMetadatas();
		for (String svc : list2) {
			ErrorCode ec = new ErrorCode(svc, svc);
			if (svcIds != null && svcIds.contains(svc)) {
				ec.setCheck(true);
			}
			list.add(ec);
		}
		this.metadataList = list;
		return metadataList;
	}

	private boolean isWebServer;

	private Page distributePage;

	public void setWebServer(boolean isWebServer) {
		this.isWebServer = isWebServer;
	}

	public boolean getIsWebServer() {
		return isWebServer;
	}

	/**
	 * Same single-selection rule as toStartPage; the chosen protocol becomes curObject for the
	 * distribute page.
	 */
	public String toBroadCast() {
		List<Protocol> selected = this.getSelectedProtocol();
		if (selected.isEmpty()) {
			Util.showMsg("没有选中任何记录");
			return "";
		}
		if (selected.size() > 1) {
			Util.showMsg("下发操作只针对单条记录");
			return "";
		}
		this.setCurObject(selected.get(0));
		return DISTRIBUTE_PAGE;
	}
	
	/**
	 * Reads the cached list and returns its checked rows, or an empty list when there are no rows.
	 */
	private List<Protocol> getSelectedProtocol() {
		List<Protocol> list = new ArrayList<Protocol>();
		List svcs = dataList.getData();
		if (svcs == null || svcs.size() == 0) {
			return list;
		}

		for (int i = 0; i < svcs.size(); i++) {
			Protocol g = (Protocol) svcs.get(i);
			if (g.isCheck()) {
				list.add(g);
			}
		}
		return list;
	}

	private String location;

	/**
	 * Joins both location lists into the first one and offers each location with the same label
	 * and value.
	 */
	public List<SelectItem> getLocations() {
		List<String> location = LocationUtil
				.getLocationList(1);
		List<String> location2 = LocationUtil
				.getLocationList(2);
		location.addAll(location2);
		List<SelectItem> ds = new ArrayList<SelectItem>();
		for (String loc : location) {

			SelectItem si = new SelectItem();
			si.setLabel(loc);
			si.setValue(loc);
			ds.add(si);
		}
		return ds;
	}

	/**
	 * Builds one Channel per location of the current protocol, with its status from
	 * ServiceStatusMng. The rows are cached until the data is set to null, which start, stop, back
	 * and sendTo do.
	 */
	public DataTable getBindLocations() {

		if (bindLocations == null) {
			bindLocations = new DataTable() {
				public List getData() {

					if (data == null) {
						data = new ArrayList();

						Protocol protocol = (Protocol) ProtocolMngBean.this.getCurObject();

						List<String> locations = protocol.getLocations();
						if (locations == null || locations.size() == 0)
							return data;
						for (String loc : locations) {
							Channel prop = new Channel();
							prop.setID(protocol.getId());
							prop.setLocation(loc);
							prop.setStatus(ServiceStatusMng.getInstance().getProtocolStatus(protocol.getId(), loc));
							data.add(prop);
						}
					}
					return data;

				}
			};
		}
		return bindLocations;
	}

	public void setSendToLocation(String location) {
		this.location = location;
	}

	public String getSendToLocation() {
		return this.location;
	}

	/**
	 * Releases any binding of the protocol at the chosen location, then pushes an update item and
	 * notifies the containers. Only when the notification succeeds is the location added, without
	 * duplicates, to the protocol and bound again. On failure each failure message is shown, or a
	 * timeout message when there are none.
	 */
	public void sendTo(String clusterNotify) {
		ProtocolBindSvc svc = new ProtocolBindSvc();
		String location = getSendToLocation();
		Protocol p = (Protocol) getCurObject();
		IProtocolMapping map = new ProtocolMapping();
		map.setProtocolId(p.getId());
		map.setLocation(location);
		map.setSType("SERVICE");

		map.setVersion("");
		map.setServiceId(location);
		map.setMapType("LOCATION");
		svc.releaseBind(map);
		ProtocolManager manager = ProtocolManager.getInstance();
		manager.setDirty(true);
		manager.setProjectName(p.getProjectid());
		BindingObject obj = new BindingObject();
		obj.setServiceid(location);
		obj.setSType("LOCATION");
		obj.setLocation(location);
		obj.setProtocolid(p.getId());
		manager.pushItem(obj, "update_protocol");
		if (manager.doNotifyContainer()) {
			if (p.getLocations() == null) {
				p.setLocations(new ArrayList<String>());
			}
			if (!p.getLocations().contains(location))
				p.getLocations().add(location);

			svc.bind(map);

			Util.showInfoMsg("协议下发成功");

		} else {
			ResultDetail retDetail = manager.getReturnDetail();
			if (retDetail.isFailure()) {
				List<String> l1 = retDetail.getFailureMsg();
				for (String st : l1) {
					Util.showMsg("协议下发到容器失败:[" + st
							+ "],容器可能无法启动协议!");
				}
			} else {
				Util.showMsg("通知容器超时,协议下发到容器失败!");
			}
		}
		this.getBindLocations().setData(null);
	}
	/**
	 * Same release, push and notify sequence as the other sendTo, but it reports through operation
	 * messages. On success it also rebuilds the ProtocolBind for the protocol type with its
	 * adapters and thread pool and updates ConsoleCache. An exception there is only printed and
	 * does not undo the success message.
	 */
	public void sendTo(ActionEvent event) {
		ProtocolBindSvc svc = new ProtocolBindSvc();
		String location = getSendToLocation();
		Protocol p = (Protocol) getCurObject();
		IProtocolMapping map = new ProtocolMapping();
		map.setProtocolId(p.getId());
		map.setLocation(location);
		map.setSType("SERVICE");

		map.setVersion("");
		map.setServiceId(location);
		map.setMapType("LOCATION");
		svc.releaseBind(map);
		ProtocolManager manager = ProtocolManager.getInstance();
		manager.setDirty(true);
		manager.setProjectName(p.getProjectid());
		BindingObject obj = new BindingObject();
		obj.setServiceid(location);
		obj.setSType("LOCATION");
		obj.setLocation(location);
		obj.setProtocolid(p.getId());
		manager.pushItem(obj, "update_protocol");
		boolean falg=false;
		if (manager.doNotifyContainer()) {
			if (p.getLocations() == null) {
				p.setLocations(new ArrayList<String>());
			}
			if (!p.getLocations().contains(location))
				p.getLocations().add(location);

			svc.bind(map);

			Util.showOperMessage(p.getId(), "协议",OperateType.SENDSUCCESS, "");
			//更新ConsoleCache
			ProtocolBind pb=null;
			try {
				pb = (ProtocolBind) BindParserFactory.getInstance().getParser(p.getType()).transform(p);
				pb.setRequestAdapter(p.getRequestAdapter());
				pb.setResponseAdaprer(p.getResponseAdaprer());
				pb.setThreadPool(p.getThreadPool());
				ConsoleCache.getInstance().updateProtocolBind(pb);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ResultDetail retDetail = manager.getReturnDetail();
			if (retDetail.isFailure()) {
				List<String> l1 = retDetail.getFailureMsg();
				for (String st : l1) {
					Util.showOperMessage(p.getId(), "协议",OperateType.SENDFAIL,
							st + ",容器可能无法启动协议!");
				}
			} else {
				Util.showOperMessage(p.getId(), "协议",OperateType.SENDFAIL,"通知容器超时");					
			}
		}
		this.getBindLocations().setData(null);
		
		if(falg){
			AdapterTemplateSvc templateService =new AdapterTemplateSvc();
			String reqAdp=p.getRequestAdapter();
			String respAdp=p.getResponseAdaprer();

			String msg="";
			AdapterTemplate temp=new AdapterTemplate();
			if(reqAdp!=null&&!"".equals(reqAdp)){
				//获取下发适配器模板
				temp=templateService.query(reqAdp,null);
				if(temp!=null)
					msg+=templateService.doNotify(temp);

			}
			if(respAdp!=null&&!"".equals(respAdp)){
				temp=templateService.query(respAdp,null);
				if(temp!=null)
					msg+=templateService.doNotify(temp);

			}
		}
		
	}	
	/**
	 * Stops at the first selected protocol that is bound to a location or referenced by a service
	 * system. ConfirmBean is then given this bean, with a warning text in that case and without
	 * one otherwise.
	 */
	public void confirmDelete(ActionEvent ev) {
		if (this.dataList.getSelectedItem().size() > 0) {
			ProtocolBindSvc svc = new ProtocolBindSvc();
			boolean hasBind = false;
			for (DataObject p : this.dataList.getSelectedItem()) {
				if (svc.getLocationList(p.getId()).size() > 0) {
					hasBind = true;
					break;
				}
				if (svc.hasServiceSysRef(p.getId())) {
					hasBind = true;
					break;
				}
			}
			if (hasBind) {
				ConfirmBean.setExecutor(this,
						"选中的协议已经绑定到服务、渠道或者服务系统，请确认是否删除记录");
			} else {
				ConfirmBean.setExecutor(this);
			}
		} else {
			Util.showMsg("请选中要删除的记录");
		}
	}

	/**
	 * Unregisters pcl so DataChangeManager stops calling back into this bean.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		removeListeners();
	}

	/**
	 * Drops the whole table; getDataList creates a new one that loads on its first read.
	 */
	public void refreshStatus(ActionEvent e) {
		dataList = null;
	}
	
	/**
	 * New rows are appended while the table is smaller than a page and are otherwise inserted at
	 * the last slot of the first page. For example, with page size 10 and 12 rows the new row goes
	 * in at index 9.
	 */
	public void addParam(ActionEvent e) {
		otherParams = ((Protocol) getCurObject()).getOtherParamters();
		int size = otherParams.getData().size();
		int pageSize = otherParams.getPageSize();
		int addPosition = size < pageSize ? size : pageSize - 1;
		otherParams.getData().add(addPosition, new Param());
	}

	/**
	 * Works on the otherParams field set by toAddPage or addParam. The index steps back after each
	 * removal so the row that moves into that slot is checked too; rows checked at 0 and 1 are
	 * both removed.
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
		if (msg.length() != 0) {
			Util.showUiMsg(msg, e);
		}
	}
	
	/**
	 * Same placement rule as addParam, applied to the reconnect error code rows.
	 */
	public void addECParam(ActionEvent e) {
		reconParams = ((Protocol) getCurObject()).getReconErrorCodes();
		int size = reconParams.getData().size();
		int pageSize = reconParams.getPageSize();
		int addPosition = size < pageSize ? size : pageSize - 1;
		reconParams.getData().add(addPosition, new Param());
	}

	/**
	 * Removes the checked error code rows, stepping back after each removal so adjacent checked
	 * rows are not skipped.
	 */
	public void deleteECParam(ActionEvent e) {
		List<Param> ps = reconParams.getData();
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
	
	/**
	 * Uses a fixed limit of 5 instead of the page size: with 7 rows the new row goes in at index
	 * 4.
	 */
	public void addParam_sap(ActionEvent e) {
		DataTable functions = ((Protocol) getCurObject()).getFunctions();
		int size = functions.getData().size();
		int maxSize = 5;
		int addPosition = size < maxSize ? size : maxSize - 1;
		
		List<SAPFunctionParam> data = functions.getData();
		data.add(addPosition, new SAPFunctionParam());
	}
	/**
	 * Removes the checked SAP parameter rows of the current protocol, stepping back after each
	 * removal.
	 */
	public void deleteParam_sap(ActionEvent e) {
		List<SAPFunctionParam> ps = ((Protocol) getCurObject()).getFunctions().getData();
		String msg = "";
		for (int i = 0; i < ps.size(); i++) {
			SAPFunctionParam p = ps.get(i);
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
	 * Same fixed limit of 5 as addParam_sap, applied to the advanced property rows.
	 */
	public void addParam_ws(ActionEvent e) {
		wsAdvParams = ((Protocol) getCurObject()).getWsAdvParamters();
		int size = wsAdvParams.getData().size();
		int maxSize = 5;
		int addPosition = size < maxSize ? size : maxSize - 1;
		wsAdvParams.getData().add(addPosition, new Param());
	}

	/**
	 * Removes the checked advanced property rows, stepping back after each removal.
	 */
	public void deleteParam_ws(ActionEvent e) {
		List<Param> ps = ((Protocol) getCurObject()).getWsAdvParamters().getData();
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
	
	
	/**
	 * Server-side protocols are offered IN templates and all others OUT templates.
	 */
	public List<SelectItem> getAdapterItems() {
		AdapterTemplateManager mng = new AdapterTemplateManager();
		
		String local = AdapterTemplateManager.OUT;
		if(((Protocol)curObject).getCurProtocol().getServerSide())
			local = AdapterTemplateManager.IN;
		//获取适配器模板供选择
		return mng.getProtocolAdapterTemplateOptions(local, true);
	}
	
	/**
	 * The leading empty option lets the user choose no thread pool; then each pool name is offered
	 * as both label and value.
	 */
	public List<SelectItem> getThreadPoolItems() {
		List<SelectItem> selectItems = new ArrayList<SelectItem>(5);
		selectItems.add(new SelectItem("", ""));
		ThreadPoolSvc svc = new ThreadPoolSvc();
		List<ThreadPoolBean> list = svc.getAllData();
		for (ThreadPoolBean bean : list) {
			selectItems.add(new SelectItem(bean.getName(), bean.getName()));
		}
		return selectItems;
	}
	
	/**
	 * Does nothing when both old and new values are empty; otherwise it queues this bean in the
	 * session rerender list.
	 */
	public void typeChanged(ValueChangeEvent e) {
		if(Util.isNull(e.getNewValue()) && Util.isNull(e.getOldValue()))
			return;
		SessionDataBean.getSessionDataBean().getRerenderList().add(this);
	}
	
	/**
	 * Empty, so being queued by typeChanged has no effect of its own here.
	 */
	public void render() {

	}
}
