package com.renribex.impls.esb.admin;

import com.renribex.interfaces.esb.admin.IManageComponent;

/**
 * Hands out the one admin manager of the application; it is created on first use.
 */
public class ManagerFactory {

	private static IManageComponent manager;

	/**
	 * Synchronized so that threads racing on first use all get the same manager.
	 */
	public static synchronized IManageComponent getManager() {
		if (manager == null) {
			manager = new ManageComponent();
		}
		return manager;
	}
}
