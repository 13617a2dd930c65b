/*
 * Implements IUDDIProcessor over JAXR. The constructor reads the registry URLs and credentials
 * from ESB configuration, then keeps one query manager and one life-cycle manager for every later
 * call. Each key lookup fetches all organizations or services with the "%" name pattern and scans
 * them in order. The read methods turn registry objects into BusinessBean and ServiceBean trees in
 * which each service bean points back to its business bean. Save methods insert when the bean has
 * no key and update otherwise, write the registry-assigned key back into the bean on insert, and,
 * like the delete methods, return "success" or an error message.
 */
package com.dc.esb.monitor.view.uddi.Processor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.uddi.Processor.databean.BusinessBean;
import com.dc.esb.monitor.view.uddi.Processor.databean.ServiceBean;
import com.dc.esb.monitor.view.util.MonitorConstants;
import com.renribex.impls.esb.ESBConfig;

import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.Connection;
import javax.xml.registry.ConnectionFactory;
import javax.xml.registry.JAXRException;
import javax.xml.registry.JAXRResponse;
import javax.xml.registry.RegistryService;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;

public class JAXRUDDIProcessor implements IUDDIProcessor {
	private static MyLog logger = MyLogHelper.getFactory().getLog(JAXRUDDIProcessor.class);
	/**
	 * Becomes true only after the constructor has built the connection and set its credentials;
	 * each early return or caught JAXRException leaves it false.
	 */
	private boolean isInit = false;
	/**
	 * Both managers come from the same connection as the credentials set in the constructor; both
	 * stay null when the constructor returns early.
	 */
	private  BusinessQueryManager inquiry;
	private  BusinessLifeCycleManager publish;
	/**
	 * The constructor overwrites each of these defaults it reaches with the configured value
	 * before checking it, so an unset property leaves null here rather than the default.
	 */
	private String inquiryUrl = "http://203.0.113.10:9084/juddi/inquiry";
	private String publishUrl = "http://203.0.113.10:9084/juddi/publish";
	private String username = "juddi";
	private String password = "<password>";
	private RegistryService rs = null;

	/**
	 * Checks the configured values in order (inquiry URL, publish URL, then username and password)
	 * and returns at the first null or empty one after logging it, so no connection is made.
	 */
	public JAXRUDDIProcessor(){
		isInit = false;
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
		if (this.username == null || "".equals(this.username) || this.password == null || "".equals(this.password)){
			logger.error("UDDI服务器用户名或密码未配置，不能创建UDDI客户端");
			return;
		}
        // Process-wide setting, read by ConnectionFactory.newInstance below, that selects the
        // Apache Scout JAXR implementation; it has to be set before that call.
        System.setProperty("javax.xml.registry.ConnectionFactoryClass",
                "org.apache.ws.scout.registry.ConnectionFactoryImpl");
 
        Properties connProps = new Properties();
        connProps.setProperty("javax.xml.registry.queryManagerURL", this.inquiryUrl);
        connProps.setProperty("javax.xml.registry.lifeCycleManagerURL", this.publishUrl);
        try {
            ConnectionFactory factory = ConnectionFactory.newInstance();
            factory.setProperties(connProps);
            Connection conn = factory.createConnection();
            // 获取Registry Service
            this.rs = conn.getRegistryService();
            this.inquiry = rs.getBusinessQueryManager();
            this.publish = rs.getBusinessLifeCycleManager();
            
            // 使用用户名/密码授权、创建证书并设置它们到连接对象
            PasswordAuthentication passwdAuth =
                    new PasswordAuthentication(this.username, this.password.toCharArray());
            Set creds = new HashSet();
            creds.add(passwdAuth);
            // isInit is set only after this succeeds; a JAXRException anywhere in the block is
            // logged and leaves the object without usable managers.
            conn.setCredentials(creds);
            this.isInit = true;
        } catch (JAXRException e){
        	logger.info("不能登录UDDI server");
        	logger.error(e);
        }
	}
	
	public List<String>  getBusinessInfoNames(){
		List<String> result = new ArrayList<String>();
		// "%" matches every name, so this collects the names of all organizations, sorted
		// ascending by name through the default qualifier, or an empty list if the query fails.
		Collection<Organization> businessInfos = this.getBusinessInfoCollection("%", null);
		if (businessInfos != null){
			for (Organization item : businessInfos){
				result.add(this.getName(item));
			}
		}
		return result;
	}
	public List<BusinessBean>  getBusinessInfos(){
		List<BusinessBean> result = new ArrayList<BusinessBean>();
		Collection<Organization> businessInfos = this.getBusinessInfoCollection("%", null);
		if (businessInfos != null){
			for (Organization item : businessInfos){
				// createBusinessBean also loads each organization's services, so one call here
				// builds the whole business and service tree.
				BusinessBean business = this.createBusinessBean(item);
				result.add(business);
			}
		}
		return result;
	}
	
