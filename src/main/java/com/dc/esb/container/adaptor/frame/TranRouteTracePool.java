/*
 * Keeps, for each transaction, a context and its service data object keyed by the context's "uuid"
 * value, so code on the same thread can fetch them without being handed them. save stores the pair
 * and records the key in a thread-local. getCurrentContext and getCurrentSDO read that key back,
 * and remove drops both entries and clears the thread's key. One shared instance comes from
 * getInstance, and when tracing is off save, the getters and remove return null or do nothing.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.launcher.ContainerLauncherMode;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.Hashtable;

public class TranRouteTracePool {
	
	private static final MyLog log = MyLogHelper.getFactory()
			.getLog(TranRouteTracePool.class);
	//保存本实例的引用
	private static TranRouteTracePool instance;
	//是否启用route跟踪功能 (生产模式下不可启用)
	private boolean enabled;
	//跟踪上下文table，key值: context 的 "uuid" 域的值，value: context 上下文
	private Hashtable<String, IBaseContext> contextTable;
	//跟踪sdo的table，key值: context 的 "uuid" 域的值，value: sdo 对象
	private Hashtable<String, IServiceDataObject> dataTable;
	//存放当前线程的 key 值（context 的 "uuid" 域的值）
	private ThreadLocal<String> keyData;
	
	/**
	 * 构造函数
	 */
	private TranRouteTracePool(){
		if(ContainerLauncherMode.getInstance().isProductMode()){
			this.setEnabled(false);
		}else{
			this.setEnabled(true);
		}
		this.contextTable = new Hashtable<String, IBaseContext>();
		this.dataTable = new Hashtable<String, IServiceDataObject>();
	}
	
	/**
	 * 获取本实例的引用
	 */
	public static TranRouteTracePool getInstance(){
		// Double-checked locking means only callers that find instance null synchronize, and the
		// constructor runs once.
		if(instance == null){
			synchronized(TranRouteTracePool.class){
				if(instance == null){
					instance = new TranRouteTracePool();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 配置是否启用route的跟踪功能
	 */
	public void setEnabled(boolean enabled){
		// In product mode the requested value is ignored and an error is logged, so the enabled
		// field keeps its earlier value.
		if(ContainerLauncherMode.getInstance().isProductMode()){
			log.error("ERROR.UnabledChangedInProductionMode");
			enabled=false;
			return;
		}
		this.enabled = enabled;
	}

	/**
	 * 当前状态是否为启用状态 
	 */
	public boolean isEnabled(){
		return this.enabled;
	}
	
	/**
	 * 保存 context 及 相应的 sdo 对象到缓存中
	 */
	public String save(IBaseContext context, IServiceDataObject data){
		if(!this.isEnabled()){
			return null;
		}
		if(data == null && context == null){
			return null;
		}
		String key = this.generateKeyData(context, data);
		if(key == null){
			return null;
		}
		// A save without data removes any earlier sdo under the same uuid, so getCurrentSDO cannot
		// return a previous one.
		if(data != null){
			this.dataTable.put(key, data);
		}else{
			this.dataTable.remove(key);
		}
		this.contextTable.put(key, context);
		return key;
	}
	
	/**
	 * 生成保存数据的键值: 为 context 的 "uuid" 域的值，并记录到当前线程
	 */
	private String generateKeyData(IBaseContext context, IServiceDataObject data){
		if(context == null){
			return null;
		}
		if(this.keyData == null){
			this.keyData = new ThreadLocal<String>();
		}
		// If getDelocalizedValue returns null, concatenation with "" yields the key "null", and
		// all such contexts share it.
		String value = "" + context.getDelocalizedValue("uuid");
		this.keyData.set(value);
		return value;
	}
	
	/**
	 * 获取当前线程的 context 对象
	 */
	public IBaseContext getCurrentContext(){
		if(!this.isEnabled() || this.keyData == null){
			return null;
		}
		// A thread that never stored a key here gets null from the thread-local, hence the null
		// check.
		String key = this.keyData.get();
		if(key != null){
			return this.contextTable.get(key);
		}
		return null;
	}
	
	/**
	 * 获取当前线程的 sdo 对象
	 */
	public IServiceDataObject getCurrentSDO(){
		if(!this.isEnabled() || this.keyData == null){
			return null;
		}
		String key = this.keyData.get();
		if(key != null){
			return this.dataTable.get(key);
		}
		return null;
	}
	
	/**
	 * 移除当前服务 context 对象 、 sdo 对象
	 * @param context 当前服务上下文对象
	 * @param data 当前服务sdo对象
	 */
	public void remove(IBaseContext context, IServiceDataObject data){
		if(!this.isEnabled() || context == null){
			return ;
		}
		// The key is recomputed from the context, so both table entries go for that uuid, but
		// keyData.remove clears only the calling thread's key.
		String keyData = this.generateKeyData(context, data);
		this.contextTable.remove(keyData);
		this.dataTable.remove(keyData);
		this.keyData.remove();
	}
}
