/*
 * Lazily created single holder of two VarResourceBundle wrappers, one over the view messages
 * bundle and one over the error messages bundle, plus a name-keyed map for bundles registered
 * later through addBundle.
 */
package com.dc.esb.monitor.impls.util;

import java.util.HashMap;
import java.util.ResourceBundle;

public class BundlesFactory {
	private VarResourceBundle msgBundle;
	private VarResourceBundle sysBundle;
	private static BundlesFactory instance;
	private HashMap<String,VarResourceBundle> map = new HashMap<String,VarResourceBundle>();

	private BundlesFactory(){
		// Both bundles load once, when getInstance first builds the object;
		// ResourceBundle.getBundle throws MissingResourceException for a base name it cannot find.
		setMsgBundle(new VarResourceBundle(ResourceBundle.getBundle("com.dc.esb.monitor.view.resources.messages")));
		setSysBundle(new VarResourceBundle(ResourceBundle.getBundle("com.dc.esb.monitor.impls.resources.errorMessages")));
	}
	private void setSysBundle(VarResourceBundle varResourceBundle) {
		sysBundle = varResourceBundle;
	}
	private void setMsgBundle(VarResourceBundle msgBundle) {
		this.msgBundle = msgBundle;
	}

	public void addBundle(String bundleName,VarResourceBundle msgBundle2){
		// Registering an existing name replaces the earlier bundle; getBundle returns null for
		// names never added.
		map.put(bundleName, msgBundle2);
	}
	public VarResourceBundle getBundle(String bundleName){
		return map.get(bundleName);
	}

	public VarResourceBundle getMsgBundle() {
		return msgBundle;
	}
	public VarResourceBundle getSysBundle() {
		return sysBundle;
	}
	public static BundlesFactory getInstance(){
		if(instance==null){
			instance = new BundlesFactory();
		}
		return instance;
	}


}
