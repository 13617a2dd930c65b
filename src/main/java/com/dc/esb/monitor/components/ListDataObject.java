package com.dc.esb.monitor.components;

import com.dc.esb.monitor.view.DataObject;

import java.io.Serializable;

/**
 * Base of the row objects that the console's page lists hold (data beans, message models): a
 * console data object (name, location, ID, check and new flags) that a list page can hold.
 */
public class ListDataObject extends DataObject implements Serializable {

	/**
	 * A fixed version so serialized rows stay readable while this class's fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Alias of setID(String) for callers that use the "id" property name.
	 */
	public void setId(String id) {
		setID(id);
	}
}
