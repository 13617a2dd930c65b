/*
 * Holds one applications.xml entry: its category, the main class mapped to it, and its config
 * path.
 */
package com.dc.esb.startup.standalone;

class LauncherUnit {
	
	String classname = null;
	
	String type = null;
	
	String configpath = null;
	
	LauncherUnit(String type, String classname, String configpath) {
		this.classname = classname;
		this.type = type;
		this.configpath = configpath;
		
	}
}