	public BusinessBean   getBusinessInfo(String key){
		BusinessBean result = null;
		Organization org = null;
		if (logger.isDebugEnabled())
			logger.debug("查询组织结构，key:" + key);
		// A null or unknown key gives null rather than an exception.
		org = this.findOrganizationFromKey(key);
		if (org == null){
			logger.debug("不能查询到组织结构，key：" + key);
			return result;
		}
		result = this.createBusinessBean(org);
		return result;
	}

	public String  saveBusinessInfo(BusinessBean businessBean){
		String result = "success";
		Collection orgs = new ArrayList();
		Organization org = null;
		String businessKey = "";
		MonitorConstants.GUIDTYPE guidType;
		if (logger.isDebugEnabled())
			logger.debug("保存业务组织，key:" + businessBean.getKey() + ", name:" + businessBean.getName());
		try {
			// A null or empty key selects insert; any other key must match an existing
			// organization, which is found by a full scan.
			if (businessBean.getKey() == null || "".equals(businessBean.getKey())){
			//新增组织结构
				guidType = MonitorConstants.GUIDTYPE.INSERT;
				org = this.publish.createOrganization(this.publish.createInternationalString(businessBean.getName()));
				org.setDescription(this.publish.createInternationalString(businessBean.getDescription()));
			}
			else{
			//更新组织结构,若要更新的组织结构在uddi中不存在时提示出错
				guidType = MonitorConstants.GUIDTYPE.UPDATE;
				org = this.findOrganizationFromKey(businessBean.getKey());
				if (org == null){
					result = "要更新的业务组织不存在！";
					logger.info("要更新的业务组织不存在, key:" + businessBean.getKey());
					return result;
				}
				// The fetched organization keeps its registry key, so saving it below replaces the
				// existing entry instead of adding one.
				org.setName(this.publish.createInternationalString(businessBean.getName()));
				org.setDescription(this.publish.createInternationalString(businessBean.getDescription()));
			}
			orgs.add(org);
			// saveOrganizations serves both insert and update; a registry-side failure shows in
			// the response status, not as an exception.
			BulkResponse br = this.publish.saveOrganizations(orgs);
			if(br.getStatus() != JAXRResponse.STATUS_SUCCESS){
				result = "保存异常:";
				result += this.getResponseErrors(br).toString();	
				logger.error(result);
			}
			else{
				// Only on insert is the key read back: the first key in the response is taken as
				// the new organization's id and stored in the caller's bean, so saving the same
				// bean again becomes an update.
				if (guidType == MonitorConstants.GUIDTYPE.INSERT){
					//获取保存后的组织key
					Collection keys = br.getCollection();
					Iterator it = keys.iterator();
					businessKey = ((Key)it.next()).getId();
					businessBean.setKey(businessKey);
				}
			}

		} catch (JAXRException e) {
			// Failures are returned as text and not thrown, so callers must compare the result
			// with "success".
			result = "保存异常:" + e.getMessage();
			logger.error(e);
		} catch (Exception e){
			result = "保存异常:" + e.getMessage();
			logger.error(e);
		}
		return result;
	}
	
	public String  deleteBusinessInfo(String businessKey){
		String result = "success";
		Collection orgKeys = new ArrayList();
		Organization org = null;
		if (logger.isDebugEnabled())
			logger.debug("删除业务组织，key:" + businessKey);
		// The organization is looked up first, so an unknown key returns a message without any
		// delete call; its own Key object is then what deleteOrganizations receives.
		org = this.findOrganizationFromKey(businessKey);
		if (org == null){
			result = "要删除的业务组织不存在!";
			logger.info("要删除的业务组织不存在,key:" + businessKey);
			return result;
		}
		try {
			orgKeys.add(org.getKey());
			BulkResponse br = this.publish.deleteOrganizations(orgKeys);
			if(br.getStatus() != JAXRResponse.STATUS_SUCCESS){
				result = "保存异常:";
				result += this.getResponseErrors(br).toString();	
			}
		} catch (JAXRException e) {
			result = "保存异常:" + e.getMessage();
			logger.error(e);
		}
		return result;
	}
	
