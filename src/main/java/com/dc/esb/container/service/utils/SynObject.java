/*
 * Holds a service data object, the original data and an embedded context, together with an atomic
 * flag that callers set through setAllSet to mark the object complete. The accessors only store
 * and return values, and nothing here checks that the other fields are filled before isAllSet
 * turns true.
 */
package com.dc.esb.container.service.utils;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SynObject {
	private IServiceDataObject data = null;
	private Object originalData = null;
	private IEmbeddedContext embedded = null;
	private AtomicBoolean allSet = new AtomicBoolean(false);
	
	//设置data
	public void setData(IServiceDataObject data){
		this.data = data;
	}
	//设置嵌入的上下文
	public void setEmbeddedContext(IEmbeddedContext embedded){
		this.embedded = embedded;
	}
	//返回data
	public IServiceDataObject getData(){
		return data;
	}
	//返回嵌入的上下文
	public IEmbeddedContext getEmbeddedContext(){
		return embedded;
	}
	//判断是否已全部设置
	public boolean isAllSet(){
		return allSet.get();
	}
	//设置是否已全部设置
	public void setAllSet(boolean allSet){
		this.allSet.set(allSet);
	}
	//获取原始数据
	public Object getOriginalData() {
		return originalData;
	}
	//设置原始数据
	public void setOriginalData(Object originalData) {
		this.originalData = originalData;
	}
}
