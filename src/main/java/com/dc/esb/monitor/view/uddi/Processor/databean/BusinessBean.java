package com.dc.esb.monitor.view.uddi.Processor.databean;

import java.util.List;

/**
 * A business (department) of the UDDI registry as the console shows it: key, name, description and
 * its services.
 */
public class BusinessBean {
    /**
     * Department.importBusinessBeanList takes this key as the department's ID.
     */
    private String key;
    private String name;
    private String description;
    /**
     * The constructor leaves this null, not empty, so callers must check for null.
     */
    private List<ServiceBean> serviceInfos;

    public BusinessBean(String key, String name, String description) {
        this.key = key;
        this.name = name;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ServiceBean> getServiceInfos() {
        return serviceInfos;
    }

    public void setServiceInfos(List<ServiceBean> serviceInfos) {
        this.serviceInfos = serviceInfos;
    }
}