	public List<ServiceBean>  getServiceInfos(){
		List<ServiceBean> result = new ArrayList<ServiceBean>();
		// Reuses the full business tree, so services are gathered organization by organization, in
		// the name order of the organizations.
		List<BusinessBean> businessBeans = this.getBusinessInfos();
		for (BusinessBean businessBean : businessBeans){
			List<ServiceBean> serviceBeans = businessBean.getServiceInfos();
			if (serviceBeans != null){
				for (ServiceBean serviceBean : serviceBeans){
					result.add(serviceBean);
				}
			}
		}	
		return result;
	}
	
	public List<ServiceBean>  getServiceInfos(String businessKey){
		List<ServiceBean> result = new ArrayList<ServiceBean>();
		Organization org = null;
		if (logger.isDebugEnabled())
			logger.debug("查询给定组织内的服务列表，business key：" + businessKey);
		org = this.findOrganizationFromKey(businessKey);
		if (org == null){
			logger.info("不能查询到组织结构，business key：" + businessKey);
			return result;
		}
		BusinessBean businessBean = this.createBusinessBean(org);
		// Returns the list that createBusinessBean built for this organization; an unknown key
		// gives an empty list.
		result = businessBean.getServiceInfos();
		return result;
	}
	
	public ServiceBean   getServiceInfo(String key){
		ServiceBean result = null;
		if (logger.isDebugEnabled())
			logger.debug("查询服务，key:" + key);
		// Builds the whole tree through getServiceInfos and scans it, so each lookup queries every
		// organization and its services.
		result = this.findServiceBeanFromKey(key);
		if (result == null){
			logger.info("不能查询到服务，key：" + key);
			return result;
		}
		return result;
	}
	
	public String         saveServiceInfo(String businessKey, ServiceBean serviceBean){
		String result = "success";
		Collection services = new ArrayList();
		Collection serviceBindings = new ArrayList();
		Key parentKey = null;
		Organization org = null;
		Service service = null;
		String serviceKey = "";
		MonitorConstants.GUIDTYPE guidType;
		if (logger.isDebugEnabled())
			logger.debug("保存服务，service key:" + serviceBean.getKey() + " service name:" + serviceBean.getName() + " service url:" + serviceBean.getURL()
					+ " service url type:" + serviceBean.getURLType() + " business key:" + businessKey);
		// Checks run in this order: URL present, organization exists, then on update the service
		// exists and belongs to that organization; the first failing check returns its message and
		// nothing is written.
		if (serviceBean.getURL() == null || "".equals(serviceBean.getURL())){
			result = "保存服务时，给出的ws url为空，保存失败";
			logger.info(result);
			return result;
		}
		org = this.findOrganizationFromKey(businessKey);
		if (org == null){
			logger.info("保存服务时，给出的组织结构不存在，business key:" + businessKey);
			result = "保存服务时，给出的组织结构key不存在";
			return result;
		}
		try {	
			if (serviceBean.getKey() == null || "".equals(serviceBean.getKey())){
			//新增服务
				guidType = MonitorConstants.GUIDTYPE.INSERT;	
				service = this.publish.createService(this.publish.createInternationalString(serviceBean.getName()));
				service.setDescription(this.publish.createInternationalString(serviceBean.getDescription()));
				// Linking the service to its organization places it under that business when it is
				// saved below.
				service.setProvidingOrganization(org);
			}
			else{
			//更新服务结构,若要更新的服务结构在uddi中不存在时提示出错
				guidType = MonitorConstants.GUIDTYPE.UPDATE;
				service = this.findServiceFromKey(serviceBean.getKey());
				if (service == null){
					logger.info("要更新的服务不存在，service key:" + serviceBean.getKey());
					result = "要更新的服务不存在！";
					return result;
				}
				org = service.getProvidingOrganization();
				// Example: a service owned by organization K1 and submitted with businessKey K2 is
				// refused, so this method never moves a service between businesses.
				if (!this.getKey(org).equals(businessKey)){
					logger.info("要更新的服务不在给定的组织机构内，service key:" + serviceBean.getKey() + " business key:" + businessKey);
					result = "要更新的服务不在给定的组织机构内!";
					return result;
				}
				service.setName(this.publish.createInternationalString(serviceBean.getName()));
				service.setDescription(this.publish.createInternationalString(serviceBean.getDescription()));
				//先删除原来的绑定实例
				serviceBindings = service.getServiceBindings();
				if (serviceBindings != null && serviceBindings.size() >0){
					Iterator it = serviceBindings.iterator();
					while (it.hasNext()){
						ServiceBinding serviceBinding = (ServiceBinding)it.next();
						service.removeServiceBinding(serviceBinding);
						break;
					}
				}
			}
			
			//服务绑定url
			ServiceBinding serviceBinding = this.publish.createServiceBinding();
	        serviceBinding.setAccessURI(serviceBean.getURL());    
	        // Turns off the JAXR check of the access URI, so an address can be saved even if its
	        // endpoint cannot be reached at save time.
	        serviceBinding.setValidateURI(false);
	        service.addServiceBinding(serviceBinding);
	        services.add(service);

			// As with organizations, the response status rather than an exception signals a
			// registry-side failure.
			BulkResponse br = this.publish.saveServices(services);
			if(br.getStatus() != JAXRResponse.STATUS_SUCCESS){
				result = "保存异常:";
				result += this.getResponseErrors(br).toString();	
			}
			else{
				// As with organizations, only an insert reads the new service key back into the
				// caller's bean.
				if (guidType == MonitorConstants.GUIDTYPE.INSERT){
					//获取保存后的服务key
					Collection keys = br.getCollection();
					Iterator it = keys.iterator();
					serviceKey = ((Key)it.next()).getId();
					serviceBean.setKey(serviceKey);
				}
			}

		} catch (JAXRException e) {
			result = "保存异常:" + e.getMessage();
			logger.error(e);
		} catch (Exception e){
			result = "保存异常:" + e.getMessage();
			logger.error(e);
		}
		return result;
	}
	
