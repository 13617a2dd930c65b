/*
 * Service-system view object built on DataObject's name and description. Its services and
 * parameters are loaded from Util.getCommonDataAdpt() by name on first access. validate checks the
 * name, then protocol modes for non-real-time systems, then the parameter list, and returns the
 * first failure message. Equality and hashing use only the name, and toServiceSystem converts the
 * object to a ServiceSystem bean.
 */
package com.dc.esb.monitor.view.servicesystem;

import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.impls.beans.ServiceSystem;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.ServiceProtocolHelper;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.google.gson.annotations.Expose;

import java.util.List;

public class ServiceSys extends DataObject{

    /**【服务查询列表】**/
    @Expose     private List<Service> services;
    /**【是否为实时通道】**/
    private boolean isRealChannel;
    /**【服务集合是否改变】**/
    private boolean servicesChanged;
    /**【服务系统参数】**/
    @Expose     private List<ServiceSysParam> servSysParams;
    /**【适配的协议类型】**/
    @Expose    private List<Protocol> protocolAdaptor;
    
    
    /**
     * Used by validateProtocol to check a service's protocol against the mode this system needs.
     */
    ServiceProtocolHelper helper = ServiceProtocolHelper.getInstance();
    
    public ServiceSys(){
    }
  
    public ServiceSys(String name){
    	this.name = name;
    }
    
    public ServiceSys(String name , String description){
    	this.name = name;
    	this.description = description;
    }
    
    public boolean isRealChannel() {
		return isRealChannel;
	}
	public void setRealChannel(boolean isRealChannel) {
		this.isRealChannel = isRealChannel;
	}
	
	
	public List<Protocol> getProtocolAdaptor() {
		return protocolAdaptor;
	}
	public void setProtocolAdaptor(List<Protocol> protocolAdaptor) {
		this.protocolAdaptor = protocolAdaptor;
	}
	/**
	 * Copies through DataObject's clone into a fresh instance, then sets the description
	 * explicitly.
	 */
	public ServiceSys clone(){
    	ServiceSys s = (ServiceSys)super.clone(new ServiceSys());
    	s.setDescription(this.description);
    	return s;
    }
	/**
	 * Loads by name only while the field is null; a list set through setServices, even an empty
	 * one, is never reloaded.
	 */
	public List<Service> getServices(){
    	if(null == services){
    		services = Util.getCommonDataAdpt().getSysService(this.name);
    	}
    	return services;
    }
    /**
     * getServices() runs first so the list is loaded before the add. Duplicates are found through
     * contains, which uses Service.equals. Each new service is given this system's protocol
     * adaptor list.
     */
    public boolean addService(Service s){
    	if(getServices().contains(s)){
    		return false;
    	}
    	services.add(s);
    	s.setProtocolAdaptor(this.protocolAdaptor);
    	return true;
    }
	public void setServices(List<Service> services) {
		this.services = services;
	}
	public List<ServiceSysParam> getServSysParams(){
		if(null == this.servSysParams){
    		this.servSysParams = Util.getCommonDataAdpt().getServiceSysParam(this.name);
    	}
    	return this.servSysParams;
	}
	/**
	 * Uses the same lazy load before the contains check and returns false for a parameter that is
	 * already present.
	 */
	public boolean addServSysParams(ServiceSysParam param){
		if(getServSysParams().contains(param)) return false;
		this.servSysParams.add(param);
		return true;
	}
	public void setServSysParams(List<ServiceSysParam> params){
		this.servSysParams = params;
	}
    
	/**
	 * The order of checks matters: an empty name is reported before the keyword check, and
	 * protocol checks are skipped for real-time channels. The result of the parameter-list check
	 * is returned as it is.
	 */
	public String validate(){
    	if(Util.isNull(this.name)){
    		return "名称不能为空";
    	}
    	if(CommonUtil.isKeyword(this.name)){
			return "名称不能为ESB关键字";
		}
    	
    	if(!this.isRealChannel){//验证协议
    		String mod = validateProtocol();
    		if(mod != null) return mod;
    	}
    	
    	return ServiceSysParam.validateParamList(getServSysParams());
    }

    /**
     * Only the first service with a send or receive protocol is checked, because the loop breaks
     * after it whether it matched or not, and send wins when both are set. A non-null mode means a
     * mismatch: that protocol is cleared on the service and the required mode goes into the
     * message.
     */
    public String validateProtocol(){
    	String mod = null;
    	String sname = "";
    	List<Service> list = this.getServices();
    	for(Service s : list){
    		String send = s.getSend_protocol();
    		String revc = s.getRecv_protocol();
    		sname = s.getName();
    		if(send != null && send.length()>0){
    			mod = helper.matchProtocolMode(sname, send,this.name);
    			if(mod != null) s.setSend_protocol("");
    			break;
    		}else if(revc != null && revc.length() > 0){
    			mod = helper.matchProtocolMode(sname, revc,this.name);
    			if(mod != null) s.setRecv_protocol("");
    			break;
    		}
    	}
    	if(mod!= null){
    		return "服务" + sname +"必须适配模式为:[" + new Service().getModeLable(mod) + "]的协议";
    	}
    	return mod;
    	
    }
	public boolean isServicesChanged() {
		return servicesChanged;
	}

	public void setServicesChanged(boolean changed) {
		this.servicesChanged = changed;
	}

	/**
	 * Two systems are equal when their names are equal or both are null; the null case compares
	 * with ==.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ServiceSys))
			return false;
        if(name == null){
        	return name == ((ServiceSys) obj).getName(); 
        }else{
        	return name.equals(((ServiceSys) obj).getName());
        }      
	}

	/**
	 * Kept consistent with equals; a null name hashes to 0.
	 */
	public int hashCode() {
		if(name == null) return 0;
		return name.hashCode();
	}
	
	/**
	 * Reads the field directly, so services not yet loaded add no names. The same list reference
	 * is passed on as the sub-service objects.
	 */
	public ServiceSystem toServiceSystem(){
		ServiceSystem s = new ServiceSystem();
		s.setName(this.name);
		s.setRealChannel(isRealChannel);
		if(services != null)
			for(Service sub :services){
				s.addService(sub.getName());
			}
		s.setProtocolAdaptor(protocolAdaptor);
		s.setSubServiceObj(services);
		return s;
	}
}
