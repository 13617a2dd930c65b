/*
 * Backs the service management console for business ("BUSS"), base ("BASE") and proxy ("PROXY")
 * services, with the type picked from the request's nodeId. Inner page objects (list, create,
 * upload, group, deploy, service configuration) are linked by previous/next pointers and switched
 * with toPage. They share the bean's state: the current service, the newServices table built from
 * an uploaded jar, the busiSvcList table of deployed services, and the created and deployed flags.
 * A deploy runs list → upload jar → group/service-system page (skipped for BASE) → deploy list →
 * per-service configuration → deploy. DataChangeManager events clear this bean's cached tables so
 * they reload.
 */
package com.dc.esb.monitor.view.serviceMng;

import com.dc.esb.container.deployment.impl.lsc.LscContribution;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.DeploySvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.BundlesFactory;
import com.dc.esb.monitor.impls.util.DataAdapterBeanUtil;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.impls.util.VarResourceBundle;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.InputFileData;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.Rerender;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateManager;
import com.dc.esb.monitor.view.adapterType.AdapterTypeManager;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.beans.ApplicationController;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.groupMng.GroupMngBean;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.servicesystem.ServiceSysMngBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.interfaces.esb.AdminServiceException;
import com.icesoft.faces.component.datapaginator.DataPaginator;
import com.icesoft.faces.component.ext.RowSelectorEvent;
import com.icesoft.faces.component.inputfile.InputFile;
import com.icesoft.faces.component.paneltabset.TabChangeEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import org.apache.ibatis.session.SqlSession;

public class ServiceMngBean extends Pages {
	protected static final MyLog log = MyLogHelper.getFactory().getLog(ServiceMngBean.class);
	/**
	 * Values of the "nodeId" request parameter that initType maps to BUSS, BASE and PROXY.
	 */
	public static final String SVC_MNG_NODEID_BUSI = "busiServiceManageId";
	public static final String SVC_MNG_NODEID_BASE = "baseServiceManageId";
	public static final String SVC_MNG_NODEID_PROXY = "proxyServiceManageId";
	/**
	 * Request parameter name that toServicePage reads to find the service in newServices.
	 */
	public static final String SERVICE_NAME = "serviceName";
		/**
		 * Accepts one or more letters, digits, underscores or dots. For example "svc_a.v1" matches
		 * and "svc-a" does not. uploadFile checks base-service unit names against it.
		 */
		private static final Pattern pattern_uploadname = Pattern.compile("[\\w\\.]+");
	 /**
	  * Localized intro text. initType sets it for BUSS and BASE only, so PROXY keeps whatever was
	  * there before.
	  */
	 private String synopsis;
	private ServiceSys svcsys;
	
	
	/**
	 * "BUSS", "BASE" or "PROXY", set by initType. Most branches in the upload, deploy and list
	 * logic compare against it. It stays null when the bean is built without a matching nodeId.
	 */
	protected String curSvcType;

	/**
	 * Every listing, upload, deploy, start/stop and query call in this bean goes through this
	 * adaptor.
	 */
	protected SvcMngAdaptor svcMngAdaptor = Util.getSvcMngAdaptor();

	public static final String PAGE_LIST = "/esb/esbconsole/serviceMng/businessServiceManager.jspx";
	/**
	 * Not static, because initType switches it between the business and base-service upload pages.
	 */
	public String PAGE_UPLOAD_FILE = "/esb/esbconsole/serviceMng/uploadFile.jspx";
	public static final String PAGE_GROUP = "/esb/esbconsole/serviceMng/groupConfig.jspx";
	public static final String PAGE_NEW_SERVICE_LIST = "/esb/esbconsole/serviceMng/newServiceList.jspx";// 部署页面的服务列表页面

	public String PAGE_SERVICE = "/esb/esbconsole/serviceMng/service.jspx";
	
	private static final String CREATE_SVC_PAGEPATH = "/esb/esbconsole/serviceMng/createService.jspx";
	

	/**
	 * Index 0 is the list page, 1 the upload page, 2 the new-service list and 3 the service page.
	 * Field initializers run before the constructor, so initType then overwrites entries 1 and 3
	 * with the type-specific paths.
	 */
	protected String[] svcmanPages = new String[] { PAGE_LIST,
			PAGE_UPLOAD_FILE, PAGE_NEW_SERVICE_LIST, PAGE_SERVICE };

	
	// 页面
	ServiceListPage serviceListPage;
	ServicePage servicePage;
	CreatPage createPage;
	
	protected UploadFilePage uploadFilePage;
	protected GroupPage groupPage;
	protected DeployPage deployPage;
	
	private String queryPage;

	// 部署页面
	protected FacesContext context = FacesContext.getCurrentInstance();

	/**
	 * Cached table of deployed jars. Setting it to null makes getJarlist query the adaptor again.
	 */
	protected DataTable jarlist;
	protected boolean deployButtonDisable = false;
	protected boolean needConfigRoute;
	/**
	 * Map from service name to method options, written by getCurMethods.
	 */
	protected HashMap serviceMethodSelectItems = new HashMap(); 
	protected Service curService;
	private boolean created;

	/* 部署区域 */
	protected DataTable newServices;
	protected DataTable adaptorServices;
	protected DataTable routeList;
	protected DataTable busiSvcList;
	/**
	 * Number of tabs on the service configuration page. nextTab never moves focusIndex past 3.
	 */
	protected final int serviceConfigTabsNo = 4;

	// 服务配置页状态，0 表示显示列表页
	protected int state = 0;

	protected int pageIndx = 0;
	/**
	 * Starts as the new-service list path. setBusinessServiceManagerPage replaces it, but never
	 * with null.
	 */
	protected String businessServiceManagerPage = svcmanPages[2];
	
	// 为true时部署按钮不可用
	protected boolean deployed = false;
	/**
	 * Created lazily by getBaseSvc. It carries the deploy type used when uploading and deploying
	 * base services.
	 */
	protected BaseSvc baseSvc;
	
	
	
	/* 部署页面选择的 location */
	private String locForDeploy;

	
	public String getLocForDeploy() {
	    return this.locForDeploy;
	}
	

	public void setLocForDeploy(String locForDeploy) {
	    this.locForDeploy = locForDeploy;	    
	}

	/** 域选项.
     */
    private static List<SelectItem> locationList;

   
    /** 在显示前取locationList所有可选项目标
     * @return locationList
     */
    public List getLocationList() {
    	
        // The cache is static, so all instances share it. It is built once from queryLocation,
        // with each location as both value and label, and never refreshed. If the first query
        // fails, the list stays empty for the life of the class.
        if (locationList == null) {
            locationList = new ArrayList<SelectItem>();
            List<DataObject> datas = this.queryLocation();
            for (int i = 0; i < datas.size(); i++) {
                DataObject loc = datas.get(i);
                locationList.add(new SelectItem(loc.getLocation(), loc.getLocation()));
            }
        }
        return locationList;
 
    }

