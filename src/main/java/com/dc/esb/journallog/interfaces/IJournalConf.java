/*
 * Holds one key constant whose value is locationName.
 */
package com.dc.esb.journallog.interfaces;

public interface IJournalConf {
	public static final String LOCATIONNAME="locationName";
}
