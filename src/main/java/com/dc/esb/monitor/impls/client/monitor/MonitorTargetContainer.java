/*
 * Process-wide cache of monitor targets, held both as an insertion-ordered list and as a
 * name-keyed map; add and delete update both under the instance lock. getDimensionTarget puts the
 * requested dimensions into a map and returns the result of an IMonitorDimension matcher's match
 * on it. The matcher is either a DefaultMonitorDimensionImpl given this container or the class
 * named by the dimension.impl setting.
 */
package com.dc.esb.monitor.impls.client.monitor;

import com.dc.esb.monitor.impls.client.monitor.impl.DefaultMonitorDimensionImpl;
import com.dc.esb.monitor.impls.client.monitor.interfaces.IMonitorDimension;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 功能：对监控目标进行缓存,进行一个监控目标的管理。
 */
public class MonitorTargetContainer {

	/** 成员：单例 */
	private static MonitorTargetContainer instance = null;
	
	/** 成员：存放监控对象的列表对象 */
	private List<MonitorTargetBean> list = null;
	
	/** 成员：名称到监控对象的映射 */
	private ConcurrentHashMap<String, MonitorTargetBean> name2Dimension = null;
	
	/** 成员：维度匹配实现类的配置项 */
	private static final String DIMENSIONIMPL = "dimension.impl";
	
	/** 功能：初始化参数 */
	private MonitorTargetContainer() {
		list = new ArrayList<MonitorTargetBean>();
		name2Dimension = new ConcurrentHashMap<String, MonitorTargetBean>();
	}

	/** 功能：得到一个单例 */
	public static MonitorTargetContainer getInstance() {
		// The check is repeated inside the class lock so that concurrent first callers end up with
		// a single instance.
		if (instance == null) {
			synchronized (MonitorTargetContainer.class) {
				if (instance == null) {
					instance = new MonitorTargetContainer();
				}
			}
		}
		return instance;
	}

	/** 功能：向列表中（即缓存中）添加监控对象 */
	public void addTarget(MonitorTargetBean bean) {
		synchronized (this) {
			// A second bean with an existing name overwrites the map entry, but both beans stay in
			// the list; addElement avoids this by deleting by name first.
			list.add(bean);
			name2Dimension.put(bean.getName(), bean);
		}
	}
	
	/**  功能：从缓存中删除指定的信息 */
	public void delTarget(String name) {
		synchronized (this) {
			MonitorTargetBean dimension = name2Dimension.remove(name);
			// Only the bean currently mapped to name is removed from the list, matched by equals;
			// if the name has no mapping, nothing changes.
			if ((dimension != null) && list.contains(dimension)) {
				list.remove(dimension);
			}
		}
	}

	/**   功能：返回list */
	public List getDimension() {
		// Returns a copy of the list taken under the lock.
		synchronized (this) {
			return new ArrayList<MonitorTargetBean>(list);
		}
	}
	
	/**
	 * 功能：  根据维度去判断是否包含这些元素
	 * 并将符合条件的记录返回<br>
	 */
	public List<MonitorTargetBean> getDimensionTarget(
	      String channel, String channelSys,
	      String service, String serviceSys, 
	      String loop) {
	    Map<String, String> args = new HashMap<String, String>();
	    args.put(ElementOperationUtils.CHANNEL, channel);
	    // HashMap accepts null values, so the channel and service keys are always present,
	    // possibly mapped to null, while channelSys, serviceSys and loop appear only when
	    // non-null.
	    if(channelSys != null)
	    {
	        args.put(ElementOperationUtils.CHANNELSYS, channelSys);
	    }
	    args.put(ElementOperationUtils.SERVICE, service);
	    if(serviceSys != null)
	    {
	        args.put(ElementOperationUtils.SERVICESYS, serviceSys);
	    }
	    if(loop != null)
	    {
	        args.put(ElementOperationUtils.LOOP, loop);
	    }
	    
        // The setting is read on every call and a new matcher is built each time; a configured
        // class needs a public no-argument constructor and is not given this container.
        String impl = ESBConfig.getConfig().getProperty(
                DIMENSIONIMPL);
        IMonitorDimension monitor = null;
        
        if (impl == null || impl.trim().length() == 0) {
            monitor = new DefaultMonitorDimensionImpl(this);
        } else {
            try {
                monitor = (IMonitorDimension) Class.forName(impl)
                        .newInstance();
            } catch (Exception e) {
                // If loading or instantiating the class fails, the error is only printed and
                // monitor stays null, so the match call below throws NullPointerException.
                e.printStackTrace();
            }
        }
        
	    return monitor.match(args);
	}
}
