package com.dc.esb.monitor.view.uddi.Processor.databean;

/**
 * A web service of the UDDI registry as the console shows it: key, name, the URL it answers on
 * with the URL's type, description, and the business it belongs to.
 */
public class ServiceBean {
    /**
     * Webservice.importServiceBeanList takes this key as the service's ID.
     */
    private String key;
    private String name;
    private String URL;
    private String URLType;
    private String description;
    /**
     * Not a constructor argument. While it is null, an imported Webservice has no department or
     * department name.
     */
    private BusinessBean businessInfo;

    public ServiceBean(String key, String name, String URL, String URLType, String description) {
        this.key = key;
        this.name = name;
        this.URL = URL;
        this.URLType = URLType;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getURLType() {
        return URLType;
    }

    public void setURLType(String URLType) {
        this.URLType = URLType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BusinessBean getBusinessInfo() {
        return businessInfo;
    }

    public void setBusinessInfo(BusinessBean businessInfo) {
        this.businessInfo = businessInfo;
    }
}
