/*
 * Reads a UTF-8 JSON message that lists microservice endpoints and adds connections for each one
 * to the runtime connector bound to its system. For each entry, getReqProtocolId turns the system
 * name into a protocol ID through ProtocolIdentifyManager, and ProtocolManagerContainer supplies
 * the live connector. Only a MicroServiceClientConnector accepts the ip, port and connection
 * count. A failed entry is logged and skipped so the rest still load, but it makes the overall
 * result FAILED.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.protocol.microservice.client.MicroServiceClientConnector;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadMicroServiceProtocolInvoker extends AbstractAutoRunInvoker {
	
	private static final MyLog log =MyLogHelper.getFactory().getLog(LoadMicroServiceProtocolInvoker.class);

	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		
		JSONObject jsonobj = null;
		try {
			String json = new String(body,"utf-8");
			
			if(json == null || "".equals(json)){
				log.warn("收到的报文为空");
				return ICompInvoker.SUCCESS;
			}
			jsonobj = new JSONObject(json);
			// A missing or JSON-null microServiceConnectList counts as nothing to do and returns
			// SUCCESS, not FAILED.
			if(jsonobj.isNull("microServiceConnectList")){
				log.warn("收到的json报文为空");
				return ICompInvoker.SUCCESS;
			}
		} catch (Exception e) {
			log.error("解析json报文异常，加载微服务协议失败",e);
			return ICompInvoker.FAILED;
		}
		// Key lookups from here on are outside the try block, so an entry missing a field such as
		// microServicePort throws JSONException out of autoRun instead of marking the result
		// FAILED.
		JSONArray jsonarray = jsonobj.getJSONArray("microServiceConnectList");
		
		boolean isSuccess = true;
		for(int i = 0;i<jsonarray.length();i++){
			
			JSONObject obj = jsonarray.getJSONObject(i);
			
			String systemName = obj.getString("microServiceSystemName");
			String protocolId = getReqProtocolId(systemName);
			if(protocolId == null){
				log .error("无法获取系统"+systemName+"绑定的接出协议ID,更新微服务协议失败！");
				isSuccess = false;
				continue;
			}
			IConnector connect = ProtocolManagerContainer.getInstance().getRuntimeConnector(protocolId);
			if(connect instanceof MicroServiceClientConnector){
				MicroServiceClientConnector msConnect = (MicroServiceClientConnector)connect;
				String ip = obj.getString("microServiceIp");
				int port = obj.getInt("microServicePort");
				int connectNum = obj.getInt("microServiceConnectNum");
				
				try {
					msConnect.addConnect(ip, port, connectNum);
				} catch (ConnectException e) {
					log.error("增加ip:"+ip+" port:"+port+"连接发生异常",e);
					isSuccess = false;
					continue;
				}
				
			}else{
				log .error("无法获取系统"+systemName+"绑定的接出协议或者绑定的不是微服务协议，更新微服务协议失败！");
				isSuccess = false;
				continue;
			}
		}
		if(isSuccess){
			return ICompInvoker.SUCCESS;
		}else{
			return ICompInvoker.FAILED;
		}
	}

	
	/**
	 * Returns the first protocol ID of whichever mapping the map's iterator yields first, or null
	 * when the system has no mappings at all.
	 */
	private String getReqProtocolId(String systemName) {
		Map<String, String[]> systemAllMapping = ProtocolIdentifyManager.getInstance()
				.getSystemAllMapping(systemName);
		if (systemAllMapping == null) {
			return null;
		}
		// An empty but non-null map makes next() throw NoSuchElementException; an empty array
		// makes the index throw.
		String[] protocolId = systemAllMapping.values().iterator().next();
		return protocolId[0];
	}
}