	public String         deleteServiceInfo(String serviceKey){
		String result = "success";
		Collection serviceKeys = new ArrayList();
		Service service = null;
		if (logger.isDebugEnabled())
			logger.debug("删除服务，key:" + serviceKey);
		// Found by a scan of all services; the service's own Key object is what deleteServices
		// receives.
		service = this.findServiceFromKey(serviceKey);
		if (service == null){
			result = "要删除的服务不存在!";
			logger.info("要删除的服务不存在,key:" + serviceKey);
			return result;
		}
		try {
			serviceKeys.add(service.getKey());
			BulkResponse br = this.publish.deleteServices(serviceKeys);
			if(br.getStatus() != JAXRResponse.STATUS_SUCCESS){
				result = "保存异常:";
				result += this.getResponseErrors(br).toString();	
			}
		} catch (JAXRException e) {
			result = "保存异常:" + e.getMessage();
			logger.error(e);
		}
		return result;
	}
	
	/**
	 * Same query shape as getBusinessInfoCollection but for services across all organizations; a
	 * failed response or a JAXRException gives an empty collection.
	 */
	private Collection<Service>  getServiceInfoCollection(String name, Collection qualifiers){
		Collection<Service> result = new ArrayList<Service>();
		ArrayList names = new ArrayList();
		names.add(name);
		Collection fQualifiers = new ArrayList();
		if (qualifiers != null)
			fQualifiers = qualifiers;
		else
			fQualifiers.add("sortByNameAsc");

		try {
			BulkResponse br = this.inquiry.findServices(null, fQualifiers, names, null, null);
			if (br.getStatus() == JAXRResponse.STATUS_SUCCESS) {
				result = br.getCollection();
			} else {
				logger.error(this.getResponseErrors(br).toString());
			}
		} catch (JAXRException e) {
			logger.error(e);
		}
		return result;
	}
	
	private Collection<Organization>  getBusinessInfoCollection(String name, Collection qualifiers){
		Collection<Organization> result = new ArrayList<Organization>();
		if (logger.isDebugEnabled())
			logger.debug("查询组织机构：" + name);
		ArrayList names = new ArrayList();
		names.add(name);
		Collection fQualifiers = new ArrayList();
		// Caller-supplied qualifiers replace the default entirely; with null, results are sorted
		// ascending by name.
		if (qualifiers != null)
			fQualifiers = qualifiers;
		else
			fQualifiers.add("sortByNameAsc");

		try {
			// The broad Exception catch below means that even a null inquiry manager yields an
			// empty collection instead of an exception.
			BulkResponse br = this.inquiry.findOrganizations(fQualifiers, names, null, null, null, null);
			if (br.getStatus() == JAXRResponse.STATUS_SUCCESS) {
				result = br.getCollection();
			} else {
				logger.error(this.getResponseErrors(br).toString());
			}
		} catch (JAXRException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}
		return result;
	}

