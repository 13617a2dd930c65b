/*
 * Holds one node parameter as name, value, description and type, where type "N" means static.
 * Equality uses only the name, so the list checks here use name matches to find duplicates and
 * required parameters. Required parameters for each node type are built once from NodeBean's
 * property names plus three shared entries, then cached in a static map keyed by the type string.
 */
package com.dc.esb.monitor.view.dualAsyn.node.nodeMng;

import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Param extends DataObject{
		
	private String value;
	private String type;
	private boolean requiredParam = false;
	/**
	 * Cache of required parameters per node type string, filled by getRequireParams and never
	 * cleared.
	 */
	private static Map<String, List<Param>> requireParamsmap = new HashMap<String, List<Param>>();
	
	public boolean isStatic(){
		return "N".equalsIgnoreCase(type);  
	}
	
	public Param(PropertyBean pb, boolean requiredParam){
		this(pb);
		this.requiredParam = requiredParam;
	}
	public Param(String name, boolean requiredParam) {
		this.name = name;
		this.requiredParam = requiredParam;
	}
	
	public Param(PropertyBean pb){
		this.name = pb.getName();
		this.description = pb.getDesc();
		this.value = pb.getValue();
		// Static properties map to "N" and all others to "Y", matching isStatic.
		this.type = pb.isStatic()? "N" : "Y";
	}
	
	public PropertyBean toPropertyBean(){
		return new PropertyBean(name, value, isStatic(), description);
	}
	
	
	public Param(){}
	public Param(String name, String description, String value, String type){
		this.name = name;
		this.description = description;
		this.value = value;
		this.type = type;
	}
	
	/**
	 * Wraps every property in the map and marks as required each one whose name is in the required
	 * list for type.
	 */
	public static List<Param> importPropertyBeanList(Map<String, PropertyBean> pbList, String type){
		Iterator<String> i = pbList.keySet().iterator();
		List<Param> params = new ArrayList<Param>();
		Param p;
		while(i.hasNext()){
			p = new Param(pbList.get(i.next()));
			if (getRequireParams(type).contains(p))
				p.setRequiredParam(true);
			params.add(p);
		}
		return params;
	}

	public void trim(){
		name = Util.trim(name);
		value = Util.trim(value);
		description = Util.trim(description);
	}
	
	
	
	/**
	 * Trims each row in place and returns the first error with its 1-based row number, or null
	 * when all rows pass. For names a, b, a the third row reports a duplicate name.
	 */
	public static String validateParamList(List params){
		ArrayList<Param> list = new ArrayList<Param>(params.size());
		for (int i=0; i<params.size(); i++){
			Param p = (Param)params.get(i);
			p.trim();
			if (Util.isNull(p.getName()))
				return "第"+(i+1)+"行，参数名称必填";
			if (list.contains(p))
				return "第"+(i+1)+"行，同名参数已存在";
			if (Util.isNull(p.getValue()))
				return "第"+(i+1)+"行，参数值必填";
			list.add(p);
		}
		return null;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRequiredParam() {
		return requiredParam;
	}
	public void setRequiredParam(boolean requiredParam) {
		this.requiredParam = requiredParam;
	}
	/**
	 * type must parse as an integer the first time it is seen, or parseInt throws. Later calls
	 * return the cached list.
	 */
	static public List<Param> getRequireParams(String type){ 
		List<Param> requireParams = requireParamsmap.get(type);
		if (requireParams==null){
			List<PropertyBean> ps = NodeBean.getPropNames(Integer.parseInt(type));
			requireParams = new ArrayList<Param>(ps.size());
			for (PropertyBean p: ps){
				requireParams.add(new Param(p,true));
			}
			//公共参数
			requireParams.add(new Param("inner.node.nodeid", true));
			requireParams.add(new Param("inner.deliverymode", true));
			requireParams.add(new Param("inner.sessioncount", true));
			
			requireParamsmap.put(type, requireParams);
		}
		return requireParams;
	}
	
	/**
	 * Compares names only; two nameless params are equal because both names are null.
	 */
	public boolean equals(Object obj){
		if (this == obj)
			return true;
		if (!(obj instanceof Param))
			return false;
		if (name == null)
			return name == ((Param)obj).getName();
		else
			return name.equals(((Param)obj).getName());
	}
	
}
