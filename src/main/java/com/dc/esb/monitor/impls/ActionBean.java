package com.dc.esb.monitor.impls;

import java.util.ArrayList;
import java.util.List;

/**
 * A command to run at one or more locations, with the source object it carries.
 */
public class ActionBean<T> {

	private String command;
	private String actionType;
	private List<String> locationList;
	private T source;

	/**
	 * Leaves locationList null until it is set.
	 */
	public ActionBean() {
	}

	/**
	 * One action for one location: the command, the source it carries and its protocol type
	 * (the action type the queue groups by).
	 */
	public ActionBean(String command, String location, T source, String actionType) {
		this.command = command;
		// A new mutable list holding the one location. setLocationList replaces it with the
		// caller's list itself.
		this.locationList = new ArrayList<String>();
		this.locationList.add(location);
		this.source = source;
		this.actionType = actionType;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public List<String> getLocationList() {
		return locationList;
	}

	public void setLocationList(List<String> locationList) {
		this.locationList = locationList;
	}

	public T getSource() {
		return source;
	}

	public void setSource(T source) {
		this.source = source;
	}
}
