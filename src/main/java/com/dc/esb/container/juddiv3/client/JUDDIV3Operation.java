/*
 * Publishes, looks up and deletes ESB web services in a UDDI v3 registry through the jUDDI client.
 * startRegistry must run first: it fills the static clerk manager and transport that the port
 * getters use, and it can mount a servlet on a configured URI. Most operations first get an auth
 * token with the configured login and then build one UDDI request. Service names are lowercased
 * after fixed key prefixes, so addService, both getBusinessDetail methods and deleteService all
 * address the same business entry. Failures are printed and become null, an empty list or no
 * effect, not exceptions.
 */
package com.dc.esb.container.juddiv3.client;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.http.server.HttpServer;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.juddi.v3.client.config.UDDIClerkManager;
import org.apache.juddi.v3.client.config.UDDIClientContainer;
import org.apache.juddi.v3.client.transport.Transport;
import org.apache.juddi.v3.client.transport.TransportException;
import org.apache.juddi.v3_service.JUDDIApiPortType;
import org.apache.log4j.helpers.Loader;
import org.uddi.api_v3.AccessPoint;
import org.uddi.api_v3.AuthToken;
import org.uddi.api_v3.BindingTemplate;
import org.uddi.api_v3.BindingTemplates;
import org.uddi.api_v3.BusinessDetail;
import org.uddi.api_v3.BusinessEntity;
import org.uddi.api_v3.BusinessService;
import org.uddi.api_v3.BusinessServices;
import org.uddi.api_v3.CategoryBag;
import org.uddi.api_v3.DeleteBusiness;
import org.uddi.api_v3.Description;
import org.uddi.api_v3.DiscoveryURL;
import org.uddi.api_v3.DiscoveryURLs;
import org.uddi.api_v3.FindService;
import org.uddi.api_v3.GetAuthToken;
import org.uddi.api_v3.GetBusinessDetail;
import org.uddi.api_v3.KeyedReference;
import org.uddi.api_v3.Name;
import org.uddi.api_v3.OverviewDoc;
import org.uddi.api_v3.OverviewURL;
import org.uddi.api_v3.SaveBusiness;
import org.uddi.api_v3.SaveTModel;
import org.uddi.api_v3.ServiceList;
import org.uddi.api_v3.TModel;
import org.uddi.api_v3.TModelDetail;
import org.uddi.api_v3.TModelInstanceDetails;
import org.uddi.api_v3.TModelInstanceInfo;
import org.uddi.v3_service.UDDIInquiryPortType;
import org.uddi.v3_service.UDDIPublicationPortType;
import org.uddi.v3_service.UDDISecurityPortType;
import org.uddi.v3_service.UDDISubscriptionListenerPortType;
import org.uddi.v3_service.UDDISubscriptionPortType;

public class JUDDIV3Operation {
	/**
	 * Shared by all instances and null until startRegistry succeeds; calling stopRegistry before
	 * that only prints the resulting exception.
	 */
	private static UDDIClerkManager manager;

	/**
	 * Built from the default node's proxy-transport class name; each port getter asks it for a
	 * service endpoint.
	 */
	private static Transport transport;

	private static String lang = "en";

	// The registry login: juddi.userid and juddi.cred, both "root" when unset.
	private static String authToken = ESBConfig.getConfig().getProperty("juddi.userid", "root");

	private static String authCred = ESBConfig.getConfig().getProperty("juddi.cred", "root");
	
	/**
	 * addService appends the lowercased service name, so "S_business_004" gets a service key
	 * ending in "services-s_business_004".
	 */
	private static String serviceKey = "uddi:juddi.apache.org:services-";

	/**
	 * Used both to look up the node in the client config and as the transport constructor's
	 * argument.
	 */
	private static String DEFAULT_NODE_NAME = "default";

