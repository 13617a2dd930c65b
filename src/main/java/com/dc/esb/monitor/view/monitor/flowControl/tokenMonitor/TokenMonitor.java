/*
 * Backs a JSF page that lists token flow-control monitor results and shows the cluster details of
 * one row. init fetches rows from TestTokenMonitorPreloader.run with the current channelId,
 * serviceId and type, and both query and refresh go through it, so the filters must be set before
 * those actions fire. showCluserInfo reads the rows held in rs, so it sees whatever the last init
 * loaded. The ignore-status setting lives in the shared TokenMonitorParam singleton and decides
 * whether the page's ClockBean stays registered.
 */
package com.dc.esb.monitor.view.monitor.flowControl.tokenMonitor;

import com.dc.esb.container.launcher.preload.impl.TestTokenMonitorPreloader;
import com.dc.esb.flowcontrol.impl.monitor.MonitorResult;
import com.dc.esb.monitor.impls.service.TokenMonitorParam;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.monitor.beans.ClockBean;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

public class TokenMonitor {
	
	/**
	 * result is what the page reads; after init it and rs point to the same list, either the new
	 * rows or the previous ones.
	 */
	private List<MonitorResult> result=new ArrayList<MonitorResult>();
	private List<MonitorResult> rs=new ArrayList<MonitorResult>();
	private int pageSize = 10;
	public static final String CLOCK_BEAN_ID = "ClockBeanNode";
	public String channelId="";
	public String serviceId="";
	/**
	 * query sets "1" when both ids are empty and "2" otherwise; reset returns it to "1".
	 */
	public String type="1";
	
	public List<Param> params=new ArrayList<Param>();
	public List<String> clusterInfo=new ArrayList<String>();
	
	public TokenMonitor()
	{
		// Loads once on construction, with empty ids and type "1".
		init();
	}
	
	public void init()
	{
		// A null from the preloader leaves result holding the previous rows, and rs is pointed
		// back at those same rows.
		rs=TestTokenMonitorPreloader.run(channelId, serviceId, type);
		if(rs!=null){
			result=rs;
		}else{
			rs=result;
		}
	}
	
	public List<MonitorResult> getResult() {
		return result;
	}

	public void setResult(List<MonitorResult> result) {
		this.result = result;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List<String> getClusterInfo() {
		return clusterInfo;
	}

	public void setClusterInfo(List<String> clusterInfo) {
		this.clusterInfo = clusterInfo;
	}
	
	public String getIgnoreStatus() {
		// The value is inverted: "Y" means status is not ignored, matching setIgnoreStatus.
		return TokenMonitorParam.getInstance().isIgnoreStatus() ? "N" : "Y";
	}

	public void addRefreshClock() {
		ClockBean clock = (ClockBean) FacesUtils.getManagedBean(CLOCK_BEAN_ID);
		// Ignoring status takes the clock off; otherwise it is added, so a change of setting takes
		// effect at once.
		if (TokenMonitorParam.getInstance().isIgnoreStatus()) {
			clock.removeThis();
		} else {
			clock.addThis();
		}
	}

	public void removeClock() {
		ClockBean clock = (ClockBean) FacesUtils.getManagedBean(CLOCK_BEAN_ID);
		clock.removeThis();
	}
	public void setIgnoreStatus(String ignoreStatus) {
		// Only "Y" turns ignoring off; any other value, null included, turns it on.
		boolean isIgnoreStatus = !"Y".equals(ignoreStatus);
		TokenMonitorParam.getInstance().setIgnoreStatus(isIgnoreStatus);
		addRefreshClock();
	}

	public void refresh(ActionEvent e) {
		init();
	}
	
	public List<MonitorResult> getRs() {
		return rs;
	}

	public void setRs(List<MonitorResult> rs) {
		this.rs = rs;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void reset ()
	{
		setChannelId("");
		setServiceId("");
		setType("1");
	}
	
	public void query(ActionEvent e)
	{
		// A null id is not equal to "", so for example channelId null with serviceId "" gives type
		// "2".
		if("".equals(channelId)&&"".equals(serviceId))
		{
			setType("1");
		}
		else
		{
			setType("2");
		}
		init();
	}
	
	public void  channelIdChange(ValueChangeEvent e)
	{
		setChannelId(e.getNewValue().toString());
	}
	public void  serviceIdChange(ValueChangeEvent e)
	{
		setServiceId(e.getNewValue().toString());
	}

	public List<Param> getParams() {
		return params;
	}
	
	public void showCluserInfo(ActionEvent e)
	{ 
		// Cleared first so that repeated clicks do not pile up entries from earlier rows.
		this.params.clear();
		
		String channel=FacesUtils.getRequestParameter("paramChannelId");
		String service=FacesUtils.getRequestParameter("paramServiceId");
		Param p;
		
		// Every row of rs whose channel and service both match adds all its cluster entries, one
		// Param per entry with the key as type and the entry value as value.
		for(MonitorResult mr:rs)
		{
			if(mr.getChannel().equals(channel) && mr.getService().equals(service))
			{
				HashMap<String, String> cluster=mr.getCluster();
				for(Map.Entry entry:cluster.entrySet())
				{
					p=new Param();
					p.setType(entry.getKey().toString());
					p.setValue(entry.getValue().toString());
					
					params.add(p);
				}
			}
		}
		
	}
}
