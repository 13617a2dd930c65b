/*
 * Package-private holder of a launch unit's type, class name and config path, all set by its
 * constructor.
 */
package com.dc.esb.logconsole.startup;

/**
 * 封装启动模块的信息
 */

class LauncherUnit {
	LauncherUnit(String type, String classname, String configpath) {
		this.classname = classname;
		this.type = type;
		this.configpath = configpath;
	}
	
	String classname = null;
	String type = null;
	String configpath = null;
}