	/**
	 * The transport class is loaded by name, so it needs a public constructor that takes the node
	 * name String. Every exception is caught and printed, so ConfigurationException never leaves
	 * this method and a failed start leaves manager or transport unset.
	 */
	public static void startRegistry() throws ConfigurationException {
		try {
			manager = UDDIClientContainer.getUDDIClerkManager(null);

			String clazz = manager.getClientConfig()
					.getUDDINode(DEFAULT_NODE_NAME).getProxyTransport();
			Class<?> transportClass = Loader.loadClass(clazz);
			transport = (Transport) transportClass.getConstructor(String.class)
					.newInstance(DEFAULT_NODE_NAME);
			String uri = ESBConfig.getConfig().getProperty("juddi.uri");
			// The servlet is mounted only when juddi.uri is set and non-empty.
			if (uri != null && !"".equals(uri)) {
				HttpServer.getInstance().addServletMapping(uri,
						new JUDDIOperationServlet());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopRegistry() throws ConfigurationException {
		try {
			manager.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each port getter asks the transport again on every call; a TransportException goes up to the
	 * public methods, which catch it.
	 */
	private UDDIInquiryPortType getUDDIInquiryPortType()
			throws TransportException {
		UDDIInquiryPortType inquiryService = transport
				.getUDDIInquiryService();
		return inquiryService;
	}

	private UDDIPublicationPortType getUDDIPublicationPortType()
			throws TransportException {
		UDDIPublicationPortType publishService = transport
				.getUDDIPublishService();
		return publishService;
	}

	private UDDISecurityPortType getUDDISecurityPortType()
			throws TransportException {
		UDDISecurityPortType securityService = transport
				.getUDDISecurityService();
		return securityService;
	}

	private UDDISubscriptionPortType getUDDISubscriptionPortType()
			throws TransportException {
		UDDISubscriptionPortType subscriptionService = transport
				.getUDDISubscriptionService();
		return subscriptionService;
	}

	private UDDISubscriptionListenerPortType getUDDISubscriptionListenerPortType()
			throws TransportException {
		UDDISubscriptionListenerPortType subscriptionListenerService = transport
				.getUDDISubscriptionListenerService();
		return subscriptionListenerService;
	}

	private JUDDIApiPortType getJUDDIApiPortType() throws TransportException {
		JUDDIApiPortType juddiApi = transport.getJUDDIApiService();
		return juddiApi;
	}

	/**
	 * Sends the user ID and credential to the security service and returns the token's authInfo
	 * string. It returns null on any failure, and callers then put that null into their requests.
	 */
	public String getAuthInfo(String userId, String cred) {
		try {
			UDDISecurityPortType security = getUDDISecurityPortType();
			GetAuthToken getAuthToken = new GetAuthToken();
			getAuthToken.setUserID(userId);
			getAuthToken.setCred(cred);
			security.getAuthToken(getAuthToken);
			AuthToken auathToken = security.getAuthToken(getAuthToken);
			String authinfo = auathToken.getAuthInfo();
			return authinfo;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Looks up one business by the fixed key prefix plus the lowercased name. A null serviceName
	 * throws inside the try, so the result is then null.
	 */
	public BusinessDetail getBusinessDetail222(String auathInfo, String serviceName) {
		auathInfo = "root";
		if (auathInfo == null) {
			auathInfo = getAuthInfo(authToken, authCred);
		}
		try {
			UDDIInquiryPortType queryservice = getUDDIInquiryPortType();

			GetBusinessDetail gbd = new GetBusinessDetail();

			// select the single business we care about

			gbd.getBusinessKey().add(
					"uddi:juddi.apache.org:smartesb-"
							+ serviceName.toLowerCase());
			gbd.setAuthInfo(auathInfo);
			return queryservice.getBusinessDetail(gbd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Same lookup as getBusinessDetail222, but it always gets a fresh token with the configured
	 * login. For "S_business_004" the requested key ends in "-s_business_004".
	 */
	public BusinessDetail getBusinessDetail(String serviceName) {
		String auathInfo = getAuthInfo(authToken, authCred);
		try {
			UDDIInquiryPortType queryservice = getUDDIInquiryPortType();

			GetBusinessDetail gbd = new GetBusinessDetail();

			// select the single business we care about

			gbd.getBusinessKey().add(
					"uddi:juddi.apache.org:smartesb-"
							+ serviceName.toLowerCase());
			gbd.setAuthInfo(auathInfo);
			return queryservice.getBusinessDetail(gbd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Collects the IDs of protocol configs named WSChannelConnector whose common config marks them
	 * as deployed to UDDI. The cast expects each such config to be a WSProtocolConfig. On failure
	 * it returns the names gathered so far, which may be none.
	 */
	private List<String> getServiceList(){
		List<String> serviceNameList=new ArrayList<String>();
		try {
			List<ProtocolConfig> pcs = ProtocolConfigManager.getInstance()
					.getAllConfigs();
			for (ProtocolConfig pc : pcs) {
				if ("WSChannelConnector".equals(pc.getProtocolName())) {
					WSProtocolConfig wspc = (WSProtocolConfig) pc;
					if (wspc.getCommonConfig().isDeployedUDDI()) {
						serviceNameList.add(wspc.getID());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serviceNameList;
		
	}
	/**
	 * Puts every deployed service ID into one FindService as a name tagged zh-CN, the same
	 * language addService gives service names. It returns null if the token, transport or call
	 * fails.
	 */
	public ServiceList getFindAllService() {
		ServiceList lis = null;
		String auathInfo = getAuthInfo(authToken, authCred);
		try {
			FindService body = new FindService();
			UDDIInquiryPortType queryservice = getUDDIInquiryPortType();
			body.setAuthInfo(auathInfo);
			List<String> serviceNameList=getServiceList();
			for(int i=0;i<serviceNameList.size();i++){
				Name name = new Name();
				name.setValue(serviceNameList.get(i));
				name.setLang("zh-CN");
				body.getName().add(name);
			}
			lis = queryservice.findService(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lis;

	}

	/**
	 * 得到所有的Service信息
	 * 
	 * @param _auathInfo
	 * @return the business details found for the UDDI-deployed services
	 */
	public List<BusinessDetail> getAllBusinessDetail(String _auathInfo) {
		List<BusinessDetail> BusinessDetail_lis = new ArrayList<BusinessDetail>();
		// 得到所有服务名称

		String auathInfo = _auathInfo;
		// A token is fetched only when the caller passes null.
		if (auathInfo == null) {
			auathInfo = getAuthInfo(authToken, authCred);
		}
		try {
			List<String> serviceNameList=getServiceList();
			BusinessDetail bd = null;
			for(int i=0;i<serviceNameList.size();i++){
				bd = getBusinessDetail222(auathInfo, serviceNameList.get(i));	
				// A failed lookup returns null and is skipped, so the result can be shorter than
				// the name list.
				if(bd==null){
					continue;
				}
				BusinessDetail_lis.add(bd);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return BusinessDetail_lis;
	}

	/**
	 * 添加服务
	 * 
	 * @param serviceInfo
	 */
	public void addService(ServiceInfo serviceInfo) {
		// If the login fails, this is null and the requests below carry no authInfo.
		String auathInfo = getAuthInfo(authToken, authCred);
		try {
			UDDIPublicationPortType publication = getUDDIPublicationPortType();
			BusinessEntity be = new BusinessEntity();
			// The same key that deleteService and the getBusinessDetail methods build, so those
			// calls find this entry.
			be.setBusinessKey("uddi:juddi.apache.org:smartesb-"
					+ serviceInfo.getServiceName().toLowerCase());

			// the BusinessEntity's CategoryBag is a list of all
			// the categories this businessEntity has external to its tModels

			CategoryBag catebag = new CategoryBag();
			// Every published business gets the same fixed category reference.
			KeyedReference krf = new KeyedReference();
			krf.setKeyName("for_esb");
			krf.setKeyValue("for_esb");
			krf.setTModelKey("for_esb");
			catebag.getKeyedReference().add(krf);
			be.setCategoryBag(catebag);

			// the discovery urls

			DiscoveryURLs urls = new DiscoveryURLs();
			DiscoveryURL url = new DiscoveryURL();
			url.setUseType("http");
			// The description doubles as the discovery URL value.
			url.setValue(serviceInfo.getDescription());
			urls.getDiscoveryURL().add(url);
			be.setDiscoveryURLs(urls);

			// the business name

			Name name = new Name();
			name.setLang("zh-CN");
			name.setValue("EsbServices-" + serviceInfo.getServiceName());
			be.getName().add(name);

			SaveTModel ST = new SaveTModel();
			ST.setAuthInfo(auathInfo);
			TModel tm = new TModel();
			Name n = new Name();
			n.setValue(serviceInfo.getBusinessUrl());
			n.setLang("zh-CN");
			tm.setName(n);
			Description des = new Description();
			des.setValue(serviceInfo.getDescription());
			tm.getDescription().add(des);
			OverviewDoc od = new OverviewDoc();
			OverviewURL ou = new OverviewURL();
			ou.setValue(serviceInfo.getServiceUrl() + "?wsdl");
			od.setOverviewURL(ou);
			tm.getOverviewDoc().add(od);
			ST.getTModel().add(tm);
			TModelDetail Tt = publication.saveTModel(ST);

			// save the business together with its service

			SaveBusiness sb = new SaveBusiness();
			BusinessServices bss = new BusinessServices();
			BusinessService bs = new BusinessService();
			bs.setServiceKey(serviceKey
					+ serviceInfo.getServiceName().toLowerCase());
			Name na = new Name();
			na.setLang("zh-CN");
			na.setValue(serviceInfo.getServiceName());
			bs.getName().add(na);

			// service's bindingtemplate element

			BindingTemplate bt = new BindingTemplate();
			BindingTemplates bts = new BindingTemplates();
			AccessPoint ap = new AccessPoint();
			ap.setUseType(serviceInfo.getAccessPointType());
			ap.setValue(serviceInfo.getServiceUrl());
			bt.setAccessPoint(ap);
			TModelInstanceDetails TD = new TModelInstanceDetails();
			TModelInstanceInfo TI = new TModelInstanceInfo();
			// Only one tModel was sent, so the first entry of the reply is its saved form.
			TI.setTModelKey(Tt.getTModel().get(0).getTModelKey());
			TD.getTModelInstanceInfo().add(TI);
			bt.setTModelInstanceDetails(TD);
			bts.getBindingTemplate().add(bt);
			bs.setBindingTemplates(bts);
			bss.getBusinessService().add(bs);
			be.setBusinessServices(bss);
			sb.setAuthInfo(auathInfo);
			sb.getBusinessEntity().add(be);
			// The business, its service and binding are saved in one call. If this step or any
			// step after saveTModel throws, the tModel already saved stays in the registry.
			publication.saveBusiness(sb);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the service name is read. It is lowercased into the business key, and a null name ends
	 * in a caught exception.
	 */
	public void deleteService(ServiceInfo serviceInfo) {
		String auathInfo = getAuthInfo(authToken, authCred);
		try {
			UDDIPublicationPortType publication = getUDDIPublicationPortType();
			// delete service
			DeleteBusiness deletebs = new DeleteBusiness();
			deletebs.setAuthInfo(auathInfo);
			deletebs.getBusinessKey().add(
					"uddi:juddi.apache.org:smartesb-"
							+ serviceInfo.getServiceName().toLowerCase());
			publication.deleteBusiness(deletebs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the registry, publishes one sample service, and stops the registry in finally even
	 * when publishing fails.
	 */
	public static void main(String... args) {
		try {
			startRegistry();
			JUDDIV3Operation jop = new JUDDIV3Operation();
            ServiceInfo serviceInfo=new ServiceInfo();
            serviceInfo.setDescription("abc");
            serviceInfo.setServiceName("S_business_004");
            serviceInfo.setServiceUrl("http://localhost:8887/esbwebservices/s_business_004");
            jop.addService(serviceInfo);    
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				stopRegistry();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
		}

	}
}
