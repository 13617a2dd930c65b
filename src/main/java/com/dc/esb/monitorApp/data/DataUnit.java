package com.dc.esb.monitorApp.data;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One buffer of monitor data of a loop: the loop's own meter and the meters by channel system,
 * service and service system. toJsonString is what the monitor application reads.
 */
public class DataUnit {

	/**
	 * Creation time in milliseconds, set once when the buffer is made and serialized with it.
	 */
	private long time = System.currentTimeMillis();

	private LoopMeter loopMeter;

	/**
	 * Concurrent maps let meters be added while other threads update the unit or serialize it.
	 */
	private Map<String, Meter> chanelMeter = new ConcurrentHashMap<String, Meter>();

	private Map<String, Meter> serviceMeter = new ConcurrentHashMap<String, Meter>();

	private Map<String, Meter> serviceSysMeter = new ConcurrentHashMap<String, Meter>();

	public DataUnit(String loopName) {
		this.loopMeter = new LoopMeter(loopName);
	}

	public LoopMeter getLoopMeter() {
		return loopMeter;
	}

	public Map<String, Meter> getChanelMeter() {
		return chanelMeter;
	}

	public Map<String, Meter> getServiceMeter() {
		return serviceMeter;
	}

	public Map<String, Meter> getServiceSysMeter() {
		return serviceSysMeter;
	}

	public long getTime() {
		return time;
	}

	public String toJsonString() {
		// Gson writes every field, including time and the three maps keyed by name.
		return new Gson().toJson(this);
	}
}
