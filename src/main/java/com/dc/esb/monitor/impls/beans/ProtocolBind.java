/*
 * Binds a service to a protocol by wrapping a ProtocolConfig. Type, protocol id and server side
 * are read and written straight on that config, while the config text, locations, adapters, thread
 * pool and ids live in this bean. The config is null until setInnerBind is called, so the
 * delegating methods need it first. toViewObject hands the bean to a parser chosen by its type to
 * build the view object, and equality rests on the protocol id.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;

import java.io.Serializable;
import java.util.List;

public class ProtocolBind implements IProtocolBind, Serializable {

    /**
     * Set only through setInnerBind; every type, id and server-side accessor goes through it.
     */
    private ProtocolConfig binding;

    private String myuri;

    private String bindType;

    private List<String> locations;

    private String requestAdapter;

    /**
     * Starts as an empty string, while the other text fields start null.
     */
    private String responseAdaprer = "";

    private String threadPool;

    protected String projectid;

    private String serviceid;

    public String getServiceid() {
        return serviceid;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }

    public void setType(String type) {
        binding.setProtocolName(type);
    }

    public void setConfig(String config) {
        myuri = config;
    }

    public String getConfig() {
        return myuri;
    }

    public String getType() {
        return binding.getProtocolName();
    }

    public ProtocolConfig getInnerBind() {
        return binding;
    }

    public void setInnerBind(ProtocolConfig innerBinding) {
        binding = innerBinding;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("type=[");
        sb.append(this.getType());
        sb.append("] ");
        sb.append("ProtocolID=[");
        sb.append(this.getProtocolId());
        sb.append("] ");
        return sb.toString();
    }

    public String getProtocolId() {
        return binding.getID();
    }

    public void setProtocolId(String protocolId) {
        binding.setID(protocolId);
    }

    /**
     * The parser factory picks a parser by protocol type and reverses this bind into a Protocol;
     * any exception, including one from the lookup, is printed and null is returned.
     */
    public Protocol toViewObject() {
        try {
            return BindParserFactory.getInstance().getParser(this.getType()).reverse(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean getServerSide() {
        return binding.getServerSide();
    }

    public void setServerSide(boolean isServerSide) {
        binding.setServerSide(isServerSide);
    }

    public String getBindType() {
        return bindType;
    }

    public void setBindType(String bindType) {
        this.bindType = bindType;
    }

    public void setLocations(List<String> locations) {
        this.locations = locations;
    }

    public List<String> getLocations() {
        return locations;
    }

    public void setRequestAdapter(String requestAdapter) {
        this.requestAdapter = requestAdapter;
    }

    public String getRequestAdapter() {
        return requestAdapter;
    }

    public void setResponseAdaprer(String responseAdaprer) {
        this.responseAdaprer = responseAdaprer;
    }

    public String getResponseAdaprer() {
        return responseAdaprer;
    }

    public void setThreadPool(String threadPool) {
        this.threadPool = threadPool;
    }

    public String getThreadPool() {
        return threadPool;
    }

	public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}

	/**
	 * Equal when the other object is any IProtocolBind with the same protocol id, whatever its
	 * class or other fields; otherwise this falls back to Object identity.
	 */
	public boolean equals(Object obj){
		if(obj instanceof IProtocolBind){
			if(this.getProtocolId().equals(((IProtocolBind)obj).getProtocolId())){      // 利用ProtocolId作为二者比较
				return true;
			}
		}
		return super.equals(obj);
	}
}
