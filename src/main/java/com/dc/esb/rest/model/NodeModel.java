/*
 * Transfer form of a Node. The constructor copies a Node's values in, and morph2Node builds a new
 * Node back out. It fills route ids by type and merges the caller's params with type defaults from
 * NodeBean. routeIn and routeOut lack @Expose, so a Gson that skips unannotated fields omits them.
 */
package com.dc.esb.rest.model;

import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Node;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class NodeModel {
	@Expose
	private RouterInfo routerInfo;
	@Expose
	private String ip;
	@Expose
	private String port;
	@Expose
	private String type ;
	/**
	 * 节点名称
	 */
	@Expose
	protected String name;
	/**
	 * 节点描述
	 */
	@Expose
	protected String description;

	private String routeIn;
	private String routeOut;

	@Expose
	private String strType;

	@Expose
	private List<Param> params;
	
	/**
	 * routerInfo is not taken from the Node and stays null until setRouterInfo is called.
	 */
	public NodeModel(Node node){
		this.ip=node.getIp();
		this.port=node.getPort();
		this.name=node.getName();
		this.description=node.getDescription();
		this.strType=node.getStrType();
		this.params=node.getParams();
		this.type=node.getType();
		this.routeIn=node.getRouteInid();
		this.routeOut=node.getRouteOutid();
	}
	
	
	
	public String getRouteIn() {
		return routeIn;
	}



	public void setRouteIn(String routeIn) {
		this.routeIn = routeIn;
	}



	public String getRouteOut() {
		return routeOut;
	}



	public void setRouteOut(String routeOut) {
		this.routeOut = routeOut;
	}



	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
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

	

	public String getStrType() {
		return strType;
	}

	public void setStrType(String strType) {
		this.strType = strType;
	}

	public List<Param> getParams() {
		return params;
	}

	public void setParams(List<Param> params) {
		this.params = params;
	}

	public RouterInfo getRouterInfo() {
		return routerInfo;
	}

	public void setRouterInfo(RouterInfo routerInfo) {
		this.routerInfo = routerInfo;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public Node morph2Node() {
		Node node=new Node();
		node.setIp(ip);
		node.setPort(port);
		node.setName(name);
		node.setDescription(description);
		node.setType(type);
		// type must be non-null or this throws NullPointerException; only types "1", "2" and "4"
		// keep route ids, and every other type gets empty strings.
		if(type.equals("1") || type.equals("2")  || type.equals("4")){
			node.setRouteInid(getRouteIn());
			node.setRouteOutid(getRouteOut());
		}else{
			node.setRouteInid("");
			node.setRouteOutid("");
		}
		// Also requires type to parse as an integer, so a non-numeric type throws
		// NumberFormatException; each returned property becomes a Param built with true.
		List<PropertyBean> ps=NodeBean.getPropNames(Integer.parseInt(getType()));
		List<Param> defaultParam=new ArrayList<Param>();
		if(ps!=null && ps.size()>0){
			for(PropertyBean p:ps){
				defaultParam.add(new Param(p,true));
			}
		}
		
		
		// Defaults come first. A user param with the same name as a default takes that default's
		// place and is removed from params, which changes this object's list. If params is null,
		// this throws when there are defaults.
		for(int i=0;i<defaultParam.size();i++){
			Param o=defaultParam.get(i);
			for(Param n:params){
				if(n.getName().equals(o.getName())){
					defaultParam.set(i, n);
					params.remove(n);
					break;
				}
			}
		}
		// Example: defaults a,b and params b,x give a, the caller's b, then x. If params held two
		// entries named b, only the first replaces the default, and the second is appended after
		// x.
		defaultParam.addAll(params);
		node.setParams(defaultParam);
		return node;
	}

}
