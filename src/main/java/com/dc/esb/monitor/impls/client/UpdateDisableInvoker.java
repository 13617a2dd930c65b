/*
 * Disables the protocols and services listed in a UTF-8 JSON body. When CooperativeCount reports
 * needReload, it then re-parses the packages listed in configs/common_conf/desc.xml under the
 * deploy path. Protocols are disabled first through each project's ProtocolConfigManager, then
 * services through each project's LscServiceManager. Any exception returns FAILED, and disables
 * already done stay in effect.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.launcher.sarload.impl.AttachMentSarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.startup.standalone.CooperativeCount;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateDisableInvoker extends AbstractAutoRunInvoker{
	
	
	private MyLog log = MyLogHelper.getFactory().getLog(UpdateDisableInvoker.class);
	
	private static final String rootPath = 
    		System.getProperty("com.dc.esb.deploy_path")
    		+ File.separatorChar + "configs" 
    		+ File.separatorChar +  "common_conf";

	
	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		try{
			String jsonResult = new String(body,"utf-8");
			if(jsonResult==null || jsonResult.trim().length() == 0){
				//如果没有数据，直接返回，不进行加载
				return ICompInvoker.FAILED;
			}
			
			if(log.isDebugEnabled()){
				log.debug("禁用的服务/协议包括:" + jsonResult);
			}
			//进行协议和服务的停用
			JSONObject resultParam = new JSONObject(jsonResult);
			// getJSONArray throws when either key is absent, so both arrays must be present even
			// if empty. An empty array is then skipped by the helpers.
			JSONArray protocolObj = resultParam.getJSONArray("protocols");
			JSONArray svcObj = resultParam.getJSONArray("services");
			disableProtocol(protocolObj);
			disableService(svcObj);
			if(CooperativeCount.getInstance().needReload()){
				//需要进行重新加载配置文件
				File rootFile = new File(rootPath);
				File descFile = new File(rootFile,"desc.xml");
				if(descFile.exists()){
					//定义解析器并且加载
					AttachMentSarParser parser = new AttachMentSarParser();
					SAXReader reader = new SAXReader();
					Element doc;
					try {
						// Each package element's name attribute is resolved against common_conf
						// and parsed in document order. A malformed desc.xml is only printed, and
						// the call still returns SUCCESS.
						doc = reader.read(descFile).getRootElement();
						List<Element> childs = doc.elements("package");
						for(Element el:childs){
							String fileName = el.attributeValue("name");
							parser.parse(new File(rootFile,fileName));
						}
						
					} catch (DocumentException e) {
						e.printStackTrace();
					}
				}else{
					if(log.isDebugEnabled()){
						log.debug("描述文件：" + descFile + "不存在");
					}
				}
			}	
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("获取服务/协议禁用信息失败", e);
			}
			return ICompInvoker.FAILED;
		}
		return ICompInvoker.SUCCESS;
	}
	
	
	
	private void disableService(JSONArray svcObj){
		if(svcObj == null || svcObj.length() == 0){
			return;
		}
		for(int index = 0; index < svcObj.length(); index++){
			JSONObject obj = svcObj.getJSONObject(index);
			// Services read the project from "projectSec" while protocols use "project". The cast
			// to LscServiceManager is what gives access to disableService.
			String projectName = obj.getString("projectSec");
			String serviceid = obj.getString("serviceid");
			LscServiceManager svcManager = (LscServiceManager)LscManagerContainer.getInstance().getServiceFactory(projectName).getServiceManager();
			svcManager.disableService(serviceid);		
		}
	}
	
	private void disableProtocol(JSONArray protocolObj){
		if(protocolObj == null || protocolObj.length() == 0){
			//没有需要更新的协议信息，直接返回
			return;
		}
		for(int index = 0;index < protocolObj.length(); index++){
			JSONObject obj = protocolObj.getJSONObject(index);
			String projectName = obj.getString("project");
			String protocolID = obj.getString("protocolid");
			ProtocolConfigManager sm = ProtocolManagerContainer.getInstance().getProtocolConfigManager(projectName);
			sm.disable(protocolID);
		}
	}
}
