package com.dc.esb.flowcontrol.impl;

/**
 * One flow-control dimension in the priority order: its name (several names joined by commas
 * for a combined dimension), its priority, whether it is in use, its type and its node. Beans
 * sort by priority, lowest number first; a priority that is not a number sorts by its text.
 */
public class DimensionBean implements Comparable<DimensionBean> {

	private String name;

	private String priority;

	private boolean available;

	private String type;

	/**
	 * Not set by the constructor; null until setNodeid is called.
	 */
	private String nodeid;

	public DimensionBean(String name, String priority, boolean available, String type) {
		this.name = name;
		this.priority = priority;
		this.available = available;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getPriority() {
		return priority;
	}

	public boolean isAvailable() {
		return available;
	}

	public String getType() {
		return type;
	}

	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public int compareTo(DimensionBean other) {
		try {
			// Numeric priorities compare as numbers, so "2" sorts before "10".
			return Integer.compare(Integer.parseInt(priority.trim()), Integer.parseInt(other.priority.trim()));
		} catch (NumberFormatException e) {
			// If either side is not a number, the untrimmed texts compare, so here "10" sorts
			// before "9".
			return String.valueOf(priority).compareTo(String.valueOf(other.priority));
		}
	}
}
