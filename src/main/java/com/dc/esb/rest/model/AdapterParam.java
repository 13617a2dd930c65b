package com.dc.esb.rest.model;

import com.dc.esb.monitor.view.CommonValidator;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * @category 注释：适配器实体化模型类
 *
 */
public class AdapterParam
{
	@Expose
	private String id;
	@Expose
	private String adapterType;
	
	
	@Expose
	private boolean forcedExec;		//强制执行：true/false
	@Expose
	private List<AdapterAttribute> attribute;
	
	
	/**
	 * @return id 方法： 获取适配器id
	 */
	public String getId()
	{
		return id;
	}
	/**
	 * @param id 方法： 设置适配器id
	 */
	public void setId(String id)
	{
		this.id = id;
	}
	
	
	/**
	 * @return forcedExec 方法： 获取是否强制执行
	 */
	public boolean isForcedExec()
	{
		return forcedExec;
	}
	/**
	 * @param forcedExec 方法：设置是否强制执行
	 */
	public void setForcedExec(boolean forcedExec)
	{
		this.forcedExec = forcedExec;
	}
	
	
	
	/**
	 * @return attribute 方法：获取适配器参数
	 */
	public List<AdapterAttribute> getAttribute()
	{
		return attribute;
	}
	/**
	 * @param attribute 方法：设置适配器参数
	 */
	public void setAttribute(List<AdapterAttribute> attribute)
	{
		this.attribute = attribute;
	}
	
	
	/** 方法：设置 adapterType 
	 * @param adapterType 
	 */
	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}
	/** 方法：获取 adapterType 
	 * @return String 
	 */
	public String getAdapterType() {
		return adapterType;
	}
	
	
	
	/**
	 * Fails if id or adapterType is null or empty, or contains '|' or ','. Those characters are
	 * the separators in the adapters string built by AdapterModel.
	 */
	public String getAdatpers() throws Exception{//id|forcedExec|adapterType
		if(!CommonValidator.isNull(id) && !CommonValidator.isNull(forcedExec) && !CommonValidator.isNull(adapterType)){
			if(id.contains("|") || adapterType.contains("|"))
				throw new Exception("flow 参数中不能包含'|'");
			if(id.contains(",") || adapterType.contains(","))
				throw new Exception("flow 参数中不能包含','");
			
			return id+"|"+forcedExec+"|"+adapterType;
		}else{
			throw new Exception("flow 参数中有空值或参数缺失");
		}			
	}
}
