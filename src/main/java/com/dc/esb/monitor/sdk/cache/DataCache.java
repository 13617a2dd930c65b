/*
 * Holds the one DataUnit of meters for a loop and passes each getter straight to it. switchData
 * replaces the unit with an empty one, so meters fetched afterwards start from zero. Maps or
 * meters obtained before the switch keep updating the old unit, which getData returned before the
 * swap.
 */
package com.dc.esb.monitor.sdk.cache;

import com.dc.esb.monitorApp.data.DataUnit;
import com.dc.esb.monitorApp.data.LoopMeter;
import com.dc.esb.monitorApp.data.Meter;

import java.util.Map;

public class DataCache {
	private DataUnit onceData;
	private String loopName;

	public DataCache(String loopName) {
		this.loopName = loopName;
		this.onceData = new DataUnit(loopName);
	}

	public LoopMeter getLoopMeter() {
		return this.onceData.getLoopMeter();
	}

	public Map<String, Meter> getChanelMeter() {
		return this.onceData.getChanelMeter();
	}

	public Map<String, Meter> getServiceMeter() {
		return this.onceData.getServiceMeter();
	}

	public Map<String, Meter> getServiceSysMeter() {
		return this.onceData.getServiceSysMeter();
	}

	public DataUnit getData() {
		return this.onceData;
	}

	public void switchData() {
		this.onceData = new DataUnit(loopName);
	}
}
