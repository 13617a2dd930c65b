/*
 * Holds the priority settings of a service or group at a location: thread pool size and buffer
 * size as text, the names of the services it covers, and a mode. newInstance builds one for a
 * group, taking its service list from PriorityBeanUtil.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.impls.util.PriorityBeanUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServicePriorityBean implements Serializable {

    private static final long serialVersionUID = 1035035337399133292L;

    protected String threadPoolSize;

    protected String bufferSize;

    protected String serviceId;

    protected String location;

    ArrayList<String> services;

    /**
     * Stays -1 with the no-argument constructor; newInstance sets 0.
     */
    private int mode = -1;

    public ServicePriorityBean() {
    }

    public ServicePriorityBean(String serviceId, String threadPoolSize, String bufferSize, String location,
            List<String> svcs, int mode) {
        this.serviceId = serviceId;
        this.threadPoolSize = threadPoolSize;
        this.bufferSize = bufferSize;
        this.location = location;
        // The list is cast, not copied, so it must be an ArrayList or null, and later changes to
        // it show here.
        this.services = (ArrayList<String>) svcs;
        this.mode = mode;
    }

    public void setBufferSize(String bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setThreadPoolSize(String threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public String getBufferSize() {
        return this.bufferSize;
    }

    public String getThreadPoolSize() {
        return this.threadPoolSize;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public void setServiceId(String name) {
        this.serviceId = name;
    }

    public void setLocation(String locatoin) {
        this.location = locatoin;
    }

    public void setServices(ArrayList<String> services) {
        this.services = services;
    }

    public String getLocation() {
        return this.location;
    }

    public ArrayList<String> getServices() {
        return this.services;
    }

    public static ServicePriorityBean newInstance(String groupName, String location) {
        List<String> svcs = PriorityBeanUtil.getSvcList(groupName, location);
        // Uses the group name as the service id and starts both pool and buffer size at "1" with
        // mode 0.
        return new ServicePriorityBean(groupName, "1", "1", location, (ArrayList<String>) svcs, 0);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("serviceid:" + this.getServiceId());
        sb.append(" [location]:" + this.getLocation());
        sb.append(" [buffersize]:" + this.getBufferSize());
        sb.append(" [poolsize]:" + this.getThreadPoolSize());
        // hashCode is not overridden in this class, so this is Object's identity hash, which tells
        // apart instances with equal settings.
        sb.append(" [hashcode]:" + this.hashCode());

        return sb.toString();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
