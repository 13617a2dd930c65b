/*
 * Describes a channel: its name, node and project ids, in and out values, route type, session
 * count, delivery mode, location, description, adapter template name, a data adapter, a protocol
 * binding and a routing flag. Two getters normalise their fields; everything else is a plain
 * holder filled through the constructor or setters.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.interfaces.IProtocolBind;

public class ChannelBean{
	private String name;
	private String nodeid;
	private String in;
	private String out;
	private String routeType;
	private int sessioncount;
	private DataAdapterBean dataAdapterBean;
	private String deliveryMode;
	private String location;
	private String desc;
	private String adapterTemplate;
	 private IProtocolBind protocolBind;
    private boolean needRouter;
	private String projectid;
     public ChannelBean(){
	 }

	 /**
	  * Sets only the six given fields; node id, location, description, route type and the rest
	  * stay null or false.
	  */
	 public ChannelBean(String channelName, DataAdapterBean adapter,String in,String out,String deliveryMode,int sessioncount){
		 this.name=channelName;
		 this.dataAdapterBean=adapter;
		 this.in =in;
		 this.out =out;
		 this.deliveryMode=deliveryMode;
		 this.sessioncount=sessioncount;
	 }
	 
	public void setDeliveryMode(String deliveryMode) {
		this.deliveryMode = deliveryMode;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setSessioncount(int sessioncount) {
		this.sessioncount = sessioncount;
	}
	public void setOut(String out) {
		this.out = out;
	}
	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setIn(String in) {
		this.in = in;
	}
	public void setDataAdapterBean(DataAdapterBean dataAdapterBean){
		this.dataAdapterBean=dataAdapterBean;
	}
	/**
	 * A negative count is written back as 0, e.g. -3 makes both the field and the result 0; zero
	 * and positive values pass through unchanged.
	 */
	public int getSessioncount() {
		if(sessioncount < 0)
			sessioncount = 0;
		return sessioncount;
	}
	public String getOut() {
		return out;
	}
	public String getNodeid() {
		return nodeid;
	}
	public String getDesc() {
		// Replaces null with an empty string in the field itself, so later reads also see "".
		if(desc==null){
			desc="";
		}
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getName() {
		return name;
	}
	public String getIn() {
		return in;
	}
	public DataAdapterBean getDataAdapterBean(){
		return this.dataAdapterBean;
	}
	public String getDeliveryMode() {
		return deliveryMode;
	}
	public String getLocation() {
		return location;
	}

    public void setProtocolBind(IProtocolBind protocolBind) {
        this.protocolBind = protocolBind;
    }

    public IProtocolBind getProtocolBind() {
        return protocolBind;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    public String getRouteType() {
        return routeType;
    }

    public String getAdapterTemplate() {
        return adapterTemplate;
    }

    public void setAdapterTemplate(String adapterTemplate) {
        this.adapterTemplate = adapterTemplate;
    }

    public void setNeedRouter(boolean needRouter) {
        this.needRouter = needRouter;
    }

    public boolean isNeedRouter() {
        return needRouter;
    }

    public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}

}
