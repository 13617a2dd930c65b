/*
 * Plain bean describing a route: its inbound and outbound MyPAddress, a delivery mode and a
 * session count, with every field marked @Expose for Gson.
 */
package com.dc.esb.rest.model;

import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.google.gson.annotations.Expose;

public class RouterInfo {
	@Expose
	private MyPAddress routein;
	@Expose
	private MyPAddress routeout;
	@Expose
	private String deliverymode;
	/**
	 * Being a primitive int, this reads as 0 when never set and is never null.
	 */
	@Expose
	private int sessioncount;
	public String getDeliverymode() {
		return deliverymode;
	}
	public void setDeliverymode(String deliverymode) {
		this.deliverymode = deliverymode;
	}
	public int getSessioncount() {
		return sessioncount;
	}
	public void setSessioncount(int sessioncount) {
		this.sessioncount = sessioncount;
	}
	public MyPAddress getRoutein() {
		return routein;
	}
	public void setRoutein(MyPAddress routein) {
		this.routein = routein;
	}
	public MyPAddress getRouteout() {
		return routeout;
	}
	public void setRouteout(MyPAddress routeout) {
		this.routeout = routeout;
	}
}
