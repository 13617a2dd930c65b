/*
 * Standard JMX management interface for checking credentials and changing a password.
 */
package com.dc.esb.container.router.noroutermode.console;

public interface AuthenticateMBean {

	public abstract boolean checking(String userName, String password);

	public abstract boolean resetPassword(String userName, String oldPW,
			String newPW);
}
