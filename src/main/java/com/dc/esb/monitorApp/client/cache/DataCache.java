/*
 * Holds one shared DataUnit buffer of loop, channel, service and service-system meters, created
 * when the class loads. Callers read meters through the getters and call switchData to swap in a
 * fresh buffer. A DataUnit obtained earlier through getData keeps its values after the swap.
 */
package com.dc.esb.monitorApp.client.cache;

import com.dc.esb.monitorApp.data.DataUnit;
import com.dc.esb.monitorApp.data.LoopMeter;
import com.dc.esb.monitorApp.data.Meter;
import com.renribex.impls.esb.ESBConfig;

import java.util.Map;

/**
 * ESB内存数据存储类，用于临时存放应用状态、TPS、资源状态等信息，形成静态缓冲池，
 * 数据存储与内存中，该类是个单例的类型，提供getXXX(数据列表)等方法
 */
public class DataCache {
	private static DataCache cache = new DataCache();
	
	private DataCache() {
	}
	
	private String nodeName = ESBConfig.getConfig().getProperty("identify.node");
	private String ip = ESBConfig.getConfig().getProperty("cluster.identify");
	/**
	 * Field initializers run in textual order inside the constructor, so nodeName and ip are
	 * already set here. Placed above them, this would concatenate two nulls.
	 */
	private String loopName = nodeName+"-"+ip;
	
	private DataUnit onceData = new DataUnit(loopName);
	
	public static DataCache instance() {
		return cache;
	}	
	
	public LoopMeter getLoopMeter() {
		return onceData.getLoopMeter();
	}
	
	public Map<String, Meter> getChanelMeter() {
		return onceData.getChanelMeter();
	}
	
	public Map<String, Meter> getServiceMeter() {
		return onceData.getServiceMeter();
	}
	
	public Map<String, Meter> getServiceSysMeter() {
		return onceData.getServiceSysMeter();
	}
	
	public DataUnit getData() {
		return onceData;
	}
	
	/**
	 * 切换缓冲池 
	 */
	public void switchData() {
		// The buffer is replaced rather than cleared, and the new DataUnit gets the same loop
		// name.
		onceData = new DataUnit(loopName);
	}
}
