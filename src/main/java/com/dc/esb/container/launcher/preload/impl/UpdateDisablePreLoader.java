/*
 * Fetches from the console the services and protocols marked disabled for this node and disables
 * them locally before startup. Unless esb.management is false, preload sends a getResourceControl
 * request with the node identity and container kind to the console address through
 * FileDownLoadUtils.sendCommand. It then parses the reply's protocols and services arrays and
 * hands them to disableProtocol and then disableService, which look up each project's manager.
 * Failures while decoding or applying the reply are printed and swallowed, so preload does not
 * throw for them.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.launcher.sarload.FileDownLoadUtils;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.renribex.impls.esb.ESBConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateDisablePreLoader extends AbstractPreLoader {

	private MyLog log = MyLogHelper.getFactory().getLog(
			UpdateDisablePreLoader.class);
	
	@Override
	public void preload() throws ConfigException {
		
		String management = ESBConfig.getConfig().getProperty("esb.management", "true");
		if(log.isDebugEnabled()){
			log.debug("开始查询被禁用的服务和协议:esb.management = " + management);
		}
		// The property defaults to true and is compared ignoring case, so FALSE or False also skip
		// the whole lookup.
		if(management != null && management.equalsIgnoreCase("false"))
		{
			return;
		}
		JSONObject json = new JSONObject();
		json.put("invokeService", "getResourceControl");
		String currentNode = ESBConfig.getConfig().getProperty("identify.node");
		json.put("node", currentNode);
		int nodeType = ESBConfig.getConfig().getNodeType();
		String nodeStr = "";
		// Node type 1 sends local_in and 2 sends local_out; any other type sends an empty
		// container name.
		switch (nodeType) {
		case 1:
			nodeStr = "local_in";
			break;
		case 2:
			nodeStr = "local_out";
			break;
		default:
			break;
		}
		json.put("container", nodeStr);
		String vipAddr = ESBConfig.getConfig().getProperty("esb.console.vipAddr");
		byte[] result = FileDownLoadUtils.sendCommand(vipAddr, json);
		
		try {
			String jsonResult = new String(result, "utf-8");
			if(jsonResult == null || jsonResult.trim().length() == 0)
			{
				return ;
			}
			if(log.isDebugEnabled()) {
				log.debug("禁用的服务/协议包括:" + jsonResult);
			}
			JSONObject resultParam = new JSONObject(jsonResult);
			// getJSONArray throws when a key is missing, and both arrays are read before either is
			// applied, so a reply lacking services disables no protocols either.
			JSONArray protocolObj = resultParam.getJSONArray("protocols");
			JSONArray svcObj = resultParam.getJSONArray("services");
			disableProtocol(protocolObj);
			disableService(svcObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void disableService(JSONArray svcObj) {
		if(svcObj == null || svcObj.length() == 0) {
			return;
		}
		// An exception on any entry stops the loop and leaves later entries enabled, because it is
		// caught only in preload.
		for(int index = 0;index < svcObj.length();index++) {
			JSONObject obj = svcObj.getJSONObject(index);
			// Service entries name their project under projectSec, while protocol entries use
			// project.
			String projectName = obj.getString("projectSec");
			String serviceid = obj.getString("serviceid");
			LscServiceManager svcManager = (LscServiceManager) LscManagerContainer.getInstance().getServiceFactory(projectName).getServiceManager();
			svcManager.disableService(serviceid);
		}
	}
	
	private void disableProtocol(JSONArray protocolObj) {
		if(protocolObj == null || protocolObj.length() == 0) {
			return;
		}
		for(int index = 0;index < protocolObj.length();index++) {
			JSONObject obj = protocolObj.getJSONObject(index);
			String projectName = obj.getString("project");
			String protocolID = obj.getString("protocolid");
			ProtocolConfigManager sm = ProtocolManagerContainer.getInstance().getProtocolConfigManager(projectName);
			sm.disable(protocolID);
		}
	}

}
