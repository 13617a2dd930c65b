package com.dc.esb.container.protocol.sap;

import java.io.Serializable;
import java.util.Properties;

/**
 * The logon data of an SAP system: application server, system number, client and account.
 */
public class SAPBaseConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ashost;
	/**
	 * Kept as strings and passed on unchanged.
	 */
	private String sysnr;
	private String client;
	private String user;
	private String passwd;

	public String getAshost() {
		return ashost;
	}

	public void setAshost(String ashost) {
		this.ashost = ashost;
	}

	public String getSysnr() {
		return sysnr;
	}

	public void setSysnr(String sysnr) {
		this.sysnr = sysnr;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	/**
	 * The logon data as JCo destination properties; a new object on each call.
	 */
	public Properties getLogonPro() {
		// Example: with only ashost and sysnr set, the result holds just jco.client.ashost and
		// jco.client.sysnr.
		Properties p = new Properties();
		put(p, "jco.client.ashost", ashost);
		put(p, "jco.client.sysnr", sysnr);
		put(p, "jco.client.client", client);
		put(p, "jco.client.user", user);
		put(p, "jco.client.passwd", passwd);
		return p;
	}

	/**
	 * Properties is a Hashtable and rejects null values, so unset fields are left out of the
	 * result instead of failing.
	 */
	private static void put(Properties p, String key, String value) {
		if (value != null) {
			p.setProperty(key, value);
		}
	}

}
