/*
 * Wraps a UDDI registry client so the monitor can list, read, save and delete businesses and their
 * web services as BusinessBean and ServiceBean objects. Reads go through the inquiry endpoint, and
 * each write opens a short session: login() gets a fresh auth token, the publish call uses it, and
 * logout() discards it. Registry failures never reach callers; they come back as null, an empty
 * list, or an error string in place of "success". A service is stored with one binding template
 * whose access point holds its URL, plus a tModel created for that URL and tagged as a WSDL spec.
 */
package com.dc.esb.monitor.view.uddi.Processor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.uddi.Processor.databean.BusinessBean;
import com.dc.esb.monitor.view.uddi.Processor.databean.ServiceBean;
import com.dc.esb.monitor.view.util.MonitorConstants;
import com.renribex.impls.esb.ESBConfig;
import com.sun.net.ssl.internal.ssl.Provider;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import weblogic.uddi.client.service.Inquiry;
import weblogic.uddi.client.service.Publish;
import weblogic.uddi.client.structures.datatypes.AccessPoint;
import weblogic.uddi.client.structures.datatypes.AuthInfo;
import weblogic.uddi.client.structures.datatypes.BindingTemplate;
import weblogic.uddi.client.structures.datatypes.BindingTemplates;
import weblogic.uddi.client.structures.datatypes.BusinessEntity;
import weblogic.uddi.client.structures.datatypes.BusinessInfo;
import weblogic.uddi.client.structures.datatypes.BusinessKey;
import weblogic.uddi.client.structures.datatypes.BusinessService;
import weblogic.uddi.client.structures.datatypes.CategoryBag;
import weblogic.uddi.client.structures.datatypes.Description;
import weblogic.uddi.client.structures.datatypes.ErrInfo;
import weblogic.uddi.client.structures.datatypes.InstanceDetails;
import weblogic.uddi.client.structures.datatypes.Name;
import weblogic.uddi.client.structures.datatypes.OverviewDoc;
import weblogic.uddi.client.structures.datatypes.Result;
import weblogic.uddi.client.structures.datatypes.ServiceInfo;
import weblogic.uddi.client.structures.datatypes.ServiceKey;
import weblogic.uddi.client.structures.datatypes.TModel;
import weblogic.uddi.client.structures.datatypes.TModelInstanceDetails;
import weblogic.uddi.client.structures.datatypes.TModelInstanceInfo;
import weblogic.uddi.client.structures.exception.UDDIException;
import weblogic.uddi.client.structures.exception.XML_SoapException;
import weblogic.uddi.client.structures.request.DeleteBinding;
import weblogic.uddi.client.structures.request.DeleteBusiness;
import weblogic.uddi.client.structures.request.DeleteService;
import weblogic.uddi.client.structures.request.DeleteTModel;
import weblogic.uddi.client.structures.request.DiscardAuthToken;
import weblogic.uddi.client.structures.request.FindBusiness;
import weblogic.uddi.client.structures.request.FindService;
import weblogic.uddi.client.structures.request.GetAuthToken;
import weblogic.uddi.client.structures.request.GetBusinessDetail;
import weblogic.uddi.client.structures.request.GetServiceDetail;
import weblogic.uddi.client.structures.request.GetTModelDetail;
import weblogic.uddi.client.structures.request.SaveBusiness;
import weblogic.uddi.client.structures.request.SaveService;
import weblogic.uddi.client.structures.request.SaveTModel;
import weblogic.uddi.client.structures.response.AuthToken;
import weblogic.uddi.client.structures.response.BusinessDetail;
import weblogic.uddi.client.structures.response.BusinessList;
import weblogic.uddi.client.structures.response.DispositionReport;
import weblogic.uddi.client.structures.response.ServiceDetail;
import weblogic.uddi.client.structures.response.ServiceList;
import weblogic.uddi.client.structures.response.TModelDetail;

/**
 * Usable only after the constructor has read every endpoint and credential setting; createInstance
 * discards a default instance whose isInit flag is still false.
 */
public class UDDIProcessor implements IUDDIProcessor{
	/**
	 * Fully qualified name of this class; createInstance falls back to it and compares against it
	 * to decide whether the isInit check applies.
	 */
	private final static String DEFAULTCLASS = "com.dc.esb.monitor.view.uddi.Processor.UDDIProcessor";
	
	private static MyLog logger = MyLogHelper.getFactory().getLog(UDDIProcessor.class);	
	/**
	 * False while any required setting is missing, in which case inquiry and publish stay null.
	 */
	private boolean isInit = false;
	/**
	 * Client for the read-only inquiry URL; every lookup helper goes through it.
	 */
	private Inquiry inquiry;
	/**
	 * Client for the publish URL, used for tokens and for every save or delete.
	 */
	private Publish publish;
	
	private String inquiryUrl;
	private String publishUrl;
	private String username;
	private String password;
	/**
	 * Token obtained at construction; the operations below take their own token from login()
	 * instead.
	 */
	private AuthToken token;
	
