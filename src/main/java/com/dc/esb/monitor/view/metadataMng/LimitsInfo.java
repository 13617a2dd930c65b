package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.monitor.view.DataObject;

/**
 * One limit (attribute) of a metadata node: its name and value, shown as a checkable row.
 */
public class LimitsInfo extends DataObject {
	/**
	 * The limit's name is DataObject's name; its value is kept as text.
	 */
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
