package com.dc.esb.container.protocol.sap.server;

import com.dc.esb.container.protocol.sap.server.function.FunctionDefinition;

import java.util.List;
import java.util.Properties;

/**
 * Settings for an SAP server connection plus the function definitions it exposes.
 */
public class SAPServerConfig {
	private String gwhost;

	private String gwserv;

	private String progid;

	private String trace;

	private String params;

	private String snc_myname;

	private String snc_qop;

	private String snc_lib;

	private String repDest;

	private String max_startup_delay;

	private String dsr;
	
	private List<FunctionDefinition> functionList;
	

	/**
	 * @return the gwhost
	 */
	public String getGwhost() {
		return gwhost;
	}

	/**
	 * @param gwhost
	 *            the gwhost to set
	 */
	public void setGwhost(String gwhost) {
		this.gwhost = gwhost;
	}

	/**
	 * @return the gwserv
	 */
	public String getGwserv() {
		return gwserv;
	}

	/**
	 * @param gwserv
	 *            the gwserv to set
	 */
	public void setGwserv(String gwserv) {
		this.gwserv = gwserv;
	}

	/**
	 * @return the progid
	 */
	public String getProgid() {
		return progid;
	}

	/**
	 * @param progid
	 *            the progid to set
	 */
	public void setProgid(String progid) {
		this.progid = progid;
	}

	/**
	 * @return the trace
	 */
	public String getTrace() {
		return trace;
	}

	/**
	 * @param trace
	 *            the trace to set
	 */
	public void setTrace(String trace) {
		this.trace = trace;
	}

	/**
	 * @return the params
	 */
	public String getParams() {
		return params;
	}

	/**
	 * @param params
	 *            the params to set
	 */
	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * @return the snc_myname
	 */
	public String getSnc_myname() {
		return snc_myname;
	}

	/**
	 * @param sncMyname
	 *            the snc_myname to set
	 */
	public void setSnc_myname(String sncMyname) {
		snc_myname = sncMyname;
	}

	/**
	 * @return the snc_qop
	 */
	public String getSnc_qop() {
		return snc_qop;
	}

	/**
	 * @param sncQop
	 *            the snc_qop to set
	 */
	public void setSnc_qop(String sncQop) {
		snc_qop = sncQop;
	}

	/**
	 * @return the snc_lib
	 */
	public String getSnc_lib() {
		return snc_lib;
	}

	/**
	 * @param sncLib
	 *            the snc_lib to set
	 */
	public void setSnc_lib(String sncLib) {
		snc_lib = sncLib;
	}

	/**
	 * @return the repDest
	 */
	public String getUnicode() {
		return repDest;
	}

	/**
	 * @param repDest
	 *            the repDest to set
	 */
	public void setRepDest(String repDest) {
		this.repDest = repDest;
	}

	/**
	 * @return the max_startup_delay
	 */
	public String getMax_startup_delay() {
		return max_startup_delay;
	}

	/**
	 * @param maxStartupDelay
	 *            the max_startup_delay to set
	 */
	public void setMax_startup_delay(String maxStartupDelay) {
		max_startup_delay = maxStartupDelay;
	}

	/**
	 * @return the dsr
	 */
	public String getDsr() {
		return dsr;
	}

	/**
	 * @param dsr
	 *            the dsr to set
	 */
	public void setDsr(String dsr) {
		this.dsr = dsr;
	}

	/**
	 * Builds JCo server properties from the fields; a null field is skipped, so the key is absent
	 * rather than empty. An empty string is still copied.
	 */
	public Properties getPropreties() {
		Properties properties = new Properties();

		if (gwhost != null)
			properties.setProperty("jco.server.gwhost", gwhost);
		if (gwserv != null)
			properties.setProperty("jco.server.gwserv", gwserv);
		if (progid != null)
			properties.setProperty("jco.server.progid", progid);

		if (trace != null) 
			properties.setProperty("jco.server.trace", trace);
		
		if (params != null)
			properties.setProperty("jco.server.params", params);

		if (snc_myname != null)
			properties.setProperty("jco.server.snc_myname",
					snc_myname);
		if (snc_qop != null)
			properties.setProperty("jco.server.snc_qop", snc_qop);
		if (snc_lib != null)
			properties.setProperty("jco.server.snc_lib", snc_lib);
		if (max_startup_delay != null)
			properties.setProperty("jco.server.max_startup_delay",
					max_startup_delay);
		if (dsr != null)
			properties.setProperty("jco.server.dsr", dsr);
		return properties;
	}

	/**
	 * The list is stored as given, not copied, so later changes by the caller show through.
	 */
	public void setFunctionList(List<FunctionDefinition> functionList) {
		this.functionList = functionList;
	}

	public List<FunctionDefinition> getFunctionList() {
		return functionList;
	}
	
}