    /**
     * Runs the mapped statement "getLocList" in a new SqlSession and closes the session in
     * finally. On any exception the stack trace is printed and the initial empty list is returned.
     */
    public List queryLocation(){

    SqlSession session = null;
		List<DataObject> result = new ArrayList<DataObject>();
		try {

			session = DAOFactory.getInstance().newSqlSession();
			result = session.selectList("getLocList");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		return result;
	
    }
	

	/**
	 * Prepares a fresh deploy wizard. newServices is rebuilt so that setData turns raw rows into
	 * Service objects. The upload, group and deploy pages are recreated and linked, and deployed
	 * is cleared so the deploy button can be used again.
	 */
	protected void initDeploy() {

		// 服务选择页加载表数据的逻辑
		newServices = new DataTable() {
			public List getData() {
				return data;
			}

			// Each raw row is a String array whose first element becomes the service name. The
			// service gets the current type and route flag and the current out location. For
			// example, rows {"A",…} and {"B",…} produce services A and B in that order.
			public void setData(List rawList) {

				data = new ArrayList();
				for (int i = 0; i < rawList.size(); i++) {
					String[] parts = (String[])rawList.get(i);
					Service service = new Service(parts[0],curSvcType, needConfigRoute, true);
					service.setLocation(GlobalParam.getInstance().getCurOutLoc());
					data.add(service);
				}
			}
		};

		uploadFilePage = new UploadFilePage(PAGE_UPLOAD_FILE);
		groupPage = new GroupPage(PAGE_GROUP);
		deployPage = new DeployPage(PAGE_NEW_SERVICE_LIST);

		uploadFilePage.setPreviousPage(serviceListPage);
		// Base services have no group step, so upload goes straight to deploy. Other types go
		// upload → group → deploy, and the deploy page's back link points at the group page.
		if("BASE".equals(this.curSvcType)){
			uploadFilePage.setNextPage(deployPage);
			deployPage.setPreviousPage(uploadFilePage);
		}else{
			uploadFilePage.setNextPage(groupPage);
			deployPage.setPreviousPage(groupPage);
		}
		
		
		groupPage.setPreviousPage(uploadFilePage);
		groupPage.setNextPage(deployPage);

		deployed = false;

	}

	/**
	 * Maps the nodeId to the service type, route requirement, page paths, intro text and query
	 * page. An unmatched or null nodeId changes none of these, but the code after the branches
	 * still runs. That code clears busiSvcList and jarlist so they reload, and rebuilds
	 * servicePage from the current PAGE_SERVICE.
	 */
	protected void initType(String nodeid) {
		if (SVC_MNG_NODEID_BUSI.equals(nodeid)) {
			curSvcType = "BUSS";
			needConfigRoute = true;
			PAGE_SERVICE = "/esb/esbconsole/serviceMng/service.jspx";
			PAGE_UPLOAD_FILE = "/esb/esbconsole/serviceMng/uploadFile.jspx";
			synopsis = MessageBundleLoader.getMessage("busniss.intro");
			queryPage="/esb/esbconsole/serviceMng/queryService.jspx";
		} else if (SVC_MNG_NODEID_BASE.equals(nodeid)) {
			curSvcType = "BASE";
			needConfigRoute = false;
			PAGE_SERVICE = "/esb/esbconsole/serviceMng/service_bs.jspx";
			PAGE_UPLOAD_FILE = "/esb/esbconsole/serviceMng/uploadFile_bs.jspx";
			synopsis = MessageBundleLoader.getMessage("service.base.intro");
			queryPage="/esb/esbconsole/serviceMng/queryService_bs.jspx";
		} 
		else if (SVC_MNG_NODEID_PROXY.equals(nodeid)) {
			curSvcType = "PROXY";
			needConfigRoute = false;
		} 

		busiSvcList = null;
		
		// Keeps the shared page array in line with the type-specific paths chosen above.
		this.svcmanPages[3] = this.PAGE_SERVICE;
		this.svcmanPages[1] = this.PAGE_UPLOAD_FILE;
		servicePage = new ServicePage(PAGE_SERVICE);
		jarlist = null;
	}
	
	

	public DataTable getNewServices() {
		return newServices;
	}

	public void setNewServices(DataTable newServices) {
		this.newServices = newServices;
	}

	/**
	 * Every read sets state back to 0 and returns the stored businessServiceManagerPage.
	 */
	public String getBusinessServiceManagerPage() {
		String page = svcmanPages[0];
		if (state == 0) {
			page = svcmanPages[0];
		} else {
			page = businessServiceManagerPage;
		}
		;

		state = 0;
		return businessServiceManagerPage;
	}

	/**
	 * A null value is ignored, so the previous path stays.
	 */
	public void setBusinessServiceManagerPage(String businessServiceManagerPage) {
		if (businessServiceManagerPage == null)
			return;
		
		this.businessServiceManagerPage = businessServiceManagerPage;
	}
	
	/**
	 * @param nodeid
	 */
	public void toFirstPage(String nodeid) {
		// Rebuilds the list and create pages and points curPage at firstPage. initType then runs
		// with the given nodeId. Callers here pass null, which keeps the current type but still
		// resets the cached tables and servicePage. adaptorServices is cleared so its next getData
		// reloads from the adaptor.
		serviceListPage=null;
		createPage=null;
		serviceListPage = new ServiceListPage(PAGE_LIST);
		createPage = new CreatPage();
		pageIndx = 0;
		this
				.setBusinessServiceManagerPage(svcmanPages[0]);
		curPage = firstPage;
		initType(nodeid);
		adaptorServices.setData(null);
   }
	/**
	 * Blank service for the create page: type BUSS, marked new and not configured, at the current
	 * out location.
	 */
	private Service createService(){
		Service service=new Service();
		service.setType("BUSS");
		service.setNewguy(true);
		service.setLocation(GlobalParam.getInstance().getCurOutLoc());
		service.setConfigured(false);
		return service;
	}
	
	
	/**
	 * Checks the services in newServices in order and stops at the first failure. The returned
	 * message uses a 1-based position: if the second service fails, it reads "第2个服务 未完成配置:"
	 * followed by that service's message. Any failure disables the deploy button; if all pass, the
	 * button is enabled and null is returned.
	 */
	protected String validateAll(){
		List svcs= newServices.getData();
		for(int i=0;i<svcs.size();i++){
			Service s= (Service) svcs.get(i);
			String msg=s.validate();
			if(msg!=null){
				deployButtonDisable=true;
				return "第" + (i + 1) + "个服务 未完成配置:" + msg;
			}
		}
		deployButtonDisable=false;
		return null;
	}
	
	protected void afterSucDeploy(){
		deployButtonDisable=true;
	}

	/**
	 * Setting state to 1 marks that a detail page is open. The service is looked up by the
	 * request's serviceName in newServices before the page path switches to the service page.
	 */
	public void toServicePage(ActionEvent e) {
		state = 1;
		String serviceName = FacesUtils.getRequestParameter(SERVICE_NAME);
		setCurService(serviceName);
		this.setBusinessServiceManagerPage(svcmanPages[3]);
	}

	public ServiceMngBean() {
		// 不要改位置，先初始化属性类型
		initType(FacesUtils.getRequestParameter("nodeId"));
		init();
	}

	/**
	 * Makes the list page the first and current page. adaptorServices loads the business adaptor
	 * services on its first getData; setData(null) makes it load again.
	 */
	public void init() {

		initPages();
		firstPage = serviceListPage;
		curPage = firstPage;
		curPage = serviceListPage;
		adaptorServices = new DataTable() {
			public List getData() {
				if (data == null) {
					data = svcMngAdaptor
							.getBussAdaptorServices();
				}
				return data;
			}
		};
	}

	/**
	 * Keeps curService and the inherited curObject pointing at the same object.
	 */
	public void setCurService(Service curService) {
		this.curService = curService;
		this.setCurObject(curService);
	}


	/**
	 * Linear search of newServices. The first service whose name matches becomes current; with no
	 * match the current service stays unchanged.
	 */
	public void setCurService(String name) {
		List list=newServices.getData();
		for(int i=0;i<list.size();i++){
			Service s=(Service)list.get(i);
			if(s.getName().equals(name)){
				this.curService=s;
				setCurObject(s);
				break;
			}
		}
	}
	/**
	 * Same search as above, but over the given list.
	 */
	public void setCurService(List serviceList,String name){
		for(int i=0;i<serviceList.size();i++){
			Service s=(Service)serviceList.get(i);
			if(s.getName().equals(name)){
				this.curService=s;
				setCurObject(s);
				break;
			}
		}
	}
	
	/**
	 * Page for creating an empty business service. Its save deploys an empty contribution and then
	 * opens the configuration page.
	 */
	public class CreatPage extends Page implements Serializable {

		public CreatPage() {
			super(CREATE_SVC_PAGEPATH);
		}
		
		/**
		 * Replaces newServices with only the current service before checking the name, so the list
		 * holds that service even when a check below fails. The name must pass NamingUtil and must
		 * not already be used as a protocol id.
		 */
		public void save(ActionEvent event) {
			String msg = null;
			if (newServices == null) {
				Util.showMsg("未初始化的页面");
				return;
			}
			if (newServices.getData() == null) {
				newServices.setData(new ArrayList());
			}
			newServices.getData().clear();
			newServices.getData().add(this.getCurService());
			if(getCurService().getName()==null || !NamingUtil.isValid(getCurService().getName())){
				Util.showMsg("服务名称不合法");
				return;
			}
			if(DBProcessHelper.hasExist("protocolid", getCurService().getName(), "protocolbind")){
				Util.showMsg("服务名称和某个协议名称冲突");
				return;
			}	

			// Deploys only when the service is new and the bean is in create mode (created is set
			// by toCreatePage).
			if (getCurService().isNewguy() && isCreated()) {// 新建服务且在创建页面
																		// 保存时也要部署
				String deployMsg = null;
				DeploySvc deploySvc = new DeploySvc();
				// The contribution carries only the service name, version "0" and the description.
				// The deploy uses the service's location and project id.
				IContribution contribution = new LscContribution();
				contribution.setName(curService.getName());
				contribution.setVersion("0");
				contribution.setDesc(curService.getDescription());
				deploySvc.setType(curSvcType);
				if (!deploySvc._deployService(curService.getLocation(),
						contribution, true, curService.getProjectid())) {
					deployMsg = deploySvc.getMessage();
					Util.showMsg("创建服务失败:" + deployMsg);
					return;
				}
				// After a successful deploy the service is marked created but not configured, and
				// it becomes curObject. A fresh ServicePage is opened with its source selection
				// cleared, and render() loads the adapter template.
				curService.setConfigured(false);
				curService.setIsCreate("true");
				curObject= curService;
				servicePage = new ServicePage(PAGE_SERVICE);
				Util.clearSelect(servicePage.getCurAdaptorConfig().srcList);
				toPage(servicePage);
				servicePage.render();
			}

		}
		
		/**
		 * Reads the outer bean's curObject directly, without the lazy creation of the outer
		 * getCurObject.
		 */
		public Service getCurService(){
			return (Service)ServiceMngBean.this.curObject;
		}
	
	}
	
	/**
	 * Upload step of the deploy wizard. It validates the jar, stages it through the adaptor, fills
	 * newServices and moves on.
	 */
	public class UploadFilePage extends Page implements Serializable {

		protected InputFileData currentFile;

		protected int fileProgress;

		protected String clientFile;

		/**
		 * Stays true until an upload succeeds.
		 */
		boolean nextDisabled = true;
		
		/**
		 * Name of the deployment unit, taken from the jar's contribution. Deploys and base-service
		 * uploads send it to the adaptor.
		 */
		public String uploadName;
		
		
		public String getUploadName() {
			return this.uploadName;
		}

		/**
		 * Goes to the next page wired by initDeploy: the group page, or the deploy page for BASE.
		 */
		public void nextPage(ActionEvent e) {
			ServiceMngBean.this.toPage(getNextPage());
			
		}
		public UploadFilePage(String pagePath, String previousPage,
				String nextPage) {
			super(pagePath, previousPage, nextPage);
		}


		public UploadFilePage(String pagePath) {
			super(pagePath);
		}

		public void setUploadName(String uploadName) {
			this.uploadName = uploadName;
		}
		
		/**
		 * Converts each entry of newServices to a BaseServiceBean and deploys them together with
		 * the BaseSvc deploy type and the upload name. A null result means success: every service
		 * loses its new flag, deployed is set and the wizard returns to the first page. A non-null
		 * result is shown as an error. Exceptions are logged and their message is shown.
		 */
		public void deployBaseSvcs(ActionEvent e){
			context = FacesContext.getCurrentInstance();
			List svcs= ServiceMngBean.this.newServices.getData();
			List<BaseServiceBean> cl= new ArrayList<BaseServiceBean>(svcs.size());
			try{
				for(int i=0;i<svcs.size();i++){
					Service s= (Service)svcs.get(i);
					cl.add(s.toBaseServiceBean());
				}
				String result=svcMngAdaptor.deployBaseSvcs(cl,getBaseSvc().getDeployType(), getUploadName(), null);
				if (result == null) {
					afterSucDeploy();
					for(Object o: newServices.getData()){
				    	((DataObject)o).setNewguy(false);
					}
					FacesMessage msg = new FacesMessage("部署成功");
					deployed=true;
					context.addMessage(null, msg);
					ServiceMngBean.this.toFirstPage();
				} else {
					FacesMessage msg = new FacesMessage(result);
					msg.setSeverity(FacesMessage.SEVERITY_ERROR);
					context.addMessage(null, msg);
				}
			}catch(Exception ex){
				logger.error("部署时出错",ex);
				FacesMessage msg = new FacesMessage(ex.getMessage());
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				context.addMessage(null, msg);
			}
		
		}
		
		/**
		 * Deploys the uploaded business services in one submission. Base services take
		 * deployBaseSvcs instead. Any service failing validateAll stops the deploy with that
		 * message.
		 */
		public void deploy(ActionEvent e){
			context = FacesContext.getCurrentInstance();
			ServiceMngBean.this.setCreated(false);
			if("BASE".equals(curSvcType)){
				deployBaseSvcs(e);
				return;
			}
			String vm=validateAll();
			if(vm!=null){
				Util.showMsg(vm);
				return;
			}
			List svcs= newServices.getData();
			List adpts=new ArrayList(svcs.size());
			List svcMaping = new ArrayList(svcs.size());
			List<ChannelBean> cl = new ArrayList<ChannelBean>();
			Set<ServiceSys> changedSys=new HashSet();
			ServiceSysMngBean g= (ServiceSysMngBean)FacesUtils.getManagedBean("serviceSysMngBean");
			List svcsyslist=g.getDataList().getData();
			Map<String,List<Protocol>> protocolAdaptors = new HashMap<String, List<Protocol>>();
			// For each service, builds the adapter, service-mapping and channel beans, plus a
			// protocol binding list. A null protocol list becomes an empty one, so every service
			// name has an entry in BINDING_LIST.
			for(int i=0;i<svcs.size();i++){
				Service s=(Service)svcs.get(i);
				adpts.add(s.toDataAdapaterBean());
			    svcMaping.add(s.toServiceMappingBean());
			    cl.add(s.toChannelBean());
			    s.setLocation(GlobalParam.getInstance().getCurOutLoc());
			    List<Protocol> protocols = s.getProtocolAdaptor();
			    if(protocols == null){
			    	protocols = new ArrayList<Protocol>();
			    }
			    protocolAdaptors.put(s.getName(), protocols);
			    
			    // When the service names a service system, that system is looked up by equality in
			    // the service-system bean's list. If found, the service is added to the shared
			    // instance and repointed at it, and the set records the system once for the update
			    // after submission.
			    if(!Util.isNull(s.getServiceSys().getName())){
			    	int indexOf = svcsyslist.indexOf(s.getServiceSys());
			    	if(indexOf>=0){
			    		ServiceSys existingSys=(ServiceSys)svcsyslist.get(indexOf);
			    		existingSys.addService(s);
			    		s.setServiceSys(existingSys);
			    		changedSys.add(existingSys);
			    	}
			    }
			}
			// One map carries everything the adaptor submits: mappings, adapters, unit name,
			// staged jar file, channels and protocol bindings.
			Map<String,Object> map =new HashMap<String, Object>(5);
			map.put("SVC_MAPPING" , svcMaping);
			map.put("ADAPTERS", adpts);
			map.put("DEPLOY_NAME", uploadFilePage.uploadName );
			map.put("JAR_FILE",uploadFilePage.serverFile);
			map.put("CHANNEL_LIST",cl);
			map.put("BINDING_LIST",protocolAdaptors);
			try{
				String result=svcMngAdaptor.doSubbmit(map);
				// A null result means success. Services lose their new flag, and each changed
				// service system is saved. Update errors are joined, so two failures give
				// "e1.<br/>e2.<br/>", and shown as one add-failure message before returning to the
				// first page.
				if(result==null){
					afterSucDeploy();
					for(Object o: newServices.getData()){
				    	((DataObject)o).setNewguy(false);
					}
					Util.showOperMessage(curService.getName(), "服务", 
							OperateType.ADDSUCCESS, "");
					String updateErrors="";
					Iterator iterator = changedSys.iterator();
					while(iterator.hasNext()){
						 ServiceSys serviceSys=(ServiceSys)iterator.next();
						 serviceSys.setServicesChanged(true);
						 String updateResult=Util.getCommonDataAdpt().updateServiceSystem(serviceSys);
						 if(updateResult!=null)updateErrors=updateErrors+updateResult+".<br/>";
					 }
					if(updateErrors.length()>0)Util.showOperMessage(curService.getName(), "服务", 
    							OperateType.ADDFAIL, updateErrors);
					deployed=true;
					ServiceMngBean.this.toFirstPage();
				}else{
					FacesMessage msg = new FacesMessage(result);
					msg.setSeverity(FacesMessage.SEVERITY_ERROR);
					context.addMessage(null, msg);
				}
			}catch(Exception ex){
				logger.error("部署时出错",ex);
				FacesMessage msg = new FacesMessage(ex.getMessage());
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				context.addMessage(null, msg);
			}
		}
		
		/**
		 * For each service in newServices, asks the adaptor for its methods. The method is preset
		 * only when exactly one is returned; zero or several leave it unset.
		 */
		private void setDefaultMethod() throws AdminServiceException{
			if(newServices == null) return;
			List list = newServices.getData();
			if(list == null) return;
			for(Object object : list){
				Service s = (Service)object;
				List methods =svcMngAdaptor.getMethodsBySvc(s.getName());
				if (methods!=null &&methods.size()!=0&& methods.size() == 1){
					s.setMethod((String)methods.get(0));
				}
			}
		}
		
		/**
		 * The uploaded jar, kept for the JAR_FILE entry of the deploy map. It is cleared when the
		 * adaptor rejects the upload.
		 */
		File serverFile;
		
		/**
		 * Acts only once the InputFile reports SAVED. Base jars are checked at every location of
		 * the chosen deploy type. Bus jars are checked once and uploaded to locForDeploy. Each
		 * rejection shows a message, resets the progress and returns.
		 */
		public void uploadFile(ActionEvent event){
			try {				
				InputFile inputFile = (InputFile) event.getSource();
                if (inputFile.getStatus() == InputFile.SAVED) {
                    currentFile = new InputFileData(inputFile.getFileInfo(),inputFile.getFile());
                    String result = null;
                    if("BASE".equals(curSvcType)){  //拓展库
                    	IContribution ecb = svcMngAdaptor.getContributionFromJar(inputFile.getFile().getAbsolutePath());
                    	String validateResult=null;
                    	String deployType=getBaseSvc().getDeployType();
                    	List<String> locationList= svcMngAdaptor.getLocationList(deployType);
                		// Checking stops at the first location that does not answer "success". If
                		// the deploy type has no locations, uploadName keeps its previous value,
                		// and the empty-name check below then asks for a name.
                		for(String location:locationList){
                			validateResult= svcMngAdaptor.getSvs().validateDeployVersion(location,ecb);
                			if(!"success".equals(validateResult)){
            					Util.showMsg(validateResult);
            					fileProgress = 0;
                				return;
            				}
                			this.uploadName=ecb.getName();
                			if(Util.isNull(this.uploadName)){
                				Util.showMsg("jar包里面没有部署单元名称！");
                				fileProgress = 0;
                				return;
                			}
                		}
                    	if(Util.isNull(this.uploadName)){
                			Util.showMsg("请输入名称");
                    		fileProgress = 0;
                    		return;
                    	}
                    	
                    	// Unit names must fit pattern_uploadname before the base jar is sent with
                    	// the "DEFAULT" argument.
                    	if(!pattern_uploadname.matcher(this.uploadName).matches()){
                			Util.showMsg("服务单元名称不合法");
                			fileProgress = 0;
                    		return;
                    	}
                    	result =svcMngAdaptor.uploadFile_bs(getBaseSvc().getDeployType(),curSvcType,this.uploadName, inputFile,"DEFAULT");  
                    } else{   //总线
                    	ServiceMngBean.this.setCreated(false);  //部署页面
                    	IContribution ecb = svcMngAdaptor.getContributionFromJar(inputFile.getFile().getAbsolutePath());
                    	String str=svcMngAdaptor.validateDeployVersion(ecb);
                    	if(!"success".equals(str)){
        					Util.showMsg(str);
        					fileProgress = 0;
        					return;
        				}
                    	this.uploadName = ecb.getName();
                    	if(Util.isNull(this.uploadName)){
            				Util.showMsg("jar包里面没有部署单元名称！");
            				fileProgress = 0;
            				return;
            			}
                    	
            			// The jar is uploaded only when isUpdateSvc reports false. Otherwise
            			// result stays null and the code below runs the success path.
            			if(!svcMngAdaptor.isUpdateSvc(ecb.getName())){
                    		Set<IServiceCell> svcmap = ecb.getServices();
                    		for(IServiceCell cell: svcmap){
                    		}	
                    		result = svcMngAdaptor.uploadFile(curSvcType,this.uploadName,ecb,locForDeploy);
                    	}
                    }                    
					// On success the cached jar list is dropped and the file kept. newServices is
					// reloaded from the adaptor's jar service rows through the setData installed
					// by initDeploy. A change event is fired, and business services get a default
					// method. The next button is enabled and the wizard moves to the next page.
					if (result == null) {
						jarlist=null;
						serverFile=inputFile.getFile();
						newServices.setData(svcMngAdaptor.getJarSvcList(curSvcType));
						if("BASE".equals(curSvcType)){
							DataChangeManager.firePropertyChange("SVC_BASE_CHANGE");
						}else{ 
							setDefaultMethod();
							DataChangeManager.firePropertyChange("SVC_BUSS_CHANGE");	
						}
						nextDisabled = false;
						nextPage(null);

					} else {
						Util.showMsg(result);
						serverFile=null;
					}
				}
			} catch (Exception e) {
				Util.showMsg("上传jar包出现错误: " + e.getMessage());
				logger.error("上传jar包出现错误: " + e ,e);
			}
			// Runs after the try/catch, so progress is reset on success, on rejection and on any
			// exception.
			fileProgress = 0;
		}
		
		
		   	/**
	     * The progress listener
	     *
	     * @param event event
	     */
	    public void fileUploadProgress(EventObject event) {
	        // Stores the upload percentage reported by the component. getFileProgress returns it
	        // for the progress display.
	        InputFile ifile = (InputFile) event.getSource();
	        fileProgress = ifile.getFileInfo().getPercent();
	    }

		public InputFileData getCurrentFile() {
			return currentFile;
		}

		public int getFileProgress() {
			return fileProgress;
		}

		public boolean isNextDisabled() {
			return nextDisabled;
		}

		public String getClientFile() {
			return clientFile;
		}

		public void setClientFile(String clientFile) {
			this.clientFile = clientFile;
		}
		
	}
	
	
	/**
	 * Same upload page object, exposed under a second property name.
	 */
	public UploadFilePage getInputFileController() {
		return uploadFilePage;
	}

	public void setInputFileController(UploadFilePage inputFileController) {
		this.uploadFilePage = inputFileController;
	}

	/**
	 * @return the adaptorServices
	 */
	public DataTable getAdaptorServices() {
		return adaptorServices;
	}

	/**
	 * @param adaptorServices
	 *            the adaptorServices to set
	 */
	public void setAdaptorServices(DataTable adaptorServices) {
		this.adaptorServices = adaptorServices;
	}

	/**
	 * Built lazily. On first read the data comes from ServiceUtil.getAddressList converted by
	 * MyPAddress.importPAddressList, and it stays cached until the data is set to null or the
	 * table is replaced.
	 */
	public DataTable getRouteList() {
		if(routeList==null){
			routeList= new DataTable(){
				public List getData() {
					if (data == null) {
				        data = MyPAddress.importPAddressList(
				                ServiceUtil.getAddressList());			
					}
					return data;
				}	
			};
		}
		return routeList;
	}

	public void setRouteList(DataTable routeList) {
		this.routeList = routeList;
	}
	
	
	
	
	/**
	 * Once a deploy succeeded, the button is disabled whatever validateAll decided.
	 */
	public boolean isDeployButtonDisable() {
		if (deployed)
			return true;
		return deployButtonDisable;
	}
	public void setDeployButtonDisable(boolean deployButtonDisable) {
		this.deployButtonDisable = deployButtonDisable;
	}



	public boolean isNeedConfigRoute() {
		return needConfigRoute;
	}

	public void setNeedConfigRoute(boolean needConfigRoute) {
		this.needConfigRoute = needConfigRoute;
	}
	
	
	/**
	 * Landing page: lists deployed services, runs the query form, starts and stops services and
	 * opens the wizards.
	 */
	public class ServiceListPage extends Page {
		/**
		 * Used to recognise the localized status text meaning a node status check is ignored.
		 */
		private VarResourceBundle bundle = BundlesFactory.getInstance().getMsgBundle();
		// 数据分页器
		protected DataPaginator dataPaginator;
		/**
		 * Holds the query form values; reset replaces it with an empty service.
		 */
		protected Service querySvc=new Service();
		
		
		/**
		 * initDeploy must run first, because it creates the upload page returned by
		 * getUploadFilePage and links the wizard pages.
		 */
		public void toDeployPage(ActionEvent e) {
			initDeploy();
			setCreated(false);
			toPage(getUploadFilePage());
		}
		
		/**
		 * created=true selects the create branches in CreatPage.save and ServicePage.save.
		 */
		public void toCreatePage(ActionEvent e) {
			initDeploy();
			setCreated(true);
			curService=createService();
			setCurObject(curService);
			toPage(getCreatePage());
		}
		

		/**
		 * Builds criteria from the filled name and group name and always adds the current service
		 * type. It then loads the matching services through the adaptor into busiSvcList; for
		 * BUSS, setData also refreshes their status. An empty result stops here.
		 */
		public void query(ActionEvent e){
			Map<String, String> m = new HashMap<String, String>(4);
			if(!Util.isNull(querySvc.getName())){
				m.put("SERVICEID", querySvc.getName());
			}
			if(!Util.isNull(querySvc.getGroup().getName())){
				m.put("GROUPNAME", querySvc.getGroup().getName());
			}
			m.put("SERVICETYPE", curSvcType);
			List<Service> services;
			if(m.size()==0){
				busiSvcList=null;
				services=getBusiSvcList().getData();
			}else{
				services=svcMngAdaptor.query(m);
			}
			
			getBusiSvcList().setData(services);
			if(services.size()==0){
				return;
			}
			
			getBusiSvcList().setData(services);
			
			// When a specific status is chosen, the list is walked from the end, so matches come
			// out reversed. For example, [A running, B stopped, C running] filtered by running
			// gives [C, A]. A service whose status reads as ignored stops the filtering with a
			// hint, and the unfiltered list stays shown.
			if(!Util.isNull(querySvc.getStatus()) && !STATUS_ALL.equals(querySvc.getStatus())){
				List<Service> list = new ArrayList<Service>();
				String statusFilter = querySvc.getStatus();
				for( int i = services.size()-1 ; i > -1; i--){
					Service s = services.get(i);
					if(s.getStatus().equals(bundle.getString("service.status.ignored"))){
						Util.showMsg("忽略节点状态检查,无法按照服务运行状态查询,请在节点管理中选择\"是否实时检查节点状态：是\"");
						return;
					}
					if(statusFilter.equals(s.getStatus()))
						list.add(s);
				}
				getBusiSvcList().setData(list);
			}
		}
		
		public void reset(ActionEvent e){
			querySvc=new Service();
		}

		/**
		 * Sorts the selected services by location. Those at "ESB_PUBLIC_SVC" are stopped at both
		 * the current in and out locations, those at one of them only there, and any other
		 * location is skipped. The names are joined with leading commas, so ",A,B" becomes "A,B"
		 * in the message.
		 */
		public void stop(ActionEvent e) {
			String name = "";
			try {
				List<String> inService=new ArrayList<String>();
				List<String> outService=new ArrayList<String>();
				if (busiSvcList.getSelectedItem().size() == 0) {
					Util.showUiMessage("请选择服务", FacesMessage.SEVERITY_INFO, null);
					return;
				}
				
				for (Object o : busiSvcList.getSelectedItem()) {
					Service s = (Service) o;
					name += "," +s.getName();
					if("ESB_PUBLIC_SVC".equals(s.getLocation())){
						inService.add(s.getName());
						outService.add(s.getName());
					}else if(GlobalParam.getInstance().getCurOutLoc().equals(s.getLocation())){
						outService.add(s.getName());
					}else if(GlobalParam.getInstance().getCurInLoc().equals(s.getLocation())){
						inService.add(s.getName());
					}
				}
				
				if(inService.size()>0){
					svcMngAdaptor.stopSvcs(inService,GlobalParam.getInstance().getCurInLoc());
				}
				
				if(outService.size()>0){
					svcMngAdaptor.stopSvcs(outService,GlobalParam.getInstance().getCurOutLoc());
				}
				// Status is refreshed only for business services.
				if(isBusiSvc())refreshStatus(e);
				Util.showOperMessage(name.substring(1), "服务", OperateType.STOPSUCCESS, "");
			} catch (AdminServiceException e1) {
				Util.showOperMessage(name.substring(1), "服务", OperateType.STOPFAIL,e1.getMessage());
				logger.error("stop services error:",  e1);
			}
		}
	
		/**
		 * Same location routing as stop, but starts the services. Here an AdminServiceException is
		 * only logged, not shown.
		 */
		public void start(ActionEvent e) {
			try {
				List<String> inService=new ArrayList<String>();
				List<String> outService=new ArrayList<String>();
				if (busiSvcList.getSelectedItem().size() == 0) {
					Util.showUiMessage("请选择服务", FacesMessage.SEVERITY_INFO, null);
					return;
				}
				String name = "";
				for (Object o : busiSvcList.getSelectedItem()) {
					Service s = (Service) o;
					name += "," +s.getName();
					if("ESB_PUBLIC_SVC".equals(s.getLocation())){
						inService.add(s.getName());
						outService.add(s.getName());
					}else if(GlobalParam.getInstance().getCurOutLoc().equals(s.getLocation())){
						outService.add(s.getName());
					}else if(GlobalParam.getInstance().getCurInLoc().equals(s.getLocation())){
						inService.add(s.getName());
					}
				}
				if(inService.size()>0){
					svcMngAdaptor.startSvcs(inService,GlobalParam.getInstance().getCurInLoc());
				}
				if(outService.size()>0){
					svcMngAdaptor.startSvcs(outService,GlobalParam.getInstance().getCurOutLoc());
				}
				if(isBusiSvc())refreshStatus(e);
				Util.showOperMessage(name.substring(1), "服务", OperateType.STARTSUCCESS, "");
			} catch (AdminServiceException e1) {
				logger.error("start services error:",  e1);
			}
		}
		
		/**
		 * Refreshes the status of every row of busiSvcList, showing and logging a failure.
		 */
		public void refreshStatus(ActionEvent e) {
			try {
				svcMngAdaptor.refreshStatus(busiSvcList.getData());
			} catch (AdminServiceException e1) {
				Util.showUiMessage(e1.getMessage());
				logger.error("refresh service status error:",  e1);
			}
		}
	

		public ServiceListPage(String pagePath) {
			super(pagePath);
		}

		/**
		 * Selects the row named by the objectId request parameter, then makes the result of
		 * clone() current instead of the row itself. saveServicesys later finds the row with
		 * indexOf(curObject) to read the service system as it was before editing.
		 */
		public void toServicePage(ActionEvent e) {
			setCurService(busiSvcList.getData(),FacesUtils.getRequestParameter("objectId"));
			setCreated(false);
			DataObject dataObject=getCurObject().clone();
			setCurService((Service)dataObject);
			servicePage = new ServicePage(PAGE_SERVICE);
			toPage(servicePage);
			Util.clearSelect(servicePage.getCurAdaptorConfig().srcList);
			
		}

		

		/**
		 * get the data paginator for this page
		 * 
		 * @return DataPaginator
		 */
		public DataPaginator getDataPaginator() {
			return dataPaginator;
		}

		/**
		 * set the data paginator for this page
		 * 
		 * @param dataPaginator
		 *            DataPaginator
		 */
		public void setDataPaginator(DataPaginator dataPaginator) {
			this.dataPaginator = dataPaginator;
		}
		public Service getQuerySvc() {
			return querySvc;
		}
		
		

	}
	
	
	/**
	 * Lists the services from the uploaded jar so that each can be configured before the deploy.
	 */
	public class DeployPage extends Page{
		
		// 数据分页器
     protected DataPaginator dataPaginator;
    
		public DeployPage(String pagePath, String previousPage, String nextPage) {
			super(pagePath, previousPage, nextPage);
			
		}
		
		public DeployPage(String pagePath) {
			super(pagePath);
		}


		/**
		 * Opens configuration for the service named by the request parameter in newServices.
		 * created is cleared, so ServicePage.save, for these new services, marks them configured
		 * and returns here.
		 */
		public void toServicePage(ActionEvent e) {
			servicePage.focusIndex=0;
			setCurService(newServices.getData(),FacesUtils.getRequestParameter("serviceName"));
			servicePage = new ServicePage(PAGE_SERVICE);
			toPage(servicePage);
			setCreated(false);
			Util.clearSelect(servicePage.getCurAdaptorConfig().srcList);
		}
		
		
		public DataPaginator getDataPaginator() {
			return dataPaginator;
		}

		public void setDataPaginator(DataPaginator dataPaginator) {
			this.dataPaginator = dataPaginator;
		}
		
		
	}
	
	/**
	 * Wizard step that assigns a group and a service system to every uploaded service at once.
	 */
	public class GroupPage extends Page {
		protected Group jarGroup;

		public GroupPage(String pagePath, String previousPage, String nextPage) {
			super(pagePath, previousPage, nextPage);	
		}
		
		public GroupPage(String pagePath) {
			super(pagePath);
		}

		/**
		 * A non-blank group name is applied to every service. If the bound group has no address,
		 * it is first replaced by the session's group with that name. A named service system is
		 * given to each service as a separate clone(). validateAll then updates the deploy button
		 * before the wizard moves on.
		 */
		public void nextPage(ActionEvent e){
			if(this.getJarGroup().getName()!=null && !this.getJarGroup().getName().trim().equals("")){
				List svcs= newServices.getData();
				if(this.jarGroup.getMyPAddress()==null){
					jarGroup=SessionDataBean.getSessionDataBean().getGroupByName(jarGroup.getName());
				}
				for(int i=0;i<svcs.size();i++){
					Service s=(Service)svcs.get(i);
					s.setGroup(this.jarGroup);
					s.validate();
				}
			}
			if(!Util.isNull(getSvcsys().getName())){
				List svcs= newServices.getData();
				for(int i=0;i<svcs.size();i++){
					Service s=(Service)svcs.get(i);
					s.setServiceSys(getSvcsys().clone());
				}
			}
			validateAll();
			ServiceMngBean.this.nextPage(e);
			
		}
		
		/**
		 * Puts the group management bean into add mode, then shows the embedded new-group page.
		 */
		public void createGroup(ActionEvent e){
			GroupMngBean g = (GroupMngBean)FacesUtils
     		.getManagedBean("groupMngBean");
			g.toAddPage();
			toPage(new Page("/esb/esbconsole/serviceMng/newGroup.jspx"));
		}
		
		public void createSvcsys(ActionEvent e){
			ServiceSysMngBean g = (ServiceSysMngBean)FacesUtils
     		.getManagedBean("serviceSysMngBean");
			// Shows the embedded page for a new service system.
			toPage(new Page("/esb/esbconsole/serviceMng/newSvcsys.jspx"));
		}
		
		/**
		 * Stops when the group bean's validate returns a message. Otherwise it saves, uses the
		 * saved group for the jar, and returns to the previous page unless in create mode.
		 */
		public void save(ActionEvent e){
			GroupMngBean g = (GroupMngBean)FacesUtils
     		.getManagedBean("groupMngBean");
			if(g.validate()!=null)return;
			g.save();
			jarGroup=(Group)g.getCurObject();
			if(!isCreated())previousPage(e);
		}
		
		/**
		 * Same as save, but for service systems. The saved system becomes svcsys, and outside
		 * create mode the bean also returns to the first page.
		 */
		public void saveSvcsys(ActionEvent e){
			ServiceSysMngBean g = (ServiceSysMngBean)FacesUtils
     		.getManagedBean("serviceSysMngBean");
			if(g.validate()!=null)return;
			g.save();
			svcsys=g.getCurObject();
			if(!isCreated()){
				previousPage(e);
				toFirstPage(null);
			}
		}
		

		/**
		 * Created empty on demand so that form fields always have a group to bind to.
		 */
		public Group getJarGroup() {
			if(jarGroup==null)jarGroup=new Group();
			return jarGroup;
		}

		public void setJarGroup(Group jarGroup) {
			this.jarGroup = jarGroup;
		}
	}

	/**
	 * 服务配置页面
	 */
	
	public class ServicePage extends Page implements Rerender {
		/**
		 * Index of the active tab, from 0 to serviceConfigTabsNo - 1.
		 */
		int focusIndex = 0;
		AdaptorConfig inAdaptorConfig;
		AdaptorConfig outAdaptorConfig;
		AdaptorConfig protocolAdaptor;
		/**
		 * Adapter configuration the page shows. Callers clear its srcList selection when they open
		 * the page.
		 */
		AdaptorConfig curAdaptorConfig;
		// 路由数据分页器
		protected DataPaginator dataPaginatorRoutes;

	    // 数据分页器
	    protected DataPaginator dataPaginator;				
		// service选中的outadaptor名称
		private String adapterName;

		/**
		 * Created on first read. Its init binds the data to the current service's adapter
		 * parameter list, so edits to either are the same list.
		 */
		private DataTable paramList;

		public DataTable getParamList() {
			if (paramList == null) {
				paramList = new DataTable() {
					protected void init() {
						super.init();
						data = getCurService().getAdapterParam();
					}
				};
			}

			return paramList;
		}

		/**
		 * Appends when the list fits on one page, otherwise inserts at the last slot of the first
		 * page. For example, with page size 10, size 3 inserts at index 3 and size 12 inserts at
		 * index 9.
		 */
		public void addParam(ActionEvent e) {
			Service svc = getCurService();
			int size = svc.getAdapterParam().size();
			int pageSize = getParamList().getPageSize();
			int addPosition = size < pageSize ? size : pageSize -1;
			svc.getAdapterParam().add(addPosition, new Param());
		}

		/**
		 * Removes every checked parameter. The i-- undoes the shift after a removal: for [a✓, b✓,
		 * c], removing a leaves i at 0, so b is checked and removed next.
		 */
		public void deleteParam(ActionEvent e) {
			Service n = getCurService();
			List<Param> ps = n.getAdapterParam();
			for (int i = 0; i < ps.size(); i++) {
				Param p = ps.get(i);
				if (p.isCheck()) {
					ps.remove(i);
					i--;
				}
			}
		}
		
		/**
		 * "common" always comes first. Then come the distinct names from the out-adaptor
		 * destination list, skipping the current service itself and any entry of type "PROTOCOL".
		 */
		public List<SelectItem> getAdapters(){
			List<SelectItem> adapters = new ArrayList<SelectItem>();
			adapters.add(new SelectItem("common", "common"));
			
			List ada = getOutAdaptorConfig().getDestList();
			if(ada == null) return adapters;
			
			List<String> allAdapter = new ArrayList<String>();
			for(Object o : ada){
				Service s = (Service)o;
				if(!s.getName().equals(getCurObject().getName()) && !"PROTOCOL".equals(s.getAdapterType()) && !allAdapter.contains(s.getName()) ){
					allAdapter.add(s.getName());
					adapters.add(new SelectItem(s.getName(), s.getName()));
				}
			}
			return adapters;
		}
		
		/**
		 * Scans the route list. Each checked address in turn becomes the service's address, so the
		 * last checked one wins.
		 */
		public void rowSelectionListener(RowSelectorEvent event) {
			List employees = routeList.getData();
			int max = employees.size();
			for (int i = 0; i < max; i++) {
				MyPAddress employee = (MyPAddress) employees.get(i);
				if (employee.isCheck()) {
					curService.setMyPAddress(employee);
				}
			}
		}

		/**
		 * Loads the OUT adapter configuration for the service's template. It attaches the
		 * interceptor so that removed adapters drop their parameters, copies the parameters and
		 * destination list into the service, and makes this configuration current.
		 */
		public void render() {
			AdapterTemplateManager mng = new AdapterTemplateManager();
			
			AdaptorConfig adaptorConfig = mng.getAdaptorConfig(curService.getAdapterTemplate(), AdapterTemplateManager.OUT, curService.getName());
			
			adaptorConfig.addInterceptor(new AdaptorInterceptor());
			
			curService.setAdapterParam(adaptorConfig.getAdapterParam());
			curService.setOutAdaptor(adaptorConfig.getDestList());
			
			curAdaptorConfig = adaptorConfig;
		}
		
		/**
		 * A new template manager is created on each call to list the OUT template options.
		 */
		public List<SelectItem> getAdapterItems(){
			AdapterTemplateManager mng = new AdapterTemplateManager();
			return mng.getTemplateOptions(AdapterTemplateManager.OUT);
		}
		
		/**
		 * Ignores changes where the old and new values are both empty. Otherwise it queues this
		 * page on the session's rerender list.
		 */
		public void adapterTemplateChanged(ValueChangeEvent e){
			if(Util.isNull(e.getNewValue()) && Util.isNull(e.getOldValue()))
				return;
			SessionDataBean.getSessionDataBean().getRerenderList().add(this);
		}
		
		/**
		 * Builds one option per method the adaptor returns for the current service, with the
		 * method as value and its toString as label. The map is replaced at the start of every
		 * call. Any failure is logged and yields an empty array.
		 */
		public SelectItem[] getCurMethods(){
			try {
					serviceMethodSelectItems = new HashMap();
				
					SelectItem[] items = (SelectItem[])serviceMethodSelectItems.get(curService.getName());
					if(items == null){
						List methods =svcMngAdaptor.getMethodsBySvc(curService.getName());
						items = new SelectItem[methods.size()];
						for(int i=0;i<methods.size();i++)
					    	items[i] = new SelectItem(methods.get(i),methods.get(i).toString());
						serviceMethodSelectItems.put(curService.getName(), items);
					}
					return items;
			} catch (Exception e) {
				logger.error("getMethodsBySvc error",e);
			}
			return new SelectItem[0];
		}
		
		/**
		 * Compares the service system of the unedited row in busiSvcList with the edited one. When
		 * they differ, the service is taken out of the old system and added to the new one, each
		 * change saved through the common adaptor. Systems not found in the service-system list
		 * are skipped. A failed update shows a message and returns false, which stops the save.
		 */
		private boolean saveServicesys(){
			List data = getBusiSvcList().getData();
			ServiceSys old=((Service)data.get(data.indexOf(curObject))).getServiceSys();
			ServiceSys news=curService.getServiceSys();
			if(!Util.nequals(old, news)){
				ServiceSysMngBean g = (ServiceSysMngBean)FacesUtils
	     		.getManagedBean("serviceSysMngBean");
				List svcsyslist=g.getDataList().getData();
				int indexOf = svcsyslist.indexOf(old);
				if(indexOf>=0){
					old=(ServiceSys)svcsyslist.get(indexOf);
					old.getServices().remove(curService);
					old.setServicesChanged(true);
					String updateResult=Util.getCommonDataAdpt().updateServiceSystem(old);
					if(updateResult!=null){
						Util.showMsg("更新服务系统"+old.getName()+"失败："+updateResult);
						return false;
					}
				}
				
				indexOf = svcsyslist.indexOf(news);
				if(indexOf>=0){
					news=(ServiceSys)svcsyslist.get(indexOf);
					news.addService(curService);
					news.setServicesChanged(true);
					String updateResult=Util.getCommonDataAdpt().updateServiceSystem(news);
					if(updateResult!=null){
						Util.showMsg("更新服务系统"+news.getName()+"失败："+updateResult);
						return false;
					}
				}
			}
			return true;
		}
		
		
		
		/**
		 * Three cases. In create mode, a valid service is marked configured and the wizard moves
		 * to the deploy page. An already deployed service is validated, its service system updated
		 * and the service saved, then the page returns to the first page and refreshes the status.
		 * A newly uploaded service is marked configured, its description saved, and the wizard
		 * returns to the previous page.
		 */
		public void save(ActionEvent e) {
			String msg=null;
			if (created) {
				msg = curService.validate();
				if (msg == null) {
					curService.setConfigured(true);
					validateAll();
					toPage(ServiceMngBean.this.getDeployPage());
				}else{
					Util.showMsg(msg);
				}
			} else {
				if(!curService.isNewguy()){
					msg =curService.validate();
					try {
						if (msg == null) {
							
							if(!saveServicesys())return;
							msg =svcMngAdaptor.updateSevice(curService);
							if (msg == null){
		        				Util.showOperMessage(curService.getName(), "服务",OperateType.UPDATESUCCESS, "");
		        				previousPage(e);
		        				toFirstPage(null);
		        				svcMngAdaptor.refreshStatus(curService);
							}else{
							    Util.showOperMessage(curService.getName(), "服务", OperateType.UPDATEFAIL,msg);
							}
							
						} else {
							Util.showOperMessage(curService.getName(), "服务", OperateType.UPDATEFAIL,msg);
						}
					} catch (Exception e1) {
						Util.showOperMessage(curService.getName(), "服务", OperateType.UPDATEFAIL,e1.getMessage());	
					}
					return;
				}else {
					msg =curService.validate();
					if (msg == null) {
						curService.setConfigured(true);
						validateAll();
						svcMngAdaptor.updateServiceDes(curService);
						previousPage(e);
					}else{
						Util.showMsg(msg);
					}
				}
			}
		}
		
		/**
		 * Keeps the parameter list consistent with adapter removals. Additions need no change.
		 */
		private class AdaptorInterceptor implements AdaptorConfigInterceptor{

			public void postAddAdapter(List newAdapters) {
			}

			/**
			 * For each removed adapter, drops the parameters whose description equals that
			 * adapter's name. Nothing happens while the parameter list has no data.
			 */
			public void postRemoveAdapter(List delAdapters) {
				if(ServicePage.this.getParamList().getData() == null) return;
				for(Object o : delAdapters){
					Service s = (Service)o;
					ServicePage.this.getParamList().getData().removeAll(getDelParam(s.getName()));
				}
			}
			
			private List<Param> getDelParam(String desc){
				List<Param> allParam = ServicePage.this.getParamList().getData();
				List<Param> delParam = new ArrayList<Param>();
				for(Param p : allParam){
					if(desc.equals(p.getDescription()))
						delParam.add(p);
				}
				

				return delParam;
				
			}
		
		}
		
		/**
		 * focusIndex never goes below 0.
		 */
		public void backTab(ActionEvent e) {
			if (focusIndex > 0)
				setFocusIndex(--focusIndex);
		}

		/**
		 * Moves only while a later tab exists, so at index 3 of 4 tabs the call changes nothing.
		 */
		public void nextTab(ActionEvent e) {
			if (focusIndex + 1 < serviceConfigTabsNo)
				setFocusIndex(++focusIndex);
		}

		public void processTabChange(TabChangeEvent tabChangeEvent)
				throws AbortProcessingException {
			// getBusinessServiceManagerPage sets this back to 0 the next time it is read.
			ServiceMngBean.this.state = 1;
			int newTabIndex = tabChangeEvent.getNewTabIndex();
		}
		
		
		public ServicePage(String pagePath) {
			super(pagePath);
		}

		public String getAdapterName() {
			return adapterName;
		}

		public void setAdapterName(String adapterName) {
			this.adapterName = adapterName;
		}

		public int getFocusIndex() {
			return focusIndex;
		}

		public void setFocusIndex(int focusIndex) {
			this.focusIndex = focusIndex;
		}

		/**
		 * @return the dataPaginatorRoutes
		 */
		public DataPaginator getDataPaginatorRoutes() {
			return dataPaginatorRoutes;
		}

		/**
		 * @param dataPaginatorRoutes
		 *            the dataPaginatorRoutes to set
		 */
		public void setDataPaginatorRoutes(DataPaginator dataPaginatorRoutes) {
			this.dataPaginatorRoutes = dataPaginatorRoutes;
		}
		
		/**
		 * The first call loads the stored adapter bean for the current object's ID at the current
		 * out location. The template and parameters are copied when one exists, and the config is
		 * built from the service's out adaptors, all adaptor services and the required adaptors.
		 * Every call resets the destination list from the service's out adaptors.
		 */
		public AdaptorConfig getOutAdaptorConfig(){
			if(outAdaptorConfig == null){
				DataAdapterBean bean = DataAdapterBeanUtil.getBeanByID(getCurObject().getID(),GlobalParam.getInstance().getCurOutLoc());
				
				if(bean!= null){
					curService.setAdapterTemplate(bean.getAdapterTemplate());
					curService.setAdapterParam(bean.getAdapterParam());
				}
				outAdaptorConfig = new AdaptorConfig(curService.getOutAdaptor(), adaptorServices.getData(), ((Service)getCurObject()).getRequiredAdaptor());
				outAdaptorConfig.addInterceptor(new AdaptorInterceptor());
			}

			outAdaptorConfig.setDestList(curService.getOutAdaptor());
			return outAdaptorConfig;
		}
		
		public void setOutAdaptorConfig(AdaptorConfig outAdaptorConfig){
			this.outAdaptorConfig = outAdaptorConfig;
		}
		
	    /**
	     * With an existing config and an unchanged group, the config is rebuilt from the service's
	     * template. Otherwise it comes from getOutAdaptorConfig.
	     */
	    public AdaptorConfig getCurAdaptorConfig(){
	    	if(curAdaptorConfig != null && !curService.isGroupChanged()){
		    	
		    	AdapterTemplateManager mng = new AdapterTemplateManager();
				curAdaptorConfig = mng.getAdaptorConfig(curService.getAdapterTemplate(), AdapterTemplateManager.OUT,curService.getName());
	    	}else{
	    		curAdaptorConfig = getOutAdaptorConfig();
	    	}
	    	
			return curAdaptorConfig;
		}
	    
	    public void setCurAdaptorConfig(AdaptorConfig c){
	    	this.curAdaptorConfig = c;
	    }
	    
	    public DataPaginator getDataPaginator() {
			return dataPaginator;
	    }
	    
	    public void setDataPaginator(DataPaginator dataPaginator) {
	    	this.dataPaginator = dataPaginator;
	    }
	    /**
	     * Fetched from ProtocolManager once per page instance, then reused.
	     */
	    public AdaptorConfig getProtocolAdaptor() {
			if(protocolAdaptor == null){
				protocolAdaptor =ProtocolManager.getInstance().getProtocolAdaptor(curService,2);
			}
			return protocolAdaptor;
		}
	    
	    public void setProtocolAdaptor(AdaptorConfig protocolAdaptor){
			this.protocolAdaptor = protocolAdaptor;
		}
	}

	
	public ServiceListPage getServiceListPage() {
		return serviceListPage;
	}
	public Page getCreatePage() {
		return createPage;
	}

	public void setServiceListPage(ServiceListPage serviceListPage) {
		this.serviceListPage = serviceListPage;
	}

	/**
	 * Used when initDeploy has not already created the page. This fallback links back to the list
	 * page path and forward to the group page path.
	 */
	public UploadFilePage getUploadFilePage() {
		if(this.uploadFilePage==null){
			uploadFilePage=new UploadFilePage(PAGE_UPLOAD_FILE,
					"/esb/esbconsole/serviceMng/businessServiceManager.jspx",
					PAGE_GROUP);
		}
		return uploadFilePage;
	}

	public void setUploadFilePage(UploadFilePage uploadFilePage) {
		this.uploadFilePage = uploadFilePage;
	}

	public ServicePage getServicePage() {
		return servicePage;
	}

	public void setServicePage(ServicePage servicePage) {
		this.servicePage = servicePage;
	}

	/**
	 * Built lazily. getData loads business or base services by type, and for any other type the
	 * data stays null. setData stores the list and, for business services with rows, refreshes
	 * their status, showing failures. setData(null) is how the change listeners force a reload.
	 */
	public DataTable getBusiSvcList() {
		
		if (busiSvcList == null) {
			busiSvcList = new DataTable() {
				public List getData() {
					if (data == null) {
						if ("BUSS".equals(curSvcType)) {
							setData(svcMngAdaptor
									.getBusiSvcList());
						}else if ("BASE".equals(curSvcType)) {				
							setData(svcMngAdaptor.getBaseServices());
						}
					}
					return data;
				}

				public void setData(List rawList) {
					data = rawList;
					
					try {
						if ("BUSS".equals(curSvcType)) {
							if(data!=null&& data.size()>0){
								svcMngAdaptor.refreshStatus(data);
							}
						}
					} catch (AdminServiceException e) {
						Util.showUiMessage(e.getMessage());
						logger.error("refresh service status error:",  e);
					}
				}
			};
		}
		return busiSvcList;
	}

	public void setBusiSvcList(DataTable busiSvcList) {
		this.busiSvcList = busiSvcList;
	}
	
	public DeployPage getDeployPage() {
		return deployPage;
	}

	public void setDeployPage(DeployPage deployPage) {
		this.deployPage = deployPage;
	}
	
	public GroupPage getGroupPage() {
		return groupPage;
	}

	public void setGroupPage(GroupPage groupPage) {
		this.groupPage = groupPage;
	}
	
	/**
	 * Fresh list and create pages. The constructor path relies on this to set firstPage.
	 */
	public void initPages(){
		serviceListPage=new ServiceListPage(PAGE_LIST);
		createPage= new CreatPage();
	}
	

	public Service getCurService(){
		return (Service) ServiceMngBean.this.getCurObject();
	}
	
	/**
	 * Blank service marked new, with create mode cleared.
	 */
	public DataObject newObject() {
		Service g = new Service();
		g.setNewguy(true);
		setCreated(false);
		return g;
	}
	
	/**
	 * Creates a service on first access. Every read also copies curObject into curService so the
	 * two fields stay the same object.
	 */
	public DataObject getCurObject() {
		if (curObject == null)
			curObject = newObject();
		setCurService((Service)curObject);
		
		return curObject;
	}
	
	public boolean isDeployed() {
		return deployed;
	}
	
	/**
	 * Base services always count as deployed here.
	 */
	public boolean isDeployedBck(){
		return deployed||"BASE".equals(curSvcType);
	}
	
	public void setDeployed(boolean deployed) {
		this.deployed = deployed;
	}

	public class QueryPage{
		
		protected Service svc;
		

		public Service getSvc() {
			return svc;
		}

		public void setSvc(Service svc) {
			this.svc = svc;
		}
		
		
		
		
	}	
	
	/**
	 * Reading this property sends the application controller to its error page and returns "test".
	 */
	public String getTest(){
		ApplicationController ac=(ApplicationController) FacesUtils.getManagedBean("applicationController");
		ac.toErrorPage();
		return "test";
		
	}

		
	/**
	 * When business services were loaded and some are checked, only the jars of those services are
	 * listed. Otherwise every jar of the current type is listed. The result is cached until
	 * jarlist is set to null.
	 */
	public DataTable getJarlist() {
		List selectedServices = null;
		if(jarlist==null){
			if(busiSvcList!=null){
				selectedServices=DataObject.getCheckList(busiSvcList.getData());
			}
			jarlist=new DataTable();
			if(selectedServices==null || selectedServices.size()==0){
				jarlist.setData(svcMngAdaptor.getJarsList(curSvcType));
			}else
				jarlist.setData(svcMngAdaptor.getJarsList(curSvcType,selectedServices));
		}
		return jarlist;
	}

	
	/**
	 * Clears the cache so the jar page shows a fresh list.
	 */
	public void toUndepoyJarsPage(ActionEvent ev) {
		jarlist=null;
		toPage(new Page("/esb/esbconsole/serviceMng/jarsList.jspx"));
	}
	

	/**
	 * Its delete action calls undeployJars. confirmUndeployJars registers it with ConfirmBean as
	 * the executor.
	 */
	private final Pages jarsPages = new Pages() {
		public void delete(ActionEvent ev) {
			ServiceMngBean.this.undeployJars(ev);
		}
	};



	/**
	 * The first pass rejects the request if any checked jar is in use and requires at least one
	 * checked jar. The second pass stops at the first checked jar that still has running services
	 * and lists their names. Only when both pass is the confirmation registered.
	 */
	public void confirmUndeployJars(ActionEvent ev){

		boolean selected = false;
		List svcs=getJarlist().getData();
		for(int i=0;i<svcs.size();i++){
			Jar s = (Jar)svcs.get(i);
			if(!s.isCheck()){
				continue;
			}
			// Every checked jar is checked for use.
			if(svcMngAdaptor.isUsedJar(s)){
				Util.showMsg("服务单元"+s.getName()+"内的服务已经被使用，请到故障维护和服务系统管理删除对该服务单元内服务的使用");
				return;
			}
			selected=true;
		}
		if(!selected){
			Util.showMsg("请选中要卸载的部署单元");
			return;
		}
		List<String> runingServices=new ArrayList<String>();
		String msg = "";
		for(int i=0;i<svcs.size();i++){
			Jar s = (Jar)svcs.get(i);
			String jarName = s.getName();
			if(!s.isCheck()){
				continue;
			}
			runingServices=svcMngAdaptor.getRuningServices(s);
			for (String item : runingServices) {
				msg += "," + item;
			}
			if (!msg.equals("")) {
				Util.showMsg("服务单元" + jarName + "内的服务:" + msg.substring(1)
						+ " 正在运行，请停止后再卸载！");
				return;
			}
		}
		ConfirmBean.setExecutor(jarsPages,"请确认是否卸载服务单元，此服务单元内的所有服务都将被卸载！");
	}
	
	/**
	 * Splits the jars into checked and unchecked. Jars the adaptor reports as failed are found
	 * again with indexOf(new Jar(name)) and kept in the remaining list. For example, with A✓, B,
	 * C✓ and C failing, the table keeps [B, C]. A null result means every jar was removed. A
	 * change event then clears the cached tables, and the list page is reset.
	 */
	public void undeployJars(ActionEvent ev){
		List svcs=getJarlist().getData();
		String name = "";
		List<Jar> deleteList =new ArrayList<Jar>();
		List<Jar> ndList=new ArrayList<Jar>();
		for(int i=0;i<svcs.size();i++){
			Jar s= (Jar) svcs.get(i);
			if(s.isCheck()){
				deleteList.add(s);
				name += "," + s.getName();
			}else{
				ndList.add(s);
			}
		}
		if(deleteList.size()<1)return;
		try{
			List<String> failedJars=svcMngAdaptor.undeployJars(deleteList);
			String s="";
			if(failedJars==null){
				Util.showOperMessage(name.substring(1), "服务", 
						OperateType.UNDEPLOYSUCCESS, "");
			}else{
				for(String f:failedJars){
					s+=","+f;
					int jarIndex = svcs.indexOf(new Jar(f));
					if(jarIndex>=0)
						ndList.add((Jar)svcs.get(jarIndex));
				}
			}
			if(s.length()>0){
				Util.logAndshowUiErrMessage("卸载失败："+s.substring(1));
			}
			jarlist.setData(ndList);
			if("BASE".equals(curSvcType)){
				DataChangeManager.firePropertyChange("SVC_BASE_CHANGE");
			}else{ 
				DataChangeManager.firePropertyChange("SVC_BUSS_CHANGE");	
			}
			toFirstPage(null);
		}catch(Exception e){
			Util.showOperMessage(name.substring(1), "服务", 
    				OperateType.UNDEPLOYFAIL, e.getMessage());
			logger.error("undeply jars:", e);
			
		}

	}
	
	   /**
	    * Settings used for base services: the deploy type, which defaults to "COMMON", and edits
	    * to the service's base parameters.
	    */
	   public class BaseSvc {
		   private String deployType="COMMON";

			/**
			 * Same placement rule as ServicePage.addParam, applied to the current service's base
			 * parameter table.
			 */
			public void addParam(ActionEvent e) {
				int size = curService.getBsParams().getData().size();
				int pageSize = curService.getBsParams().getPageSize();
				int addPosition = size < pageSize ? size : pageSize -1;
				curService.getBsParams().getData().add(addPosition, new Param());
			}

			/**
			 * Removes checked base parameters, stepping i back after each removal.
			 */
			public void deleteParam(ActionEvent e) {
				List ps = curService.getBsParams().getData();
				for (int i = 0; i < ps.size(); i++) {
					Param p = (Param)ps.get(i);
					if (p.isCheck()) {
						ps.remove(i);
						i--;
					}
				}
			}
			
			
			public String getDeployType(){
				return deployType;
			}
			
			public void setDeployType(String deployType){
				this.deployType=deployType;
			}
	   }
	
	public BaseSvc getBaseSvc(){
		if(baseSvc==null)
			baseSvc=new BaseSvc();
		return baseSvc;
	}
	
	/**
	 * Exposes busiSvcList under the generic dataList property.
	 */
	public DataTable getDataList(){
		return getBusiSvcList();
	}
	public void setDataList(DataTable dataList){
		setBusiSvcList(dataList);
	}
	
	public String getSynopsis(){
		return synopsis;
	}
	public String getQueryPage(){
		return queryPage;
	}
	
	/**
	 * Localized status labels, read once when the class loads. STATUS_ALL in the query form means
	 * no status filter.
	 */
	public static final String STATUS_UNKOWN=MessageBundleLoader.getMessage("service.status.unknown");
	public static final String STATUS_RUNNING=MessageBundleLoader.getMessage("service.status.running");
	public static final String STATUS_STOPED=MessageBundleLoader.getMessage("serivce.status.stoped");
	public static final String STATUS_PREPARED=MessageBundleLoader.getMessage("service.status.prepared");
	public static final String STATUS_ALL=MessageBundleLoader.getMessage("service.status.all");
	private static List<SelectItem> statusSI;
	/**
	 * Static and built once, with five options in the order: all, unknown, running, stopped,
	 * prepared.
	 */
	public List<SelectItem> getStatusSI(){
		if(statusSI==null){
			statusSI=new ArrayList<SelectItem>(3);
			statusSI.add(new SelectItem(STATUS_ALL,STATUS_ALL));
			statusSI.add(new SelectItem(STATUS_UNKOWN,STATUS_UNKOWN));
			statusSI.add(new SelectItem(STATUS_RUNNING, STATUS_RUNNING));
			statusSI.add(new SelectItem(STATUS_STOPED, STATUS_STOPED));
			statusSI.add(new SelectItem(STATUS_PREPARED, STATUS_PREPARED));
		}
		return statusSI;
	}
	

	public boolean isBusiSvc() {
		return "BUSS".equals(curSvcType);
	}
	
	/**
	 * A base-service change clears both the service list and the adaptor services, since adaptor
	 * choices may come from base services.
	 */
	private PropertyChangeListener baseSvcChangeListenter=new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent evt) {
			getBusiSvcList().setData(null);
			getAdaptorServices().setData(null);			
		}
		
	};
	
	/**
	 * A business-service change only clears the service list.
	 */
	private PropertyChangeListener bussSvcChangeListenter=new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent evt) {
			getBusiSvcList().setData(null);		
		}
		
	};
	

	/**
	 * Registers both listeners after construction. removeListeners undoes this, and finalize also
	 * calls it.
	 */
	@PostConstruct
	public void initialize() {
		DataChangeManager.addPropertyChangeListener("SVC_BASE_CHANGE", baseSvcChangeListenter);
		DataChangeManager.addPropertyChangeListener("SVC_BUSS_CHANGE", bussSvcChangeListenter);
		if(logger.isDebugEnabled()){
		   logger.debug(this + " initialize");
		}
	}
	
	public void removeListeners(){
		DataChangeManager.removePropertyChangeListener("SVC_BASE_CHANGE", baseSvcChangeListenter);
		DataChangeManager.removePropertyChangeListener("SVC_BUSS_CHANGE", bussSvcChangeListenter);
	}
		
	protected void finalize() throws Throwable {
		super.finalize();
		removeListeners();
	}


	/**
	 * Created empty on demand for form binding. GroupPage.nextPage applies it only when it has a
	 * name.
	 */
	public ServiceSys getSvcsys() {
		if(svcsys==null){
			svcsys=new ServiceSys();
		}
		return svcsys;
	}

	/**
	 * True only after toCreatePage. It decides which branches CreatPage.save, ServicePage.save and
	 * GroupPage.save take.
	 */
	public void setCreated(boolean created) {
		this.created = created;
	}

	public boolean isCreated() {
		return created;
	}

	/**
	 * Builds the options on every call from a new AdapterTypeManager, passing false.
	 */
	public List<SelectItem> getAdapterTypeOptions() {
		return new AdapterTypeManager().getAdapterTypeOptions(false);
	}
	
}
