package com.dc.esb.monitor.impls.client.monitor;


/**
 * One monitor target's type, value, target, name and dims; a plain holder that checks no field.
 */
public class MonitorTargetBean {

	private String type;
	private String value;
	private String target;
	private String name;
	private MonitorDimsBean dims;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MonitorDimsBean getDims() {
		return dims;
	}

	public void setDims(MonitorDimsBean dims) {
		this.dims = dims;
	}
}
