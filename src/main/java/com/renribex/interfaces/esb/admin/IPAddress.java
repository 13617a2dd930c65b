/*
 * Physical address view that exposes a URL and a name, with an ID that can be read and reassigned.
 */
package com.renribex.interfaces.esb.admin;

public abstract interface IPAddress {
	public abstract String getUrl();

	public abstract String getName();

	public abstract void setID(String paramString);

	public abstract String getID();
}
