/*
 * Filters the monitor targets held in a MonitorTargetContainer by a map of dimension arguments.
 * For each of the keys channel, channelSys, service, serviceSys and loop that are present in the
 * map, each target's dims string is compared against a five-part key joined by underscores. In
 * that key only the position for that argument carries its value, and every other position is #. A
 * target also matches when that value is replaced by all, which selects the total for that
 * dimension.
 */
package com.dc.esb.monitor.impls.client.monitor.impl;

import com.dc.esb.monitor.impls.client.monitor.MonitorTargetBean;
import com.dc.esb.monitor.impls.client.monitor.MonitorTargetContainer;
import com.dc.esb.monitor.impls.client.monitor.interfaces.IMonitorDimension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultMonitorDimensionImpl implements IMonitorDimension {
	/**
	 * Source of the targets scanned on each match call; set once by the constructor.
	 */
	private MonitorTargetContainer container;
	public DefaultMonitorDimensionImpl(MonitorTargetContainer _container) {
		this.container = _container;
	}
	@SuppressWarnings("unchecked")
	@Override
	public List<MonitorTargetBean> match(Map<String, String> args) {
		List<MonitorTargetBean> list = new ArrayList<MonitorTargetBean>();
		// Raw list, so each element is cast to MonitorTargetBean; a bean that fits several
		// argument keys is added once for each of them.
		List dimensionList = container.getDimension();
		for(Iterator it = dimensionList.iterator();it.hasNext();) {
			MonitorTargetBean bean = (MonitorTargetBean) it.next();
			String dims = bean.getDims().toString();
			//通道类型-对方系统id-服务id-对方服务id-循环层
			String channel = args.get("channel");
			if(channel != null) {
				// For channel HTTP this builds HTTP_#_#_#_#, and the fallback below builds
				// all_#_#_#_#.
				String dimensionName = channel+"_"+
										"#"+"_"+"#"+"_"+"#"+"_"+"#";
				if(dims.equals(dimensionName)) {
					list.add(bean);
				} else {
					//统计此通道下的总流量
					dimensionName = dimensionName.replaceAll(channel, "all");
					if(dims.equals(dimensionName)) {
						list.add(bean);
					}
				}
			}
			String channelSys = args.get("channelSys");
			if(channelSys != null) {
				String dimensionName = "#"+"_"+channelSys+"_"+"#"+
										"_"+"#"+"_"+"#";
				if(dims.equals(dimensionName)) {
					list.add(bean);
				} else {
					dimensionName = dimensionName.replaceAll(channelSys, "all");
					if(dims.equals(dimensionName)) {
						list.add(bean);
					}
				}
			}
			String service = args.get("service");
			if(service != null) {
				String dimensionName = "#"+"_"+"#"+"_"+service+"_"+"#"+"_"+"#";
				if(dims.equals(dimensionName)) {
					list.add(bean);
				} else {
					dimensionName = dimensionName.replaceAll(service, "all");
					if(dims.equals(dimensionName)) {
						list.add(bean);
					}
				}
			}
			String serviceSys = args.get("serviceSys");
			if(serviceSys != null) {
				String dimensionName = "#"+"_"+"#"+"_"+"#"+"_"+serviceSys+"_"+"#";
				if(dims.equals(dimensionName)) {
					list.add(bean);
				} else {
					dimensionName = dimensionName.replaceAll(serviceSys, "all");
					if(dims.equals(dimensionName)) {
						list.add(bean);
					}
				}
			}
			String loop = args.get("loop");
			if(loop != null) {
				String dimensionName = "#"+"_"+"#"+"_"+"#"+"_"+"#"+"_"+loop;
				if(dims.equals(dimensionName)) {
					list.add(bean);
				} else {
					dimensionName = dimensionName.replaceAll(loop, "all");
					if(dims.equals(dimensionName)) {
						list.add(bean);
					}
				}
			}
		}
		return list;
	}
}
