/*
 * Parses the body as a UTF-8 JSON array of alarm definitions and adds one MonitorTargetBean per
 * element to the shared MonitorTargetContainer singleton. Each bean takes its type, target and
 * value from the element's content object, together with a MonitorDimsBean built from the dims
 * object inside that content. A JSON parse or encoding error is printed and the result stays
 * SUCCESS, so a caller cannot tell a bad message from a good one.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.monitor.MonitorDimsBean;
import com.dc.esb.monitor.impls.client.monitor.MonitorTargetBean;
import com.dc.esb.monitor.impls.client.monitor.MonitorTargetContainer;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import org.json.JSONException;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers advanced alarm targets, each with its dimensions, from the console's answer
 * (server.LoadRtaAlarmsInvoker): the JSON array of its alarms, each its name and content, as
 * UpdateMonitorTargetInvoker reads an added alarm.
 */
public class LoadMonitorTargetInvoker extends AbstractAutoRunInvoker {
	
	private MyLog log = MyLogHelper.getFactory().getLog(UpdateMonitorTargetInvoker.class);
	
	public static final String ALARMS = "alarms";
	public static final String CONTENTS = "contents";
	public static final String DIMS = "dims";
	
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String TARGET = "target";
	public static final String VALUE = "value";
	public static final String CHANNEL = "channel";
	public static final String CHANNELSYS = "channelSys";
	public static final String SERVICE = "service";
	public static final String SERVICESYS = "serviceSys";
	public static final String LOOP = "loop";
	
	public static final String RTA_CONFIG = "rta-config";
	public static final String OPERATION = "MXSD_OPERATION";
	public static final String ALARMNAME = "MXSD_ALARMNAME";
	public static final String CONTENT = "content";
	
	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		
		try {
			String jsonResult = new String(body,"utf-8");
			if(log .isDebugEnabled()){
				log.debug("监控高级告警参数报文获取成功:"+jsonResult);
			}
			// The body must be a JSON array; a top-level object throws JSONException here, which
			// is caught below.
			JSONArray paramArray = new JSONArray(jsonResult);
			// Each element needs name, a content object with type, target and value, and a dims
			// object with channel, channelSys, service, serviceSys and loop.
			if(paramArray != null && paramArray.length()>0){
				for(int index = 0;index<paramArray.length();index++){
					// The cast needs each element to be an object; any other element type throws
					// ClassCastException, which neither catch handles.
					JSONObject obj = (JSONObject) paramArray.get(index);
					String name = obj.getString("name");
					JSONObject contentObj = obj.getJSONObject(CONTENT);
					String type = contentObj.getString("type");
					String target = contentObj.getString("target");
					String value = contentObj.getString("value");
					
					MonitorTargetBean bean = new MonitorTargetBean();
					bean.setType(type);
					bean.setValue(value);
					bean.setTarget(target);
					bean.setName(name);
					
					// The dims object is nested inside content, not stored beside it at the
					// element's top level.
					JSONObject jsonDims = contentObj.getJSONObject("dims");
					MonitorDimsBean dims = new MonitorDimsBean();
					
					// org.json getString throws JSONException for a missing key, so one incomplete
					// element ends the loop and leaves the elements before it already added.
					String channel = jsonDims.getString("channel");
					String channelSys = jsonDims.getString("channelSys");
					String service = jsonDims.getString("service");
					String serviceSys = jsonDims.getString("serviceSys");
					String loop = jsonDims.getString("loop");
					
					dims.setLoop(loop==null?"":loop);
					dims.setChannel(channelSys==null?"":channel);
					dims.setChannelSys(channelSys==null?"":channelSys);
					dims.setService(service==null?"":service);
					dims.setServiceSys(serviceSys==null?"":serviceSys);
					
					bean.setDims(dims);
					MonitorTargetContainer container = MonitorTargetContainer.getInstance();
					container.addTarget(bean);
					if(log .isDebugEnabled()){
						log.debug("添加监控高级告警维度["+name+"]成功");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached after success and after a caught JSONException or encoding error alike.
		return ICompInvoker.SUCCESS;
	}
	
	
}
