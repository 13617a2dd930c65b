/*
 * Holds the values that addService publishes for one service: the name used for keys, the endpoint
 * URL, a description, the access-point use type and the value used as the tModel name. The last
 * two have defaults. The full constructor keeps those defaults unless it gets non-empty values,
 * and it prints its first three arguments to standard output.
 */
package com.dc.esb.container.juddiv3.client;

public class ServiceInfo {
	//底层服务名称
    private String serviceName;
    //底层发布地址
    private String serviceUrl;
    //服务描述
    private String description;
    //链接类型
    private String accessPointType="http";
    //业务描述
    private String businessUrl="http://www.esb-vendor.example";
    
    /**
     * Name, URL and description stay null; addService lowercases the name, so set it before
     * publishing.
     */
    public ServiceInfo(){};

	public ServiceInfo(String serviceName, String serviceUrl,
			String description, String accessPointType, String businessUrl) {
		super();
		this.serviceName = serviceName;
		System.out.println(serviceName);
		this.serviceUrl = serviceUrl;
		System.out.println(serviceUrl);
		this.description = description;
		System.out.println(description);
		// Null or empty arguments keep the field defaults.
		if (accessPointType != null && !"".equals(accessPointType))
			this.accessPointType = accessPointType;
		if (businessUrl != null && !"".equals(businessUrl))
			this.businessUrl = businessUrl;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAccessPointType() {
		return accessPointType;
	}

	public void setAccessPointType(String accessPointType) {
		this.accessPointType = accessPointType;
	}

	public String getBusinessUrl() {
		return businessUrl;
	}

	public void setBusinessUrl(String businessUrl) {
		this.businessUrl = businessUrl;
	}
}