	/**
	 * Each missing or empty setting logs an error and returns early, leaving isInit false and no
	 * clients built.
	 */
	private UDDIProcessor(){
		this.isInit = false;
		this.inquiryUrl = ESBConfig.getConfig().getProperty("esb.uddi.inquiryurl");
		if (this.inquiryUrl == null || "".equals(this.inquiryUrl)){
			logger.error("UDDI查询地址未配置，不能创建UDDI客户端");
			return;
		}
		
		this.publishUrl = ESBConfig.getConfig().getProperty("esb.uddi.publishurl");
		if (this.publishUrl == null || "".equals(this.publishUrl)){
			logger.error("UDDI发布地址未配置，不能创建UDDI客户端");
			return;
		}
		
		this.username = ESBConfig.getConfig().getProperty("esb.uddi.username");
		this.password = ESBConfig.getConfig().getProperty("esb.uddi.password");
		// Both credentials are required, since login() sends them on every write.
		if (this.username == null || "".equals(this.username) ||
				this.password == null || "".equals(this.password)){
			logger.error("UDDI服务器用户名或密码未配置，不能创建UDDI客户端");
			return;			
		}
		
		// Registers the JSSE URL handler package and security provider for the whole JVM before
		// the clients are built, presumably so https endpoints can be used.
		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		Security.addProvider(new Provider());
		
		this.inquiry = new Inquiry();
		this.publish = new Publish();
		
		this.inquiry.setURL(this.inquiryUrl);
		this.publish.setURL(this.publishUrl);
		
		if (logger.isDebugEnabled()){
			String info = "uddi 配置信息：\n\t" +
					"inquiry url:" + this.inquiryUrl + "\n\t" +
					"publish url:" + this.publishUrl + "\n\t" +
					"username url:" + this.username + "\n\t" +
					"password url:******" + "\n";
			logger.debug(info);
		}

		// Logs in once up front so an unreachable publish server shows up in the log at startup.
		GetAuthToken gat = new GetAuthToken();
		gat.setUserID(username);
		gat.setCred(password);
		
		this.token = null;
		
        // a failed login is only logged; the client is still marked as initialised
        try {
            this.token = this.publish.getAuthToken(gat);
        } catch (UDDIException e) {
        	logger.info("不能登录UDDI server");
        	logger.error(e);
        } catch (XML_SoapException e) {
        	logger.info("不能登录UDDI server");
        	logger.error(e);
        }
        catch (Throwable e) {
        	logger.info("不能登录UDDI server");
        	logger.error(e);
        }
        
        // Reached only when all four settings are present, even if the login above failed.
        this.isInit = true;
	}
	
	/**
	 * Builds the processor named by esb.uddi.processor, falling back to this class when the
	 * property is unset or empty. Returns null when the class cannot be loaded or instantiated,
	 * or, for this class, when configuration was incomplete; callers must check for null.
	 */
	public static IUDDIProcessor createInstance(){
		IUDDIProcessor processor = null;
		
		String className = "";
		
		className = ESBConfig.getConfig().getProperty("esb.uddi.processor");
		if (className == null || "".equals(className)){
			className = DEFAULTCLASS;
		}
		
		try {
			// Needs a no-argument constructor; any class named in the property must also implement
			// IUDDIProcessor or the cast fails.
			processor = (IUDDIProcessor) (Class.forName(className).newInstance());
			// The isInit check applies only to this class; a configured replacement is returned as
			// created.
			if (className.equals(DEFAULTCLASS)){
				if (!((UDDIProcessor)processor).isInit){
					processor = null;
				}
			}
		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()){
				logger.debug("类：" + className + "不存在");
			}
			logger.error(e);
		} catch (InstantiationException e) {
			if (logger.isDebugEnabled()){
				logger.debug("类：" + className + "实例化失败");
			}
			logger.error(e);
		} catch (IllegalAccessException e) {
			if (logger.isDebugEnabled()){
				logger.debug("类：" + className + "实例化失败");
			}
			logger.error(e);
		}

