/*
 * Adds or removes connections on the microservice client connector bound to a system, using a JSON
 * array body. The body is decoded as UTF-8, the MXSD_SYSTEMNAME header is resolved to a protocol
 * id by getReqProtocolId, and ProtocolManagerContainer supplies that protocol's runtime connector.
 * MXSD_ACTION picks add or del, and each array element is handled on its own, so one failed
 * connection makes the result FAILED while the rest are still processed.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.protocol.microservice.client.MicroServiceClientConnector;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateMicroServiceProtocolInvoker implements ICompInvoker {
	private MyLog log = MyLogHelper.getFactory().getLog(UpdateMicroServiceProtocolInvoker.class);
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		JSONArray jsonarray = null; 
		try {
			String json = new String(body,"utf-8");
			// new String never returns null, so only an empty body reaches this branch, and it
			// returns SUCCESS without changing anything.
			if(json == null || "".equals(json)){
				log.warn("收到的报文为空");
				return ICompInvoker.SUCCESS;
			}
			jsonarray = new JSONArray(json);		
		} catch (Exception e) {
			log.error("解析json报文异常，更新微服务协议失败", e);
			return ICompInvoker.FAILED;
		}
		
		boolean isSuccess = true;
		// headers is dereferenced without a check, so it must be non-null.
		String opt = headers.getProperty("MXSD_ACTION");//标识动作为增加还是删除
		String systemName = headers.getProperty("MXSD_SYSTEMNAME");//系统名
		String protocolId = getReqProtocolId(systemName);
		if(protocolId == null){
			log.error("无法获取系统"+systemName+"绑定的接出协议ID,更新微服务协议失败！");
			return ICompInvoker.FAILED;
		}
		IConnector connect = ProtocolManagerContainer.getInstance().getRuntimeConnector(protocolId);	
		if(connect instanceof MicroServiceClientConnector ){
			MicroServiceClientConnector msConnect = (MicroServiceClientConnector) connect;
			if("add".equalsIgnoreCase(opt)){
				// Each add entry needs microServiceIp, microServicePort and
				// microServiceConnectNum; a missing key raises a JSONException, which the
				// ConnectException handler does not catch, so it propagates out of invoke.
				for(int i=0; i<jsonarray.length(); i++){
					JSONObject obj = jsonarray.getJSONObject(i);
					String ip = obj.getString("microServiceIp");
					int port = obj.getInt("microServicePort");
					int connectNum = obj.getInt("microServiceConnectNum");
					try {
						msConnect.addConnect(ip, port, connectNum);
					} catch (ConnectException e) {
						log.error("增加ip:"+ip+" port:"+port+"连接发生异常", e);
						isSuccess = false;
					}
				}	
			}else if("del".equalsIgnoreCase(opt)){
				// A delete entry needs only microServiceIp and microServicePort.
				for(int i=0; i<jsonarray.length(); i++){
					JSONObject obj = jsonarray.getJSONObject(i);
					String ip = obj.getString("microServiceIp");
					int port = obj.getInt("microServicePort");
					try {
						msConnect.deteleConnect(ip, port);
					} catch (ConnectException e) {
						log.error("删除ip:"+ip+" port:"+port+"连接发生异常", e);
						isSuccess = false;
					}
				}	
			}else{
				log.error("无效的操作类型"+opt+",更新微服务协议失败！");
				isSuccess = false;
			}	
		}else{
			log.error("无法获取微服务接出协议，更新微服务协议失败！");
			isSuccess = false;
		}
		if(isSuccess){
			return ICompInvoker.SUCCESS;
		}else{
			return ICompInvoker.FAILED;
		}
	}
	
	/**
	 * Returns the first protocol id of the first value array in the map's iteration order, so with
	 * several mappings the choice follows that map's ordering; a null map gives null.
	 */
	private String getReqProtocolId(String systemName) {
		Map<String, String[]> systemAllMapping = ProtocolIdentifyManager.getInstance().getSystemAllMapping(systemName);
		if (systemAllMapping == null){
			return null;
		}
		String[] protocolId = systemAllMapping.values().iterator().next();
		return protocolId[0];
	}

}