	/**
	 * Joins each exception carried by the response, one per line; if reading the exceptions itself
	 * fails, that error is appended instead.
	 */
	private StringBuilder getResponseErrors(BulkResponse br){
		StringBuilder result = new StringBuilder();
		try{
			Collection exceptions = br.getExceptions();
			Iterator iter = exceptions.iterator();
			while (iter.hasNext()) {
				Exception e = (Exception) iter.next();
				result.append(e.toString() + "\n");
			}
		} catch (JAXRException e1){
			result.append(e1);
		}
		return result;
	}

	/**
	 * Only the first binding is read: its access URI becomes the URL and the type is fixed to
	 * http; with no bindings, setURL and setURLType are never called.
	 */
	private ServiceBean createServiceBean(Service service, BusinessBean businessBean) {
		//创建服务
		ServiceBean result = new ServiceBean(this.getKey(service), this.getName(service), "",
				"", this.getDescription(service));
		result.setBusinessInfo(businessBean);

		//获取访问uri和绑定信息
		try {
			Collection serviceBindings = service.getServiceBindings();
			if (serviceBindings != null && serviceBindings.size() >0){
				Iterator it = serviceBindings.iterator();
				while (it.hasNext()){
					ServiceBinding serviceBinding = (ServiceBinding)it.next();
					result.setURL(serviceBinding.getAccessURI());
					//只获取一个绑定的地址
					result.setURLType("http");
					break;
				}
			}
		} catch (JAXRException e) {
			logger.error("获取服务binding错误，服务：" + this.getName(service));
			logger.error(e);
		}
		return result;
	}

	/**
	 * If listing the services throws, the error is logged and the bean is returned without
	 * setServiceInfos having been called.
	 */
	private BusinessBean createBusinessBean(Organization org) {
		BusinessBean result = null;
		List<ServiceBean> serviceBeans = new ArrayList<ServiceBean>();
		result = new BusinessBean(this.getKey(org), this.getName(org), this
				.getDescription(org));

		try {
			Collection<Service> services = org.getServices();
			for (Service item : services) {
				ServiceBean serviceBean = this.createServiceBean(item, result);
				serviceBeans.add(serviceBean);
			}
			result.setServiceInfos(serviceBeans);
		} catch (JAXRException e) {
			logger.error("获取服务列表错误，组织：" + this.getName(org));
			logger.error(e);
		}
		return result;
	}

	/**
	 * Returns an empty string when the name is absent (NullPointerException) or cannot be read, so
	 * one bad entry does not stop a bean from being built.
	 */
	private String getName(RegistryObject ro) {
		try {
			return ro.getName().getValue();
		} catch (NullPointerException npe) {
			logger.error(npe);
			return "";
		} catch (JAXRException e) {
			logger.error(e);
			return "";
		}
	}

	private String getDescription(RegistryObject ro) {
		try {
			return ro.getDescription().getValue();
		} catch (NullPointerException npe) {
			logger.error(npe);
			return "";
		} catch (JAXRException e) {
			logger.error(e);
			return "";
		}
	}

	/**
	 * Because a missing key gives "", the find methods never match it against a real key; a null
	 * search key never matches either, since equals(null) is false.
	 */
	private String getKey(RegistryObject ro) {
		try {
			return ro.getKey().getId();
		} catch (NullPointerException npe) {
			logger.error(npe);
			return "";
		} catch (JAXRException e) {
			logger.error(e);
			return "";
		}
	}

	/**
	 * Linear scan over every organization, returning the first whose id equals key, or null when
	 * none does.
	 */
	private Organization findOrganizationFromKey(String key) {
		Organization result = null;
		Collection<Organization> orgs = this.getBusinessInfoCollection("%", null);
		for (Organization item : orgs) {
			if (this.getKey(item).equals(key)) {
				result = item;
				break;
			}
		}
		return result;
	}

	/**
	 * Same scan over every service; the null check covers a null collection from the query.
	 */
	private Service findServiceFromKey(String key) {
		Service result = null;
		Collection<Service> services = this.getServiceInfoCollection("%", null);
		if (services != null) {
			for (Service item : services) {
				if (this.getKey(item).equals(key)) {
					result = item;
					break;
				}
			}
		}
		return result;
	}

	
	/**
	 * Compares the ids of service beans built from the full tree, returning null when no bean
	 * matches.
	 */
	private ServiceBean findServiceBeanFromKey(String key){
		ServiceBean result = null;
		List<ServiceBean> serviceBeans = this.getServiceInfos();
		for (ServiceBean item : serviceBeans){
			if (item.getKey().equals(key)){
				result = item;
				break;
			}
		}
		return result;
	}
}
