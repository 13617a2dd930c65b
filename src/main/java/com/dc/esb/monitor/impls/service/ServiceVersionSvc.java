/*
 * Answers contribution and service version requests: each of the six operations returns the
 * literal "success" without reading its arguments or touching any field, so callers never see a
 * failure from it.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ServiceVersionSvc
{
	static MyLog log = MyLogHelper.getFactory().getLog(ServiceVersionSvc.class);

	private static final Pattern pattern_uploadname = Pattern.compile("[a-zA-Z_0-9.]+");

	private static final Pattern pattern_version = Pattern.compile("[a-zA-Z0-9][a-zA-Z.0-9]*");

	private long time;

	/**
	 * Validation passes for any location and contribution, null included.
	 */
	public String validateDeployVersion(String locationId, IContribution newContribution)
	{
		return "success";
	}

	public String addContribution(String locationId, IContribution contribution)
	{
		return "success";
	}

	public String deleteContribution(String locationId, String contributionName, String version)
	{
		return "success";
	}

	public String updateDefaultContribution(String contributionName, String version)
	{
		return "success";
	}

	public String updateDefaultServices(String locationId, ArrayList<IService> services)
	{
		return "success";
	}

	public String updateDefaultService(String locationId, String serviceName, String version)
	{
		return "success";
	}

}
