/*
 * Describes a service system by name, whether it is a real channel, the names and view objects of
 * its sub-services, its protocol adaptors and a map from service name to protocol, and defines
 * four action name constants.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceSystem {

    public static final String ACTION_UPDATE = "update";

    public static final String ACTION_ADD = "add";

    public static final String ACTION_APPEND = "append";

    public static final String ACTION_DELETE = "delete";

    private String name;

    private boolean isRealChannel;

    private List<String> subService;

    private List<Protocol> protocolAdaptor;

    private List<Service> subServiceObj;

    private Map<String, String> serVproMapping;

    {
        // Runs before any constructor body, so addService and addserVproMapping work at once; the
        // protocol adaptor list is not created here and stays null until set.
        subService = new ArrayList<String>();
        subServiceObj = new ArrayList<Service>();
        serVproMapping = new HashMap<String, String>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRealChannel() {
        return isRealChannel;
    }

    public void setRealChannel(boolean isRealChannel) {
        this.isRealChannel = isRealChannel;
    }

    public List<String> getSubService() {
        return subService;
    }

    public void setSubService(List<String> subService) {
        this.subService = subService;
    }

    public void addService(String service) {
        this.subService.add(service);
    }

    public List<Protocol> getProtocolAdaptor() {
        return protocolAdaptor;
    }

    public void setProtocolAdaptor(List<Protocol> protocolAdaptor) {
        this.protocolAdaptor = protocolAdaptor;
    }

    public List<Service> getSubServiceObj() {
        return subServiceObj;
    }

    public void setSubServiceObj(List<Service> subServiceObj) {
        this.subServiceObj = subServiceObj;
    }

    public void addserVproMapping(String service, String protocol) {
        // A second mapping for the same service replaces the first, and getProtocolByService
        // returns null for a service never mapped.
        this.serVproMapping.put(service, protocol);
    }

    public String getProtocolByService(String service) {
        return this.serVproMapping.get(service);
    }

    public String toString() {
        // Joins the name and the list text with no separator, so name "sys" with sub-services a
        // and b prints "{sys[a, b]}".
        return "{" + name + this.subService + "}";
    }
}
