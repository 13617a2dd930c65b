/*
 * Backs the proxy-service management screens: a list page that queries, starts, stops and deletes
 * proxy services, a copy page that clones an existing proxy configuration, a config page that adds
 * or edits a configuration, and an info page that edits a service's adapters and parameters. The
 * inner page classes are non-static and share the outer fields listPage, servicePage, configPage
 * and copyPage. Navigation methods replace those fields with fresh page objects and return the
 * outcome string of the target page, or "" to stay put. Data tables load lazily whenever their
 * data is null, so setting data to null forces a reload. An info page needs both its Service and
 * its ProxyConfig set before it is rendered.
 */
package com.dc.esb.monitor.view.serviceMng.proxySvcMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ProxyServiceSvc;
import com.dc.esb.monitor.impls.service.ServiceStatusMng;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.CommonDataAdpt;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.IPage;
import com.dc.esb.monitor.view.Rerender;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateManager;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfigInterceptor;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.ContextUtilBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.icesoft.faces.component.datapaginator.DataPaginator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class ProxySvcMngBean {
	private static final MyLog logger = MyLogHelper.getFactory()
			.getLog(ProxySvcMngBean.class);
	/**
	 * Obtained once per bean instance and shared by all inner pages.
	 */
	private SvcMngAdaptor svcMngAdaptor = Util.getSvcMngAdaptor();

	private DataTable adaptorServices;

	public CopyPage getCopyPage() {
		return copyPage;
	}

	public void setCopyPage(CopyPage copyPage) {
		this.copyPage = copyPage;
	}

	public ListPage getListPage() {
		return listPage;
	}

	public void setListPage(ListPage listPage) {
		this.listPage = listPage;
	}

	public InfoPage getServicePage() {
		return servicePage;
	}

	public void setServicePage(InfoPage servicePage) {
		this.servicePage = servicePage;
	}

	public ConfigPage getConfigPage() {
		return configPage;
	}

	public void setConfigPage(ConfigPage configPage) {
		this.configPage = configPage;
	}

	/**
	 * Only the list page exists from the start; the other three stay null until a navigation
	 * method builds them, and their back() methods return through this field.
	 */
	private ListPage listPage = new ListPage();
	private InfoPage servicePage;
	private ConfigPage configPage;
	private CopyPage copyPage;

	// Doubles single quotes so a value cannot break out of an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public DataTable getAdaptorServices() {
		if (adaptorServices == null) {
			// Loads the business adapter services on the first getData call and returns the cached
			// list afterwards.
			adaptorServices = new DataTable() {
				@Override
				public List getData() {
					if(data == null)
						data = svcMngAdaptor.getBussAdaptorServices(); 
					return data;
				}
			};
		}
		return adaptorServices;
	}

	/**
	 * Holds the proxy-service table and the query form object whose name, group and status drive
	 * query().
	 */
	public class ListPage implements ICommonAction,IPage{
		private DataTable serviceList;
		private Service querySvc = new Service();

		

		public String forward(){
			return "listPage";
		}

		public Service getQuerySvc() {
			return querySvc;
		}

		/**
		 * Reads the serviceList field directly, so getServiceList must already have created the
		 * table. With nothing selected it only shows a prompt; otherwise this page is handed to
		 * ConfirmBean as its executor.
		 */
		public void confirmDelete(ActionEvent ev) {
			if(this.serviceList.getSelectedItem().size()>0)
				ConfirmBean.setExecutor(this);
			else{
				Util.showMsg("请选中要删除的记录");
			}
		}

		/**
		 * Stops every checked service on the session's current out node, then refreshes the status
		 * cache. On AdminServiceException the refresh is skipped and the error is shown and
		 * logged.
		 */
		public void stop(ActionEvent e) {
			try {
				List<Service> dataObjectList = getServiceList().getData();
				List<String> svcs = DataObject.getCheckNameList(dataObjectList);
				svcMngAdaptor.stopSvcs(svcs, SessionDataBean.getSessionDataBean().getNodeOut());
				this.refreshStatus(e);
			} catch (AdminServiceException e1) {
				Util.showUiMessage(e1.getMessage());
				logger.error("stop services error:", e1);
			}
		}

		/**
		 * Same flow as stop, but starting the checked services.
		 */
		public void start(ActionEvent e) {
			try {
				List<Service> dataObjectList = getServiceList().getData();
				List<String> svcs = DataObject.getCheckNameList(dataObjectList);
				svcMngAdaptor.startSvcs(svcs, SessionDataBean.getSessionDataBean().getNodeOut());
				this.refreshStatus(e);
			} catch (AdminServiceException e1) {
				Util.showUiMessage(e1.getMessage());
				logger.error("start services error:", e1);
			}
		}

		public void query(ActionEvent e) {
			// Filter keys for the adaptor query: SERVICEID and GROUPNAME only when filled in,
			// SERVICETYPE always PROXY.
			Map<String, String> m = new HashMap<String, String>(4);
			if (!Util.isNull(querySvc.getName())) {
				m.put("SERVICEID", querySvc.getName());
			}
			if (!Util.isNull(querySvc.getGroup().getName())) {
				m.put("GROUPNAME", querySvc.getGroup()
						.getName());
			}
			m.put("SERVICETYPE", "PROXY");
			List<Service> ss;
			if (m.size() == 0) {
				this.serviceList = null;// 清空当前数据列表
				ss = getServiceList().getData();
			} else {
				ss = svcMngAdaptor.query(m);
			}
			// The status filter runs in memory after the query and keeps only services whose
			// status equals the chosen one exactly, case included.
			if (!Util.isNull(querySvc.getStatus())) {
				String st = querySvc.getStatus();
				// Removing through the iterator edits ss in place without a
				// ConcurrentModificationException.
				for (Iterator<Service> it = ss.iterator(); it.hasNext();) {
					Service s = it.next();
					if (!st.equals(s.getStatus())) {
						it.remove();
					}
				}
			}
			// The table's getData then overlays the current status on each entry before returning
			// it.
			this.getServiceList().setData(ss);
		}

		/**
		 * Only refreshes the shared status cache; the table picks up new statuses on its next
		 * getData call.
		 */
		public void refreshStatus(ActionEvent e) {
			ServiceStatusMng.getInstance().refresh();
		}

		
		/**
		 * Builds the delete list from checked rows. deletePxSvc returning null means success, and
		 * clearing the data makes the table reload from the adaptor; a non-null string is shown as
		 * the message and the data is kept.
		 */
		public void delete(ActionEvent e) {
			List svcs = getServiceList().getData();
			List<Service> deleteList = new ArrayList<Service>();
			for (int i = 0; i < svcs.size(); i++) {
				DataObject s = (DataObject) svcs.get(i);
				if (s.isCheck()) {
					deleteList.add((Service) s);
				}
			}
			try {
				String s = svcMngAdaptor.deletePxSvc(deleteList);
				if (s == null) {
					getServiceList().setData(null);
				} else
					Util.showMsg(s);
			} catch (Exception e1) {
				Util.logAndshowUiErrMessage(e1);
			}
		}

		public DataTable getServiceList() {
			if (serviceList == null) {
				// The list loads from the proxy adaptor the first time, but every getData call
				// rewrites each Service's status from ServiceStatusMng by name and location.
				// Entries that are not Services pass through unchanged.
				serviceList = new DataTable() {
					@Override
					public List getData() {
						if(this.data == null)
							setData(Util.getProxyMngAdaptor().getSvcList());
						if (data != null) {
							ServiceStatusMng mng = ServiceStatusMng
									.getInstance();
							for (Object obj : data) {
								if (obj instanceof Service) {
									Service service = (Service) obj;
									service.setStatus(mng.getStatus(service
											.getName(), service.getLocation()));
								}
							}
						}
						return data;
					}
				};
			}
			return serviceList;
		}

		public void setServiceList(DataTable serviceList) {
			this.serviceList = serviceList;
		}

		/**
		 * Looks up the clicked row by its objectId request parameter in the existing table, so the
		 * list must already be loaded.
		 */
		public String toInfoPage() {
			String requestParameter = FacesUtils.getRequestParameter("objectId");
			Service s = (Service)this.serviceList.getObjectByName(requestParameter);
			//设置基本信息
			servicePage = new InfoPage();
			servicePage.setCurObject(s);
			
			ProxyServiceSvc proxySvc = new ProxyServiceSvc();
			ProxyConfig conf = proxySvc.getProxyConfig(s.getName());
			servicePage.setCurConfig(conf);
			
			// A service without a channel bean gets one from the current out location for proxy
			// type "out", in any letter case, and from the current in location for every other
			// type.
			if(s.getChannelBean() == null){
				if ("out".equalsIgnoreCase(conf.getProxyType())) {
					s.initByChannelBean(ChannelUtil.getChannelBeanByID(requestParameter, GlobalParam.getInstance().getCurOutLoc()));
				}else {
					s.initByChannelBean(ChannelUtil.getChannelBeanByID(requestParameter, GlobalParam.getInstance().getCurInLoc()));
				}
			}
			return servicePage.forward();
		}
		
		/**
		 * A new CopyPage each time resets proxyType to "out" and discards any previously loaded
		 * copy list.
		 */
		public String toCopyPage() {
			copyPage = new CopyPage();
			return copyPage.forward();
		}
		public String toConfigPage() {
			String serviceid = FacesUtils.getRequestParameter("objectId");
			configPage = new ConfigPage();
			ProxyConfig conf = null;
			// A null or empty objectId means a new configuration: type "out" and the newguy flag
			// set, which ConfigPage.save uses to choose add over update.
			if (serviceid == null || "".equals(serviceid)) {
				conf = new ProxyConfig();
				conf.setProxyType("out");
				conf.setNewguy(true);
			} else {
				ProxyServiceSvc svc = new ProxyServiceSvc();
				conf = svc.getProxyConfig(serviceid);
				// Existing configurations open only when their installer type is "installer", in
				// any case; otherwise a message is shown and "" keeps the user on the list.
				if(!"installer".equalsIgnoreCase(conf.getInstallerType())){
					Util.showMsg("该代理服务不支持界面配置");
					return "";
				}
			}
			configPage.setCurConfig(conf);
						
			return configPage.forward();
		}
	}
	
	/**
	 * Lists proxy configurations of the chosen type so one can be copied or opened for
	 * configuration.
	 */
	public class CopyPage implements IPage{
		private DataTable serviceList;
		private String proxyType="out";
		public String getProxyType() {
			return proxyType;
		}
		public void setProxyType(String proxyType) {
			this.proxyType = proxyType;
		}
		public String forward(){
			return "copyPage";
		}
		public String back(){
			return listPage.forward();
		}
		/**
		 * Reloads the list from the event's new value rather than the proxyType field, and relies
		 * on getServiceList having already created the table.
		 */
		public void proxyTypeChanged(ValueChangeEvent e) {
			ProxyServiceSvc proxySvc = new ProxyServiceSvc();
			serviceList.setData(proxySvc.getProxySvcConfig((String)e.getNewValue()));
		}
		
		public DataTable getServiceList() {
			if(serviceList==null){
				serviceList = new DataTable(){
					@Override
					public List getData() {
						if(data==null){
							ProxyServiceSvc proxySvc = new ProxyServiceSvc();
							setData(proxySvc.getProxySvcConfig(proxyType));
						}
						return data;
					}
				};
			}
			return serviceList;
		}
		public void setServiceList(DataTable serviceList) {
			this.serviceList = serviceList;
		}
		
		/**
		 * Exactly one row must be selected: zero or more than one shows a message and returns "".
		 * The copy runs with the page's current proxyType and the selected id. On success a notice
		 * that routing may not be configured is shown, and a new ListPage forces a fresh list.
		 */
		public String save(){
			boolean success = false;
			try{
				ProxyServiceSvc proxySvc = new ProxyServiceSvc();
				
				List<DataObject> selItems = this.serviceList.getSelectedItem();
				if(selItems.size()==0){
					Util.showMsg("请选择拷贝的服务");
					return "";
				}
				if(selItems.size()>1){
					Util.showMsg("只能选择一条记录");
					return "";
				}
				
				String serviceid=selItems.get(0).getId();
				ProxyConfig curConfig = new ProxyConfig();
				curConfig.setProxyType(proxyType);
				curConfig.setServiceId(serviceid);
				if(proxySvc.copyProxyConfig(curConfig)){
					success = true;
					Util.showMsg("服务可能未配置路由:"+curConfig.getServiceId());
				}else{
					Util.showMsg(proxySvc.getMessage());
				}
			}catch (Exception e) {
				Util.logAndshowUiErrMessage(e);
			}
			if (success) {
				listPage = new ListPage();
				return listPage.forward();
			}
			return "";
		}
		
		/**
		 * Unlike the list page's version there is no installer-type check, and the page is flagged
		 * as reached from the copy flow.
		 */
		public String toConfigPage() {
			ProxyServiceSvc proxySvc = new ProxyServiceSvc();
			
			String serviceid = FacesUtils.getRequestParameter("objectId");
			configPage = new ConfigPage();
			configPage.setNotCopy(false);
			ProxyConfig conf = null;
			conf = proxySvc.getProxyConfig(serviceid);
			configPage.setCurConfig(conf);
			return configPage.forward();
		}
	}
	
	public class ConfigPage implements IPage{
		ProxyConfig curConfig;
		/**
		 * True unless the page was opened from the copy page.
		 */
		boolean isNotCopy=true;

		public boolean isNotCopy() {
			return isNotCopy;
		}

		public void setNotCopy(boolean isNotCopy) {
			this.isNotCopy = isNotCopy;
		}

		public String forward(){
			return "configPage";
		}
		
		public String back(){
			return listPage.forward();
		}
		
		public ProxyConfig getCurConfig() {
			return curConfig;
		}
		/**
		 * Drops the first character of the context path, e.g. "/esb" becomes "esb".
		 */
		public String getContextName(){
			return new ContextUtilBean().getContextPath().substring(1);
		}
		/**
		 * Intentionally empty so a form binding can write the property without effect.
		 */
		public void setContextName(String value){
			
		}

		public void setCurConfig(ProxyConfig curConfig) {
			this.curConfig = curConfig;
		}
		/**
		 * A non-null validate() result ends the save with ""; no message is added here.
		 */
		public String save(){
			boolean success = false;
			try{
				if(this.curConfig.validate()!=null)
					return "";
				// New configurations must pass the name-clash check first; existing ones go
				// straight to update.
				if (curConfig.isNewguy()) {
					String msg = checkValidate(curConfig);
					if (msg != null) {
						Util.showUiMessage(msg, FacesMessage.SEVERITY_ERROR,
								null);
						return "";
					} else {
						success = addNew();
					}
				}else{
					success = update();
				}
			} catch (Exception e) {
				Util.logAndshowUiErrMessage(e);
			}
			// After a successful add or update, builds a fresh Service for the info page, named
			// after the configuration's service id.
			if(success){
				servicePage=new InfoPage();
				Service s=new Service();
				
				CommonDataAdpt commonDataAdpt = Util.getCommonDataAdpt();
				
				IAddress ia = commonDataAdpt.getRouteino();
				// Route strings are the queue name and provider URL joined by one space.
				String routeIn= ia.getQueueName()+" "+ia.getProviderURL();
				
				IAddress ipa = commonDataAdpt.getRouteouto();
				String routeOut= ipa.getQueueName()+" "+ipa.getProviderURL();
				
				String routeOutid=ipa.getID();
				String routeInid=ia.getID();
				
				s.setName(curConfig.getServiceId());
				// The service here is freshly built, so its routes are empty and always take the
				// default route-in and route-out addresses, with the default route's delivery mode
				// and session count.
				if(s.getRouteIn()==null||s.getRouteOut()==null){
					s.setRouteIn(routeIn);
					s.setRouteOut(routeOut);
			        s.setRouteInid(routeInid);
			        s.setRouteOutid(routeOutid);
			        s.setPublishMode(ia.getDeliveryMode());
			        s.setSessionCount(ipa.getSessionCount());
				}
				
				// The location is always the current out location, while the channel lookup below
				// picks out or in by proxy type.
				s.setLocation(GlobalParam.getInstance().getCurOutLoc());
				servicePage.setCurObject(s);
				servicePage.setCurConfig(curConfig);
				
				if(s.getChannelBean() == null){
					if ("out".equalsIgnoreCase(curConfig.getProxyType())) {
						s.initByChannelBean(ChannelUtil.getChannelBeanByID(curConfig.getServiceId(), GlobalParam.getInstance().getCurOutLoc()));
					}else {
						s.initByChannelBean(ChannelUtil.getChannelBeanByID(curConfig.getServiceId(), GlobalParam.getInstance().getCurInLoc()));
					}
				}
				
				return servicePage.forward();
			}
			// After a failed add the service id is cleared; an existing configuration keeps its
			// id.
			if(curConfig.isNewguy())
				curConfig.setServiceId(null);
			return "";
		}
		/**
		 * Returns true only when addProxyConfig returns true. A false result shows the service's
		 * message, and an exception shows its message and is logged; both return false so save
		 * stays on the page.
		 */
		public boolean addNew(){
			try {
				ProxyServiceSvc proxySvc = new ProxyServiceSvc();
				boolean result = proxySvc.addProxyConfig(this.curConfig);
				if(result)
					return true;
				else{
					Util.showUiMessage(proxySvc.getMessage());
				}
			} catch (Exception e) {
				Util.showUiMessage(e.getMessage());
				logger.error("增加代理服务配置失败:", e);
			}
			return false;
		}
		/**
		 * Same contract as addNew, using updateProxyConfig.
		 */
		public boolean update(){
			try {
				ProxyServiceSvc proxySvc = new ProxyServiceSvc();
				boolean result = proxySvc.updateProxyConfig(this.curConfig);
				if(result)
					return true;
				else{
					Util.showUiMessage(proxySvc.getMessage());
				}
			} catch (Exception e) {
				Util.showUiMessage(e.getMessage());
				logger.error("修改代理服务配置失败:", e);
			}
			return false;
		}
	}
	/**
	 * Edits one proxy service's adapters and adapter parameters. Most methods cast curObject to
	 * Service, so a Service must be set before use. The outAdaptorConfig field serves both the out
	 * and in proxy types.
	 */
	public class InfoPage implements IPage,Rerender{
		private DataObject curObject;
		
		private ProxyConfig curConfig;
		int focusIndex = 0;// routes table
		AdaptorConfig inAdaptorConfig;
		AdaptorConfig outAdaptorConfig;
		 AdaptorConfig curAdaptorConfig;
		private String adapterName;
		public String getAdapterName() {
			return adapterName;
		}
		public void setAdapterName(String adapterName) {
			this.adapterName = adapterName;
		}
		public String forward(){
			return "infoPage";
		}
		public String back(){
			return listPage.forward();
		}
		protected DataPaginator dataPaginatorRoutes;
		protected DataPaginator dataPaginator;
		/**
		 * The default ProxyConfig is replaced by setCurObject in both places that build this page.
		 */
		public InfoPage() {
			curObject = new ProxyConfig();
		}
		public InfoPage(DataObject obj) {
			this.curObject = obj;
		}
		public ProxyConfig getCurConfig() {
			return curConfig;
		}
		public void setCurConfig(ProxyConfig curConfig) {
			this.curConfig = curConfig;
		}

		/**
		 * Rebuilds the adaptor configuration from the service's adapter template, in the direction
		 * set by the proxy type. It copies the destination list into the service's out adaptor,
		 * then replaces outAdaptorConfig and attaches a new interceptor. It runs through the
		 * rerender list filled by adapterTemplateChanged.
		 */
		@Override
		public void render() {
			AdapterTemplateManager mng = new AdapterTemplateManager();
			AdaptorConfig adaptorConfig = null;
			if ("out".equalsIgnoreCase(this.curConfig
					.getProxyType()))
				adaptorConfig = mng.getAdaptorConfig(((Service) curObject)
						.getAdapterTemplate(), AdapterTemplateManager.OUT,
						this.curObject.getName());
			else
				adaptorConfig = mng.getAdaptorConfig(((Service) curObject)
						.getAdapterTemplate(), AdapterTemplateManager.IN,
						this.curObject.getName());

			((Service) curObject).setOutAdaptor(adaptorConfig.getDestList());
			outAdaptorConfig = adaptorConfig;
			outAdaptorConfig.addInterceptor(new AdaptorInterceptor());
		}
		/**
		 * A missing type defaults to PROXY before validation.
		 */
		public String save() {
			String msg = null;
			String type = ((Service) curObject).getType();
			if(type==null)
				((Service) curObject).setType("PROXY");
			msg = ((Service) curObject).validate();
			try {
				if (msg == null) {
					// 关联适配器设置
					((Service) curObject).setAdaptor(outAdaptorConfig
							.getDestList());
					msg = svcMngAdaptor.updateSevice((Service) curObject);
					// A null result from updateSevice means success; only then is the serviceinfo
					// row for this name and the current out location marked PROXY and unprepared,
					// with both values escaped.
					if (msg == null) {
						DBProcessHelper helper = new DBProcessHelper();
						helper.addBatch("update serviceinfo"
								+ " set servicetype='PROXY',prepared='false' where serviceid ='"
								+ escapeSql(((Service) curObject).getName())
								+ "' and location='"
								+ escapeSql(GlobalParam.getInstance().getCurOutLoc())+"'");
						helper.submit();
						List data = listPage.getServiceList()
										.getData();
						// contains and indexOf match by equals, so an equal entry already in the
						// list is replaced with this edited object, and a new service is appended.
						if (!data.contains(((Service) curObject)))
							data.add(((Service) curObject));
						int ix = data.indexOf(((Service) curObject));
						data.set(ix, ((Service) curObject));
						Util.showUiMessage("保存成功",
								FacesMessage.SEVERITY_INFO, null);
						return listPage.forward();
					} else {
						Util.showUiMessage(msg);
						return "";
					}
				} else {
					Util.showUiMessage(msg);
					return "";
				}
			} catch (Exception e1) {
				Util.logAndshowUiErrMessage(e1);
			}
			return "";
		}
		public int getFocusIndex() {
			return focusIndex;
		}
		public void setFocusIndex(int focusIndex) {
			this.focusIndex = focusIndex;
		}
		public DataPaginator getDataPaginatorRoutes() {
			return dataPaginatorRoutes;
		}
		public void setDataPaginatorRoutes(DataPaginator dataPaginatorRoutes) {
			this.dataPaginatorRoutes = dataPaginatorRoutes;
		}
		public AdaptorConfig getInAdaptorConfig() {
			return inAdaptorConfig;
		}
		public void setInAdaptorConfig(AdaptorConfig inAdaptorConfig) {
			this.inAdaptorConfig = inAdaptorConfig;
		}
		public AdaptorConfig getOutAdaptorConfig() {
			// Built once by service name; the direction is OUT when the proxy type matches the OUT
			// constant in any case, else IN. The interceptor is attached only on creation.
			if (outAdaptorConfig == null) {
				String type = AdapterTemplateManager.OUT
						.equalsIgnoreCase(this.curConfig.getProxyType()) ? AdapterTemplateManager.OUT
						: AdapterTemplateManager.IN;
				outAdaptorConfig = new AdapterTemplateManager()
						.getAdaptorConfig(this.curObject.getName(), type);
				outAdaptorConfig.addInterceptor(new AdaptorInterceptor());
			}
			return outAdaptorConfig;
		}
		public void setOutAdaptorConfig(AdaptorConfig outAdaptorConfig) {
			this.outAdaptorConfig = outAdaptorConfig;
		}

		/**
		 * Always reflects the out adaptor configuration; a value given to the setter is
		 * overwritten on the next read.
		 */
		public AdaptorConfig getCurAdaptorConfig() {
				curAdaptorConfig = this.getOutAdaptorConfig();
				return curAdaptorConfig;
		}

		public void setCurAdaptorConfig(AdaptorConfig curAdaptorConfig) {
			this.curAdaptorConfig = curAdaptorConfig;
		}
		public DataPaginator getDataPaginator() {
			return dataPaginator;
		}
		public void setDataPaginator(DataPaginator dataPaginator) {
			this.dataPaginator = dataPaginator;
		}
		public DataObject getCurObject() {
			return curObject;
		}
		public void setCurObject(DataObject curObject) {
			this.curObject = curObject;
		}
		/**
		 * Template choices for the direction given by the proxy type: "out" in any case gives OUT,
		 * anything else IN.
		 */
		public List<SelectItem> getAdapterItems(){
			AdapterTemplateManager mng = new AdapterTemplateManager();
			if ("out".equalsIgnoreCase(this.curConfig
					.getProxyType()))
				return mng.getTemplateOptions(AdapterTemplateManager.OUT);
			else
				return mng.getTemplateOptions(AdapterTemplateManager.IN);
		}
		
		// adapter param
		private DataTable paramList;

		public DataTable getParamList() {
			if (paramList == null)
				paramList = new DataTable() {
					@Override
					protected void init() {
						super.init();
						data = ((Service) getCurObject()).getAdapterParam();
					}
				};
			return paramList;
		}
		
		public void addParam(ActionEvent e) {
			Service n = (Service) this.getCurObject();
			int adapterParamCount = n.getAdapterParam().size();
			int pageSize = getParamList().getPageSize();
			// Inserts at the end while the list is shorter than one page, else at the last row of
			// the first page. With a page size of 10, three params insert at index 3 and 25 params
			// at index 9.
			int addPosition = adapterParamCount < pageSize ? adapterParamCount
					: pageSize - 1;
			n.getAdapterParam().add(addPosition, new Param());
		}

		public void deleteParam(ActionEvent e) {
			Service n = (Service) this.getCurObject();
			List<Param> ps = n.getAdapterParam();
			for (int i = 0; i < ps.size(); i++) {
				Param p = ps.get(i);
				if (p.isCheck()) {
					ps.remove(i);
					// Removal shifts later entries left, so the index steps back to recheck the
					// slot; checked rows at 2 and 3 are both removed this way.
					i--;
				}
			}
			

		}
		
		/**
		 * Always starts with "common", then adds each destination adapter name once, in list
		 * order. It skips the service itself and adapters of type PROTOCOL. With no destination
		 * list only "common" is offered.
		 */
		public List<SelectItem> getAdapters(){
			List<SelectItem> adapters = new ArrayList<SelectItem>();
			adapters.add(new SelectItem("common","common"));
			List ada = getOutAdaptorConfig().getDestList();
			if(ada == null) return adapters;
			List<String> allAdapter = new ArrayList<String>();
			for(Object o : ada){
				Service s = (Service)o;
				if(s.getName().equals(this.getCurObject().getName()) || "PROTOCOL".equals(s.getAdapterType()))continue;
				if(!allAdapter.contains(s.getName())){
					allAdapter.add(s.getName());
					adapters.add(new SelectItem(s.getName(), s.getName()));
				}
			}
			return adapters;
		}
		public void adapterTemplateChanged(ValueChangeEvent e) {
			// A change between two values that Util.isNull treats as empty is ignored; otherwise
			// this page is queued so render() rebuilds the adapters.
			if(Util.isNull(e.getNewValue())&&Util.isNull(e.getOldValue())) return;
			SessionDataBean.getSessionDataBean().getRerenderList().add(this);
		}

		/**
		 * Keeps parameters in step with adapters: removing adapters also removes every parameter
		 * whose description equals a removed adapter's name. Adding does nothing.
		 */
		private class AdaptorInterceptor implements
				AdaptorConfigInterceptor {
			@Override
			public void postAddAdapter(List newAdapters) {

			}

			@Override
			public void postRemoveAdapter(List delAdapters) {
				if (getParamList().getData() == null)
					return;
				for (Object o : delAdapters) {
					Service s = (Service) o;
					getParamList().getData().removeAll(
							getDelParam(s.getName()));
				}
			}

			/**
			 * Collects the matches first so removeAll runs after the loop instead of editing the
			 * list while iterating it.
			 */
			private List<Param> getDelParam(String desc) {
				List<Param> allParam = getParamList().getData();
				List<Param> delParam = new ArrayList<Param>();
				for (Param p : allParam)
					if (desc.equals(p.getDescription()))
						delParam.add(p);
				return delParam;
			}
		}
	}
	/**
	 * Two deployment choices, "out" and "cbr", labelled from the message bundle.
	 */
	public List<SelectItem> getProxyType(){
		List<SelectItem> proxyType = new ArrayList<SelectItem>(2);
		proxyType.add(new SelectItem("out",MessageBundleLoader.getMessage("baseservice.deployType.out")));
		proxyType.add(new SelectItem("cbr",MessageBundleLoader.getMessage("baseservice.deployType.in")));
		return proxyType;
	}
	/**
	 * Returns the first clash found for the new service id, checking channel names at the current
	 * in location, then group names, then the name column of ServiceSystem. Returns null when none
	 * clash.
	 */
	public String checkValidate(ProxyConfig curConfig) {
		ServiceUtil svcu=new ServiceUtil();
		String getChannelList = GlobalParam.getInstance().getCurInLoc();
		List<String> list = ServiceUtil.getChannelList(getChannelList);
		if (list != null && list.contains(curConfig.getServiceId())) {
			return "代理服务和渠道重名";
		}
		if (GroupBeanUtil.hasExist(curConfig.getServiceId())) {
			return "代理服务和分组重名";
		}
		
		if(DBProcessHelper.hasExist("name",
				curConfig.getServiceId(),
				"ServiceSystem")){
				return "代理服务和服务系统重名";
			}
		return null;
	}	
}
