package com.dc.esb.rest.model;

import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * @category 注释: 预置服务的解析模型类
 * 
 */
public class BaseServiceModel {

	/**
	 * @category name 注释：服务名比如svc-ESB-CustInfoSer
	 */
	@Expose
	private String name;
	/**
	 * @category location 注释：IN(入向)/OUT(外向)/COMMON(公用)
	 */
	@Expose
	private String location;
	/**
	 * @category type 注释：BUSINESS（业务服务）/ BASE（基础服务）
	 */
	@Expose
	private String type;
	/**
	 * @category adapterType 注释：SOAP, SOCKET, JDBC, FTP, JMS, FILE,
	 *           HTTP,
	 *           EMAIL, JAVA, STATEFUL, WS, STORE_FORWARD, MULTICAST, ROUTE,
	 *           ONEWAY, PROXYSERVICE, BASESERVICE, STATIC_ROUTE, RESOURCE, OTHER
	 */
	@Expose
	private String adapterType;
	/**
	 * @category description 注释：描述
	 */
	@Expose
	private String description;
	/**
	 * @category parent 注释：该预置服务对应的父服务
	 */
	@Expose
	private String parent;

	/**
	 * @category bsParams 注释：基础服务中的参数input、output、segmentation中进行拆分形成的json特色参数序列
	 */
	@Expose
	private List<Param> bsParams;

	/**
	 * @category extendParams 注释：扩展参数
	 */
	@Expose
	private List<Param> extendParams;
	
	@Expose
	private String serviceImpl = "";
	
	@Expose
	private String projectid;

	

	/** 方法：获取 serviceImpl 
	 ** @return String 
	 */
	public String getServiceImpl() {
		return serviceImpl;
	}

	/** 方法：设置 serviceImpl 
	 * @param serviceImpl 
	 */
	public void setServiceImpl(String serviceImpl) {
		this.serviceImpl = serviceImpl;
	}

	/**
	 * @category 方法：name get 设置
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @category 方法：location get 设置
	 */
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @category 方法：type get 设置
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @category 方法：adapterType get 设置
	 */
	public String getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}

	/**
	 * @category 方法：description get 设置
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @category 方法：parent get 设置
	 */
	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	/**
	 * @category 方法：bsParams get 设置
	 */
	public List<Param> getBsParams() {
		return bsParams;
	}

	public void setBsParams(List<Param> bsParams) {
		this.bsParams = bsParams;
	}

	/**
	 * @category 方法：extendParams get 设置
	 */
	public List<Param> getExtendParams() {
		return extendParams;
	}

	public void setExtendParams(List<Param> extendParams) {
		this.extendParams = extendParams;
	}

	/** 方法：获取 projectid 
	 * @return String 
	 */
	public String getProjectid() {
		return projectid;
	}

	/** 方法：设置 projectid 
	 * @param projectid 
	 */
	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}

	/**
	 * @category 方法：转换成eai的入库对象
	 * @return Service
	 * @throws Exception 
	 */
	public Service morhp2Service() throws Exception {
		// Forces the type to BASE. A missing description becomes "", a missing adapterType becomes
		// OTHER, and a missing location becomes COMMON; any other location must be one of
		// getAllLocations.
		Service s = new Service();		
		s.setProjectid(projectid);
		s.setServiceImpl(getServiceImpl());
		s.setName(name);
		s.setType("BASE");
		s.setParent(parent);
		
		if(CommonValidator.isNull(description)){
			s.setDescription("");
		}else{
			s.setDescription(description);
		}
			
		
		if(CommonValidator.isNull(adapterType)){
			s.setAdapterType("OTHER");
		}else{
			s.setAdapterType(adapterType);
		}
			
			
		if(!CommonValidator.isNull(location)){
			if(!getAllLocations().contains(location))
				throw new Exception("指定的location不是一个合法的容器");
			s.setLocation(location);
		}else{			
			s.setLocation("COMMON");
		}

		DataTable exPrarms = new DataTable();
		exPrarms.setData(extendParams);
		DataTable brPrarms = new DataTable();
		brPrarms.setData(bsParams);

		s.setExtendParams(exPrarms);
		s.setBsParams(brPrarms);

		return s;
	}

	/**
	 * 方法：转换成eai的入库对象
	 * 
	 */
	public Service morhpService() throws Exception {
		// Copies the fields as given, with no defaults and no validation, unlike morhp2Service.
		Service s = new Service();
		s.setName(name);
		s.setLocation(location);
		s.setType(type);
		s.setDescription(description);
		s.setParent(parent);
		s.setAdapterType(adapterType);
		s.setLocation(location);


		DataTable exPrarms = new DataTable();
		exPrarms.setData(extendParams);
		DataTable brPrarms = new DataTable();
		brPrarms.setData(bsParams);

		s.setExtendParams(exPrarms);
		s.setBsParams(brPrarms);

		return s;
	}
	
	/**
	 * Returns a new list on each call, so changing the result does not affect the allowed values.
	 */
	public List<String> getAllLocations(){
		List<String> locationList = new ArrayList<String>();
		locationList.add("IN");
		locationList.add("OUT");
		locationList.add("COMMON");
		return locationList;
	}
}