		return processor;
	}
	
	/**
	 * Lists the names of all businesses matched by the "*" name pattern; a failed query yields an
	 * empty list rather than null.
	 */
	public List<String> getBusinessInfoNames(){
		List<String> result = new ArrayList<String>();
		BusinessInfo businessInfo;
		Vector businessInfos = getBusinessInfoVector(new Name("*"));
		
		if (businessInfos != null){
			for (int i= 0; i < businessInfos.size(); i++){
				businessInfo = (BusinessInfo) businessInfos.elementAt(i);
				result.add(businessInfo.getName().getValue());
			}
		}
		return result;
	}

	/**
	 * Finds all businesses with the "*" pattern, then loads each one in full through
	 * getBusinessInfo, so each match costs one more registry round trip.
	 */
	public List<BusinessBean> getBusinessInfos(){
		List<BusinessBean> result = new ArrayList<BusinessBean>();
		BusinessInfo businessInfo;
		BusinessBean business;
		
		Vector businessInfos = getBusinessInfoVector(new Name("*"));
		
		if (businessInfos != null){
			for (int i= 0; i < businessInfos.size(); i++){
				businessInfo = (BusinessInfo) businessInfos.elementAt(i);
				// Businesses whose detail cannot be fetched come back null and are left out of the
				// result.
				business = getBusinessInfo(businessInfo.getBusinessKey());
				if (business != null){
					result.add(business);
				}
			}
		}
		return result;
	}
	
	/**
	 * Fetches one business and converts it together with all of its services. Returns null when
	 * the key is unknown or the lookup fails.
	 */
	public BusinessBean getBusinessInfo(String businessKey){
		BusinessBean result = null;
		
		List<ServiceBean> serviceBeans = new ArrayList<ServiceBean>();
		
		BusinessService service;
		ServiceBean serviceBean;
		
		AccessPoint point = null;
		String description;
		
		BusinessEntity business = getBusinessEntity(businessKey);
		
		if (business == null){
			logger.debug("不能查询到组织结构，key：" + businessKey);
			return result;
		}

		// Only the first description is kept; a business without descriptions gets "".
		description = business.getDescriptionVector().size() > 0 ?
				((Description)business.getDescriptionVector().elementAt(0)).getValue() : "";

		result = new BusinessBean(business.getBusinessKey(),
				business.getName().getValue(), description);
		
		if (business.getBusinessServices() != null){
			Vector services = business.getBusinessServices().getBusinessServiceVector();
			
			for (int i = 0;i < services.size();i++){
				service = (BusinessService) services.elementAt(i);
				point = getAccessPoint(service);
				
				description = service.getDescriptionVector().size() > 0 ?
						((Description)service.getDescriptionVector().elementAt(0)).getValue() : "";

				// A service without a binding template gets null URL and URL type rather than
				// being skipped.
				if (point == null){
					serviceBean = new ServiceBean(service.getServiceKey(),
							service.getName().getValue(),
							null, null,
							description);
				}
				else{
					serviceBean = new ServiceBean(service.getServiceKey(),
							service.getName().getValue(),
							point.getValue(), point.getURLType(),
							description);
				}
				// Each ServiceBean points back to the same BusinessBean, which then receives the
				// whole service list.
				serviceBean.setBusinessInfo(result);
				
				serviceBeans.add(serviceBean);
			}
		}
		
		result.setServiceInfos(serviceBeans);
		
		return result;
	}
	
	/**
	 * Creates a business when the bean has no key and updates it otherwise; returns "success" or
	 * an error message. On insert the key assigned by the registry is written back into
	 * businessBean.
	 */
	public String saveBusinessInfo(BusinessBean businessBean){
		String result = "success";
		MonitorConstants.GUIDTYPE guidType;
		BusinessEntity business;
		
		if (logger.isDebugEnabled()){
			logger.debug("保存业务组织，key:" + businessBean.getKey() + 
					", name:" + businessBean.getName());	
		}
		
		// An empty or null key selects insert; any other key must name an existing business.
		if (businessBean.getKey() == null || "".equals(businessBean.getKey())){
			guidType = MonitorConstants.GUIDTYPE.INSERT;
				
			business = new BusinessEntity();
			business.setName(new Name(businessBean.getName()));
			if (business.getDescriptionVector() != null){
				business.getDescriptionVector().clear();
			}
			business.addDescription(businessBean.getDescription());

			// An empty business key asks the registry to assign one.
			business.setBusinessKey("");
		}
		else{
			guidType = MonitorConstants.GUIDTYPE.UPDATE;
			
			// Update starts from the stored entity so its existing services and other data are
			// sent back unchanged; only the name and description are replaced.
			business = getBusinessEntity(businessBean.getKey());
			if (business == null){
				result = "要更新的业务组织不存在！";
				return result;
			}
			
			business.setName(new Name(businessBean.getName()));
			if (business.getDescriptionVector() != null){
				business.getDescriptionVector().clear();
			}
			business.addDescription(businessBean.getDescription());
		}
			
		
		
		// Uses a token of its own for this save and releases it at the end whether or not the save
		// succeeded.
		AuthInfo ai = login();
		Vector vector = new Vector();
        vector.add(business);

        SaveBusiness sb = new SaveBusiness();
        sb.setAuthInfo(ai);
        sb.setBusinessEntityVector(vector);
		
		 try {
	            BusinessDetail businessDetail = this.publish.saveBusiness(sb);
	            // The response lists the saved entity first, so its key is the one generated for
	            // the new business.
	            if (guidType == MonitorConstants.GUIDTYPE.INSERT){
	            	business = (BusinessEntity) businessDetail.getBusinessEntityVector().elementAt(0);
		            // 将新生成的key保存到monitor内部对应的对象中
		            businessBean.setKey(business.getBusinessKey());
	            }
	        } catch (UDDIException e) {
	            // Registry errors are reported as the text of the first result in the disposition
	            // report.
	            DispositionReport dr = e.getDispositionReport();
	            Vector res = dr.getResultVector();
	            Result r = (Result) res.elementAt(0);
	            ErrInfo ei = r.getErrInfo();
	            result = ei.getValue();
	            logger.error("保存组织结构异常：" + result);
	            logger.error(e);
	        } catch (XML_SoapException e) {
	        	logger.error(e);
	            result = e.getMessage();
	        }
		
		// Runs after both success and caught errors; other exceptions would skip it.
		logout(ai);

		return result;
	}
	
	/**
	 * Deletes a business by key, returning "success" or an error message. An unknown key is
	 * rejected before any login.
	 */
	public String deleteBusinessInfo(String businessKey){
		String result = "success";
		
		if (logger.isDebugEnabled()){
			logger.debug("删除业务组织，key:" + businessKey);	
		}
		
		// The lookup goes through the inquiry endpoint, so a failed lookup is also reported as
		// "does not exist".
		if (getBusinessEntity(businessKey) == null){
			result = "要删除的业务组织不存在!";
			logger.info("要删除的业务组织不存在,key:" + businessKey);
			return result;
		}
		
		AuthInfo ai = login();
		DispositionReport disposition = null;
		
		DeleteBusiness db;
		try {
			db = new DeleteBusiness();
			db.setAuthInfo(ai);
			db.addBusinessKey(businessKey);
			disposition = this.publish.deleteBusiness(db);
		} catch (UDDIException e) {
			DispositionReport dr = e.getDispositionReport();
	        Vector res = dr.getResultVector();
	        Result r = (Result) res.elementAt(0);
	        ErrInfo ei = r.getErrInfo();
	        result = ei.getValue();
	        logger.error("删除组织结构异常：" + result);
	        logger.error(e);
		
	    } catch (XML_SoapException e) {
	    	result = e.getMessage();
	        logger.error(e);
	    }
		
		logout(ai);

		return result;
	}
	
	/**
	 * Finds every service with the "*" pattern and loads each through getServiceInfo. Services
	 * whose detail or owning business cannot be fetched are left out.
	 */
	public List<ServiceBean> getServiceInfos(){
		List<ServiceBean> result = new ArrayList<ServiceBean>();
		
		ServiceInfo serviceInfo;
		ServiceBean service;
		
		Vector serviceInfos = getServiceInfoVector(new Name("*"));
		
		if (serviceInfos != null){
			for (int i= 0; i < serviceInfos.size(); i++){
				serviceInfo = (ServiceInfo) serviceInfos.elementAt(i);
				service = getServiceInfo(serviceInfo.getServiceKey());
				if (service != null){
					result.add(service);
				}
			}
		}
		return result;
	}

	/**
	 * Lists the services of one business; an unknown key gives an empty list.
	 */
	public List<ServiceBean> getServiceInfos(String businessKey){
		List<ServiceBean> result = new ArrayList<ServiceBean>();
		
		if (logger.isDebugEnabled()){
			logger.debug("查询给定组织内的服务列表，business key：" + businessKey);
		}
		
		BusinessEntity entity = getBusinessEntity(businessKey);
		if (entity == null){
			logger.info("不能查询到组织结构，business key：" + businessKey);
			return result;
		}
		
        BusinessService businessService;
        ServiceBean service;
        if (entity.getBusinessServices() != null){
            Vector businessServices = entity.getBusinessServices().getBusinessServiceVector();

	        for (int i = 0; i < businessServices.size(); i++){
	        	businessService = (BusinessService)businessServices.elementAt(i);
	            // Each conversion fetches the owning business again, one inquiry call per service.
	            service = convertBusinessServiceToServiceBean(businessService);
	
	            result.add(service);
	        }
            
        }    
		
		return result;			
	}
	
	/**
	 * Returns the service with the given key, or null when the service or its owning business
	 * cannot be fetched.
	 */
	public ServiceBean getServiceInfo(String serviceKey){
		ServiceBean result = null;
		
		if (logger.isDebugEnabled()){
			logger.debug("查询服务，key:" + serviceKey);
		}

		BusinessService businessService = getBusinessService(serviceKey);
		
		if (businessService == null){
			logger.info("不能查询到服务，key：" + serviceKey);
			return result;
		}
		
		// Checked here because convertBusinessServiceToServiceBean expects the owning business to
		// be retrievable.
		if (getBusinessEntity(businessService.getBusinessKey()) == null){
			if (logger.isInfoEnabled()){
				logger.info("不能查询到服务对应的实体，servicekey：" + serviceKey
						+ " businessKey:" + businessService.getBusinessKey());
			}
			return result;
		}
		
		result = convertBusinessServiceToServiceBean(businessService);
		
		return result;			
	}
	
	/**
	 * Publishes a service under businessKey; the business must exist and the URL must be
	 * non-empty. Returns "success" or an error message, and writes the new service key into the
	 * bean on success.
	 */
	public String saveServiceInfo(String businessKey, ServiceBean service){
		String result = "success";
		String serviceKey = "";
		String bindingKey = "";

		MonitorConstants.GUIDTYPE guidType;
		
		if (logger.isDebugEnabled()){
			logger.debug("保存服务，service key:" + service.getKey() 
					+ " service name:" + service.getName()
					+ " service url:" + service.getURL()
					+ " service url type:" + service.getURLType()
					+ " business key:" + businessKey);
		}
		// Checked before login, so a bad key needs no publish session.
		if (getBusinessEntity(businessKey) == null){
			logger.info("保存服务时，给出的组织结构key不存在，key:" + businessKey);
			result = "保存服务时，给出的组织结构key不存在";
			return result;
		}
		if (service.getURL() == null || "".equals(service.getURL())){
			logger.info("保存服务时，给出的ws url为空，保存失败");
			result = "保存服务时，给出的ws url为空，保存失败";
			return result;
		}

		// an existing service is saved again as a new one; the old one is removed once the save succeeds
		String oldServiceKey = null;
		if (service.getKey() != null && !"".equals(service.getKey())){
			BusinessService businessService = getBusinessService(service.getKey());
			if (businessService != null){
				oldServiceKey = businessService.getServiceKey();
			}
		}

		// Empty keys ask the registry to generate new service and binding keys, so every save is
		// an insert.
		serviceKey = "";
		bindingKey = "";
		
		// Always INSERT here, so the new key is always copied back into the bean after a
		// successful save.
		guidType = MonitorConstants.GUIDTYPE.INSERT;

		AuthInfo ai = login();
		 try {
	            ServiceDetail serviceDetail = this.saveService(ai, businessKey, serviceKey, service.getName(), bindingKey, 
	            		service.getURLType(), service.getURL(), service.getDescription());
	            if (guidType == MonitorConstants.GUIDTYPE.INSERT){
	            	BusinessService businessService = (BusinessService) serviceDetail.getBusinessServiceVector().elementAt(0); 
		            // 将新生成的key保存到monitor内部对应的对象中
		            service.setKey(businessService.getServiceKey());
	            }
	        } catch (UDDIException e) {
	            DispositionReport dr = e.getDispositionReport();
	            Vector res = dr.getResultVector();
	            Result r = (Result) res.elementAt(0);
	            ErrInfo ei = r.getErrInfo();
	            result = ei.getValue();
	            logger.error("保存服务异常：" + result);
	            logger.error(e);
	        } catch (XML_SoapException e) {
	        	logger.error(e);
	            result = e.getMessage();
	        }

		// Released before the old service is deleted, because deleteServiceInfo logs in and out on
		// its own.
		logout(ai);

		// Example: a bean with key K that exists in the registry is saved as a new service K2, the
		// bean key becomes K2, and only then is K deleted. If the save fails, K remains and the
		// bean keeps K.
		if (oldServiceKey != null && "success".equals(result)){
			deleteServiceInfo(oldServiceKey);
		}

		return result;
	}
	
	/**
	 * Deletes a service and the first binding and tModel it references. Returns "success" or an
	 * error message; an unknown key is rejected before login.
	 */
	public String deleteServiceInfo(String serviceKey){
		String result = "success";
		String bindingKey = "";
		String tmodelKey = "";
		
		if (logger.isDebugEnabled()){
			logger.debug("删除服务，key:" + serviceKey);
		}
		
		BusinessService businessService = getBusinessService(serviceKey);
		
		if (businessService == null){
			result = "要删除的服务不存在!";
			logger.info("要删除的服务不存在,key:" + serviceKey);
			return result;
		}
		
		AuthInfo ai = login();

		DeleteService ds = new DeleteService();
		DeleteBinding db = new DeleteBinding();
		DeleteTModel dt = new DeleteTModel();
		
		Vector bindings = null;
		Vector tmodels = null;
        // Only the first binding template and its first tModel instance are looked at, matching
        // the single binding that saveService creates.
        if (businessService.getBindingTemplates() != null && 
        		businessService.getBindingTemplates().getBindingTemplateVector().size() > 0) {
        	BindingTemplate template = (BindingTemplate) businessService.getBindingTemplates().getBindingTemplateVector().elementAt(0);
        	
        	bindingKey = template.getBindingKey();
        	
        	if (template.getTModelInstanceDetails() != null && 
        			template.getTModelInstanceDetails().getTModelInstanceInfoVector().size() > 0){
        		TModelInstanceInfo tmodel = (TModelInstanceInfo) template.getTModelInstanceDetails().getTModelInstanceInfoVector().elementAt(0);
	            tmodelKey = tmodel.getTModelKey();
        	}
        }
        
        // Deletes in the order tModel, binding, service inside one try, so an error at any step
        // skips the remaining deletes and becomes the result.
        try {
	        if (!"".equals(tmodelKey)){
				dt.setAuthInfo(ai);
				dt.addTModelKey(tmodelKey);
				this.publish.deleteTModel(dt);
	        }

	        if (!"".equals(bindingKey)){
	            db.setAuthInfo(ai);
	            db.addBindingKey(bindingKey);
	        	this.publish.deleteBinding(db);
	        }
	        
       		ds.setAuthInfo(ai);
       		ds.addServiceKey(serviceKey);
           
       		DispositionReport disposition = null;
       		disposition = this.publish.deleteService(ds);
	            
        } 
        catch (UDDIException e) {
            DispositionReport dr = e.getDispositionReport();
            Vector res = dr.getResultVector();
            Result r = (Result) res.elementAt(0);
            ErrInfo ei = r.getErrInfo();
            result = ei.getValue();
            logger.error("删除服务异常：" + result);
            logger.error(e);
        } catch (XML_SoapException e) {
        	result = e.getMessage();
            logger.error(e);
        }
        logout(ai);

        return result;
	}
	
	/**
	 * True only when a "*" business query through the inquiry endpoint succeeds and a login
	 * through the publish endpoint returns a token.
	 */
	public boolean testConnection(){
		boolean result = false;
		AuthInfo authInfo = null;
		
		// A null vector means the find call threw; an empty registry still counts as reachable.
		if (this.getBusinessInfoVector(new Name("*")) == null){
        	logger.info("UDDI Server 查询地址不能连接");
        	return result;
		}
		
		// A token obtained here is discarded at once, so the test leaves no session open.
		authInfo =  this.login();
		if (authInfo == null){
        	logger.info("UDDI Server 发布地址不能连接");
        	return result;
		}

        logout(authInfo);

		result = true;
		return result;
	}

	/**
	 * Requests a new auth token with the configured credentials for each call. Returns its
	 * AuthInfo, or null when the request fails.
	 */
	private AuthInfo login(){
        GetAuthToken gat = new GetAuthToken();
        gat.setUserID(this.username);
        gat.setCred(this.password);
        
        AuthToken token = null;
        AuthInfo autoInfo = null;

        try {
            token = this.publish.getAuthToken(gat);
            autoInfo = token.getAuthInfo();
        } catch (UDDIException e) {
        	logger.info("不能登录UDDI server");
        	logger.error(e);
        	autoInfo = null;
        } catch (XML_SoapException e) {
        	logger.info("不能登录UDDI server");
        	logger.error(e);
        	autoInfo = null;
        }		
        
        return autoInfo;

	}
	
	/**
	 * Discards the token; failures are only logged, so callers always continue.
	 */
	private void logout(AuthInfo authInfo){
        DiscardAuthToken dat = new DiscardAuthToken();
        dat.setAuthInfo(authInfo);
        try {
            this.publish.discardAuthToken(dat);
        } catch (UDDIException e) {
        	logger.info("从UDDI server注销失败");
        	logger.error(e);
        } catch (XML_SoapException e) {
        	logger.info("从UDDI server注销失败");
        	logger.error(e);
        }
	}

	/**
	 * Runs a find-business query by name and returns the raw BusinessInfo vector, or null when the
	 * query throws.
	 */
	private Vector getBusinessInfoVector(Name name){
		Vector result = null;
        
        FindBusiness fb = new FindBusiness();
        fb.setName(name);
        
        BusinessList businessList;
        try {
            businessList = this.inquiry.findBusiness(fb);
            result = businessList.getBusinessInfos().getBusinessInfoVector();
        } catch (UDDIException e) {
        	logger.error(e);
        } catch (XML_SoapException e) {
        	logger.error(e);
        }
        
        return result;
	}
	
	/**
	 * Like getBusinessInfoVector, but for services; returns a ServiceInfo vector or null.
	 */
	private Vector getServiceInfoVector(Name name){
		Vector result = null;
        
        FindService fs = new FindService();
        fs.setName(name);
        
        ServiceList serviceList;
        try {
            serviceList = this.inquiry.findService(fs);
            result = serviceList.getServiceInfos().getServiceInfoVector();
        } catch (UDDIException e) {
            logger.error(e);
        } catch (XML_SoapException e) {
        	logger.error(e);
        }
        
        return result;
	}
	
	/**
	 * Fetches one business entity by key through the inquiry endpoint. Returns null when the
	 * registry returns no entity or throws either registry exception.
	 */
	private BusinessEntity getBusinessEntity(String key){
    	BusinessEntity result = null;
    	BusinessKey businessKey = new BusinessKey(key);
    	Vector businessKeyVector = new Vector();
    	businessKeyVector.add(businessKey);
    	GetBusinessDetail gbd = new GetBusinessDetail();
    	gbd.setBusinessKeyVector(businessKeyVector);
    	
    	try {
    		BusinessDetail businessDetail;
    		Vector businessEntityVector;
    		
    		businessDetail = this.inquiry.getBusinessDetail(gbd);

    		businessEntityVector = businessDetail.getBusinessEntityVector();
    		
    		// An unknown key can come back as an empty entity list; that case is treated like "not
    		// found".
    		if (businessEntityVector == null || businessEntityVector.size() == 0){
    			result = null;
    			if (logger.isDebugEnabled()){
    				logger.error("不能获取给定的业务组织，key：" + businessKey.getValue());
    			}
    		}
    		else{
    			result = (BusinessEntity) businessEntityVector.elementAt(0);    			
    		}
            
            
		} catch (UDDIException e) {
			logger.equals(e);
			result = null;
		} catch (XML_SoapException e) {
			logger.equals(e);
			result = null;
		}
		
		return result;
    }

	/**
	 * Fetches one service by key, returning null when no service comes back or a registry
	 * exception occurs.
	 */
	private BusinessService getBusinessService(String key){
    	BusinessService result = null;
    	
    	Vector serviceKeyVector = new Vector();
    	serviceKeyVector.add(new ServiceKey(key));
    	
    	GetServiceDetail gsd = new GetServiceDetail();
    	gsd.setServiceKeyVector(serviceKeyVector);
    	
    	try {
    		ServiceDetail serviceDetail;
    		Vector businessServiceVector;
    		
    		serviceDetail = this.inquiry.getServiceDetail(gsd);

    		businessServiceVector = serviceDetail.getBusinessServiceVector();

    		if (businessServiceVector == null || businessServiceVector.size() == 0){
    			result = null;
    			if (logger.isDebugEnabled()){
    				logger.error("不能获取给定的服务，key：" + key);
    			}
    		}
    		else{
    			result = (BusinessService)businessServiceVector.elementAt(0);
    		}


		} catch (UDDIException e) {
			logger.equals(e);
			result = null;
		} catch (XML_SoapException e) {
			logger.equals(e);
			result = null;
		}
		
		return result;
    }
	
	/**
	 * Returns the access point of the first binding template, or null when the service has no
	 * templates.
	 */
	private AccessPoint getAccessPoint(BusinessService service){
    	AccessPoint result = null;
    	
    	BindingTemplates bindingTemplates;
    	BindingTemplate template;
    	Vector vector;
    	
    	bindingTemplates = service.getBindingTemplates();

    	if (bindingTemplates == null){
    		return result;
    	}

    	vector = bindingTemplates.getBindingTemplateVector();

    	if (vector.size() == 0){
    		return result;
    	}
    	
    	template = (BindingTemplate) vector.elementAt(0);
    	result = template.getAccessPoint();
    	
		return result;

	}
	
	/**
	 * Builds a ServiceBean from a registry service and attaches a freshly built BusinessBean for
	 * its owner. The owner must be retrievable: getServiceInfo checks this first, and
	 * getServiceInfos(String) passes services of an entity it has just loaded. The attached
	 * BusinessBean gets no service list.
	 */
	private ServiceBean convertBusinessServiceToServiceBean(BusinessService businessService){
		ServiceBean result = null;
		
		AccessPoint accessPoint;
		BusinessEntity businessEntity;
		BusinessBean business;
		String description;
		
		if (logger.isDebugEnabled()){
			logger.debug("转换为内部ServiceBean，key:" + businessService.getServiceKey()
					+ " name:" + businessService.getName().getValue()
					+ " business key:" + businessService.getBusinessKey());
		}
		
		accessPoint = getAccessPoint(businessService);
		description = businessService.getDescriptionVector().size() > 0 ?
				((Description)businessService.getDescriptionVector().elementAt(0)).getValue() : "";

		if (accessPoint == null){
	        result = new ServiceBean(businessService.getServiceKey(), 
	        		businessService.getName().getValue(),
	        		null, null,
	        		description);
		}
		else{
	        result = new ServiceBean(businessService.getServiceKey(), 
	        		businessService.getName().getValue(),
	        		accessPoint.getValue(), accessPoint.getURLType(),
	        		description);
		}
        
        
        // A separate lookup per call, even when the caller already holds the entity.
        businessEntity = getBusinessEntity(businessService.getBusinessKey());
        
		description = businessEntity.getDescriptionVector().size() > 0 ?
				((Description)businessEntity.getDescriptionVector().elementAt(0)).getValue() : "";

        business = new BusinessBean(businessEntity.getBusinessKey(),
        		businessEntity.getName().getValue(),
        		description);
        
        result.setBusinessInfo(business);
        
        return result;
	}
	
	/**
	 * Saves a new tModel describing a WSDL at url and returns the registry's response. Registry
	 * errors from the final save propagate to the caller.
	 */
	public TModelDetail createTModel(AuthInfo authInfo, String url, String description) throws UDDIException, XML_SoapException {

        TModelDetail tModelDetail = null;
		GetTModelDetail getTModelDetail = new GetTModelDetail(); 
        getTModelDetail.addTModelKey("uuid:C1ACF26D-9672-4404-9D70-39B756E62AB4");
		// register the uddi-org:types taxonomy if the registry does not know it yet
		try {
			// A UDDIException from this lookup is treated as "taxonomy missing" and triggers
			// saving the taxonomy tModel under the same fixed key.
			this.inquiry.getTModelDetail(getTModelDetail);
		} catch (UDDIException e) {
			SaveTModel saveTModel = new SaveTModel();
			
	        saveTModel.setAuthInfo(authInfo); 
			TModel tmodel = new TModel();
			tmodel.setTModelKey("uuid:C1ACF26D-9672-4404-9D70-39B756E62AB4");
			tmodel.setName("uddi-org:types");
			tmodel.addDescription("UDDI Type Taxonomy");
	
		    OverviewDoc overviewDoc = new OverviewDoc();
		    overviewDoc.setOverviewURL("http://www.uddi.org");
		    tmodel.setOverviewDoc(overviewDoc);
		    
	        saveTModel.addTModel(tmodel);
	        publish.saveTModel(saveTModel);
		} 
       

        // The service tModel is saved whether or not the taxonomy lookup above succeeded.
        SaveTModel saveTModel = new SaveTModel();
        
        saveTModel.setAuthInfo(authInfo); 
        TModel tmodel = new TModel();
        // An empty key makes the registry assign a new tModel key, so each call adds another
        // tModel even for a repeated URL.
        tmodel.setTModelKey("");
        tmodel.setName(url);  
        if (description != null && description.length() != 0){
	        tmodel.addDescription(description);
        }

	    OverviewDoc overviewDoc = new OverviewDoc();
	    overviewDoc.setOverviewURL(url);
	    tmodel.setOverviewDoc(overviewDoc);

        // Classifies the tModel as "wsdlSpec" in the taxonomy registered above, which is why the
        // taxonomy has to exist first.
        CategoryBag categoryBag = new CategoryBag();
        categoryBag.addKeyedReference("uuid:C1ACF26D-9672-4404-9D70-39B756E62AB4", "uddi-org:types", "wsdlSpec");
        tmodel.setCategoryBag(categoryBag);

        saveTModel.addTModel(tmodel);

        tModelDetail = publish.saveTModel(saveTModel);
        return tModelDetail;
    }

    /**
     * Saves one service with a single binding template pointing at url and at a new tModel for
     * that URL. Empty serviceKey and bindingKey ask the registry to assign keys. Returns null
     * without saving when the tModel save returns no tModel.
     */
    public ServiceDetail saveService(AuthInfo authInfo, String businessKey, String serviceKey, String serviceName,
    		String bindingKey, String urlType, String url, String description) throws UDDIException, XML_SoapException {
        ServiceDetail serviceDetail = null;

        SaveService saveService = new SaveService();
        saveService.setAuthInfo(authInfo);
        BusinessService businessService = new BusinessService();
        businessService.setBusinessKey(businessKey);
        businessService.setServiceKey(serviceKey);
        businessService.setName(serviceName);

        if (description != null && description.length() != 0){
        	if (businessService.getDescriptionVector() != null){
        		businessService.getDescriptionVector().clear();
        	}
        	businessService.addDescription(description);
        }
        
        // A new tModel is created for each save, and deleteServiceInfo later removes the one
        // referenced by the binding.
        TModelDetail tModelDetail = createTModel(authInfo, url, description);

        // The binding refers to the tModel by the key the registry gave it and copies its overview
        // URL into the instance details.
        if (tModelDetail.getTModelVector().size() > 0)
        {
            TModel tModel = (TModel) tModelDetail.getTModelVector().elementAt(0);
            OverviewDoc overviewDoc = new OverviewDoc();
            if (tModel.getOverviewDoc() != null && tModel.getOverviewDoc().getOverviewURL() != null){
            	overviewDoc.setOverviewURL(tModel.getOverviewDoc().getOverviewURL().getValue());
            }
            
            InstanceDetails instanceDetails = new InstanceDetails();
            instanceDetails.setOverviewDoc(overviewDoc);
            
            TModelInstanceInfo tModelInstanceInfo = new TModelInstanceInfo();
            tModelInstanceInfo.setInstanceDetails(instanceDetails);
            tModelInstanceInfo.setTModelKey(tModel.getTModelKey());
 
            TModelInstanceDetails tModelInstanceDetails = new TModelInstanceDetails();
            tModelInstanceDetails.addTModelInstanceInfo(tModelInstanceInfo);
            
            AccessPoint accessPoint = new AccessPoint();
            accessPoint.setURLType(urlType);
            // A null url becomes an empty access point value rather than a missing one.
            accessPoint.setValue("");
            if (url != null){
            	accessPoint.setValue(url);
            }

            BindingTemplate bindingTemplate = new BindingTemplate();
            // With an empty binding key the registry generates one.
            bindingTemplate.setBindingKey(bindingKey);
            bindingTemplate.setAccessPoint(accessPoint);
            bindingTemplate.setTModelInstanceDetails(tModelInstanceDetails);

            BindingTemplates bindingTemplates = new BindingTemplates();
            bindingTemplates.addBindingTemplate(bindingTemplate);

            businessService.setBindingTemplates(bindingTemplates);
            saveService.addBusinessService(businessService);
            serviceDetail = publish.saveService(saveService);
         }

        return serviceDetail;
    }

}
