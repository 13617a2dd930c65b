/*
 * Svcprior holds one service priority entry for the console's pages: a service or group id (name),
 * a location, a thread pool size, a buffer size, a service list and a mode. It is filled from a
 * ServicePriorityBean and turned back into a new one by toServicePriorityBean, and clone makes its
 * copy by that round trip. For a new entry, validate splits the typed namelocation into name and
 * location before checking the fields. Equality and hash use only name and location.
 */
package com.dc.esb.monitor.view.svcprior;

import com.dc.esb.monitor.impls.beans.ServicePriorityBean;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.google.gson.annotations.Expose;

import java.util.List;

public class Svcprior extends DataObject {
    
    /**
     * Combined "name location" text typed for a new entry; the bean constructor sets it to the
     * name alone.
     */
    private String namelocation;

    @Expose
    private int mode;
    
    public int getMode() {
		return this.mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
    @Expose
    private String poolsize;
    @Expose
    private String buffersize;    

    private List<String> serviceList;
    
    /**
     * Bean this object was built from; the other constructors leave it null.
     */
    private ServicePriorityBean servicePriorityBean;

    public Svcprior(){
        
    }
    
    public Svcprior(String name){
        super.name = name;
    }
    
    public Svcprior(ServicePriorityBean s) {
        this.servicePriorityBean = s;
        name = s.getServiceId();
        location = s.getLocation();
        poolsize = s.getThreadPoolSize();
        buffersize = s.getBufferSize();
        namelocation = name;
        this.serviceList = s.getServices();
        this.mode = s.getMode();
    }

    /**
     * Copies by round trip through the bean, so only the six bean fields carry over and
     * namelocation is reset to the name.
     */
    public Svcprior clone() {
        return new Svcprior(this.toServicePriorityBean());
    }

    /**
     * The argument order is name, pool size, buffer size, location, service list, mode.
     */
    public ServicePriorityBean toServicePriorityBean() {
        return new ServicePriorityBean(name, poolsize, buffersize, location, serviceList, mode);
        
    }
    
    public String getPoolsize() {
		return poolsize;
	}

	public void setPoolsize(String poolsize) {
		this.poolsize = poolsize;
	}

	public String getBuffersize() {
		return buffersize;
	}

	public void setBuffersize(String buffersize) {
		this.buffersize = buffersize;
	}
	
    public String getNamelocation() {
        return namelocation;
    }

    public void setNamelocation(String namelocation) {
        this.namelocation = namelocation;
    }

    /**
     * Returns null when valid, otherwise the first failing message. For a new entry, "svcA out1"
     * gives name svcA and location out1, "a b c" gives name a and location b, and a bare "svcA"
     * gets location "local_out".
     */
    public String validate() {
        if(isNewguy()){
            String[] ss = namelocation.split(" ");
            if(ss.length > 1){
                name = ss[0];
                location = ss[1];
            }else{
                name = namelocation;
                location = "local_out";
            }
        }
        //aseert name is not null
        if(Util.isNull(name)){
            return "名称不能为空";
        }
        //assert poolsize is int
        if(!CommonValidator.isIntNumber(poolsize)){
            return "线程池大小必须为数字并且大于0";
        }else if(Integer.parseInt(poolsize) < 1){
            return "线程池大小必须为数字并且大于0";
        }
        //assert buffersize is int
        if(!CommonValidator.isIntNumber(buffersize)){
            return "缓冲区大小必须为数字并且大于0";
        }else if(Integer.parseInt(buffersize) < 1){
            return "缓冲区大小必须为数字并且大于0";
        }
        return null;
    }

	public ServicePriorityBean getServicePriorityBean() {
		return servicePriorityBean;
	}

	public List<String> getServiceList() {
		return serviceList;
	}

	public void setServiceList(List<String> serviceList) {
		this.serviceList = serviceList;
	}
	
    /**
     * Only name and location are compared, so two entries that differ only in pool size, buffer
     * size or mode are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Svcprior))
            return false;
        Svcprior s = (Svcprior) obj;
        return Util.nequals(name, s.name) && Util.nequals(location, s.location);
    }

    /**
     * Hashes the same "name location" text that equals compares; a null name becomes "null" in the
     * concatenation.
     */
    @Override
    public int hashCode() {
        String s = name + " " + location;
        return s.hashCode();
    }
}
