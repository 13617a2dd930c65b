package com.dc.esb.rest.model;


/**
 * An alarm of the monitor as the console stores it (JSON) and sends it to the containers, whose
 * UpdateMonitorTargetInvoker reads its type, target, value and dimensions.
 */
public class EmergencyBean {

	private String name;

	/**
	 * type, target, value and dims have no accessors in this class. Only JSON mapping or
	 * reflection reaches them.
	 */
	private String type;

	private String target;

	private String value;

	private Dimensions dims;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
