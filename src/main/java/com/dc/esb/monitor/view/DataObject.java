/*
 * Base object for table rows, holding selection, new and read-only flags alongside name, location,
 * description, ID and group ids. When Gson is built to require @Expose, only name, location,
 * description and ID appear in its output. Static helpers pick the checked rows out of raw lists,
 * and clone copies state into a fresh or caller-supplied instance.
 */
package com.dc.esb.monitor.view;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class DataObject implements Comparable, Cloneable {

	public DataObject() {
	}

	protected boolean check = false;

	protected boolean newguy = false;

	protected boolean readonly = false;

	@Expose
	protected String name;
	@Expose
	protected String location;

	@Expose
	protected String description;

	@Expose
	protected String ID;

	protected String nodeid;
	// 节点组id
	protected String projectid;

	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}

	@Override
	public DataObject clone() {
		return clone(new DataObject());
	}

	/**
	 * Subclasses can pass their own instance to reuse this copying; nodeid is not copied, so the
	 * target keeps its own nodeid.
	 */
	public DataObject clone(DataObject newObject) {
		newObject.ID = ID;
		newObject.check = check;
		newObject.name = name;
		newObject.newguy = newguy;
		newObject.readonly = readonly;
		newObject.location = location;
		newObject.description = description;
		newObject.projectid = projectid;
		return newObject;

	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isNewguy() {
		return newguy;
	}

	/**
	 * isNotNewguy and getNotNewguy both return the negated flag, so either accessor style finds
	 * it.
	 */
	public boolean isNotNewguy() {
		return !isNewguy();
	}

	public boolean getNotNewguy() {
		return !isNewguy();
	}

	public void setNewguy(boolean newguy) {
		this.newguy = newguy;
	}

	public int compareTo(Object o) {
		// Orders by name; both names must be non-null, and o must be a DataObject or the cast
		// fails.
		return this.getName().compareTo(((DataObject) o).getName());
	}

	/**
	 * The list is raw, so each element must be a DataObject; checked ones come back in list order.
	 */
	public static List<DataObject> getCheckList(List dataObjectList) {
		List<DataObject> l = new ArrayList<DataObject>();
		for (int i = 0; i < dataObjectList.size(); i++) {
			DataObject d = (DataObject) dataObjectList.get(i);
			if (d.isCheck()) {
				l.add(d);
			}
		}
		return l;
	}

	public static List<String> getCheckNameList(List dataObjectList) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < dataObjectList.size(); i++) {
			DataObject d = (DataObject) dataObjectList.get(i);
			if (d.isCheck()) {
				l.add(d.getName());
			}
		}
		return l;
	}

	public String validate() {
		return null;
	}

	public String getID() {
		return ID;
	}

	public String getId() {
		return getID();
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setID(String id) {
		ID = id;
	}

	/**
	 * Alias of setID(String) for callers that use the "id" property name.
	 */
	public void setId(String id) {
		setID(id);
	}

}
