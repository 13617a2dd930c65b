/*
 * Maps a service name to a category, method name and argument flag, typed BUSS unless another type
 * is given. It holds an admin-config Service, loaded on the first getService by the inherited id
 * and location, then given the location and routing flag kept here.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.renribex.impls.esb.admin.config.beans.Service;

public class ServiceMappingBean extends AbstractService {

    public static final String TYPE_BASE = "base";

    public static final String TYPE_BUSS = "BUSS";

    private Service service;

    private String category;

    private String methodName;

    private boolean isArg;

    private String description;

    private String group;

    private boolean needRouter;

    /**
     * svc must be non-null since its name becomes this bean's name; isarg is true only for "true"
     * in any letter case, and null or other text gives false.
     */
    public ServiceMappingBean(Service svc, String type, String category, String methodName, String isarg) {
        this.service = svc;
        group = "";
        if (type != null && !"".equals(type)) {
            this.setServiceType(type);
        } else {
            super.setServiceType(TYPE_BUSS);
        }
        super.setName(svc.getName());
        this.category = category;
        this.methodName = methodName;
        isArg = Boolean.parseBoolean(isarg);
    }

    /**
     * Leaves the service and group unset; getService loads the service later and getGroup turns
     * the null group into an empty string.
     */
    public ServiceMappingBean(String name, String category, String methodName, String isarg) {
        super.setName(name);
        // type is the inherited field of AbstractService
        if (type != null && !"".equals(type)) {
            this.setServiceType(type);
        } else {
            super.setServiceType(TYPE_BUSS);
        }

        this.category = category;
        this.methodName = methodName;
        isArg = Boolean.parseBoolean(isarg);
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setArg(boolean isArg) {
        this.isArg = isArg;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public String getCategory() {
        return this.category;
    }

    public String getDescription() {
        return this.description;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public Service getService() {
        if (service == null) {
            service = ServiceUtil.getServiceByID(svcID, location);
            this.setService(service);
        }
        // A location already on the loaded service is kept; only a null one is filled from this
        // bean.
        if (service.getLocation() == null) {
            service.setLocation(location);
        }
        // Runs on every call, so a setNeedRouter change reaches the service at the next
        // getService.
        service.setNeedRouter(needRouter);
        return this.service;
    }

    public boolean isArg() {
        return this.isArg;
    }

    public String getGroup() {
        if (group == null) {
            group = "";
        }
        return this.group;
    }
    
    public void setGroup(String group) {
        this.group = group;
    }

    public String toString() {
        // Shows the service name only once a service is held; it does not trigger the lookup.
        if (service != null) {
            return service.getName();
        }
        return super.toString();
    }

    public void setNeedRouter(boolean needRouter) {
        this.needRouter = needRouter;
    }

    public boolean isNeedRouter() {
        return needRouter;
    }
}
