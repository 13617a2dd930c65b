/*
 * Default data-access hooks that do nothing: getAll returns null, and addNew and update report
 * false.
 */
package com.dc.esb.monitor.view;

import java.util.List;

public abstract class DataService {

	public List getAll() {
		return null;
	}

	public void delete(List deleteList) {

	}

	public boolean addNew(DataObject newObject) {
		return false;
	}

	public boolean update(DataObject newObject) {
		return false;
	}

}
