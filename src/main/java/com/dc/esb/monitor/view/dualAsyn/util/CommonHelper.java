/*
 * Holds one static, unsynchronized name for the currently selected dual-async location, which
 * starts as an empty string and has a plain getter and setter.
 */
package com.dc.esb.monitor.view.dualAsyn.util;

public class CommonHelper {
    public static String currentDualAsynLocationName="";
	/**
	 * @return the currentDualAsynLocationName
	 */
	public static String getCurrentDualAsynLocationName() {
		return currentDualAsynLocationName;
	}
	/**
	 * @param currentDualAsynLocationName the currentDualAsynLocationName to set
	 */
	public static void setCurrentDualAsynLocationName(String currentDualAsynLocationName) {
		CommonHelper.currentDualAsynLocationName = currentDualAsynLocationName;
	}

}
