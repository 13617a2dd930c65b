/*
 * Static helpers that call the store-and-forward REST service on the current node. The four
 * service calls each ask GlobalNodeSvc for the current node's loops, take the first loop's IP,
 * build an http URL on a fixed port and path, and send a header map and a body map through
 * sendMessage as one JSON envelope. The query methods rename the reply's column names to bean
 * field names and let Gson build MessageBean or SubMessageBean lists; the list query wraps its
 * page with the total count in an AppPaginatorList. Failures around the send are printed and
 * logged at debug level.
 */
package com.dc.esb.monitor.view.topic.messageQuery;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.components.AppPaginatorList;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.sdoUtil.HTTPConnecter;
import com.dc.esb.monitor.view.sdoUtil.MessageUtil;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.LoopModel;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TopicUtil {
	private static final MyLog logger = MyLogHelper.getFactory().getLog(TopicUtil.class);  
	public TopicUtil() {
	}
	//查询所有主消息
	public static List<?> getQuerySfMessage(String subscriberId,int currentPage) {
		if(currentPage == 0) currentPage = 1;
		List <MessageBean> dataBeans = new ArrayList<MessageBean>();
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
        List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp = "";
		int total = 0;
		// Only the first loop is used; with no loops, nothing is fetched.
		for (LoopModel lp : loopList) {
			loopIp = lp.getLoopIp().toString();
			break;
		}
		Gson gson=new Gson();
		if (!loopList.isEmpty()) {
			String port = "9526";
			String url = "http://"
					+ loopIp+ ":"
					+ port + "/Sf/QuerySfMessage";
			Map<String, Object> header = MessageUtil.buildHeader(currentPage, 10);
			Map<String, Object> body = new HashMap<String, Object>();
			
			if(!"".equals(subscriberId)&& subscriberId!=null){
				Map map = new HashMap<String,Object>();
				map.put("key", "pubjourid");
				List list1 = new ArrayList<String>();
				list1.add(subscriberId);
				map.put("value", list1);
				map.put("optype", "eq");
				
				List list2 = new ArrayList<Map<String,Object>>();
				list2.add(map);
				body.put("condition", list2);
			}
			String result;
			try {
				result = sendMessage(header, body, url);
				JSONObject resultObj = JSONObject.fromObject(result);
				// total comes from the reply header; if it is missing or not a number, the
				// exception is caught below and total stays 0.
				total = Integer.parseInt(resultObj.getJSONObject("header").get("total").toString()); 
				if(!"0".equals(total)){
					//JSON对象数组到字符串
					String datas =  JSONObject.fromObject(result).getJSONObject("body").get("rows").toString();
	                datas = datas.replaceAll("original_message_id", "id")
                            .replaceAll("callback_status", "callbackstatus")
                            .replaceAll("message_status", "messagestatus")
                            .replaceAll("publish_journal_no", "pubjourid")
                            .replaceAll("publisher", "publisher")
                            .replaceAll("save_time", "savetime")
                            .replaceAll("service_id", "serviceid");
					dataBeans.addAll( gson.fromJson(datas,new TypeToken<ArrayList<MessageBean>>(){}.getType())); 
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			}
		}
		if(!"0".equals(total)){
			// The rows of one page are wrapped together with the overall total and the page
			// number.
			AppPaginatorList<MessageBean> page = new AppPaginatorList<MessageBean>(dataBeans, total, currentPage);
			return page;
		}
		else
			return dataBeans;
	}
	
	//查询消息明细
	public static List<?> getQuerySfMessageDetail(String messJournalNo) {
		List <SubMessageBean> dataBeans = new ArrayList<SubMessageBean>();
		List <SubMessageBean> dataBean = new ArrayList<SubMessageBean>();
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
        List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp = "";
		int total = 0;
		for (LoopModel lp : loopList) {
			loopIp = lp.getLoopIp().toString();
			break;
		}
		Gson gson=new Gson();
		if (!loopList.isEmpty()) {
			String port = "9526";
			String url = "http://"
					+ loopIp+ ":"
					+ port + "/Sf/QuerySfMessageDetail";
			Map<String, Object> header = new HashMap<String, Object>();
			Map<String, Object> body = new HashMap<String, Object>();
			
			if(!"".equals(messJournalNo)&& messJournalNo!=null){
				Map map = new HashMap<String,Object>();
				map.put("key", "MESSAGE_JOURNAL_NO");
				List list1 = new ArrayList<String>();
				list1.add(messJournalNo);
				map.put("value", list1);
				map.put("optype", "eq");
				
				List list2 = new ArrayList<Map<String,Object>>();
				list2.add(map);
				body.put("condition", list2);
			}
			String result;
			List list = new ArrayList();
			try {
				result = sendMessage(header, body, url);
				
				//JSON对象数组到字符串
				String datas = JSONObject.fromObject(result).getJSONObject("body").toString();
				total = Integer.parseInt(JSONObject.fromObject(result).getJSONObject("header").get("total").toString());
				if(!"0".equals(total)){
					datas = datas.replaceAll("publisher", "publisher").replaceAll("publish_journal_no", "pubjourid")
							.replaceAll("service_id", "serviceid").replaceAll("subscriber","subscriber")
							.replaceAll("message_status", "messagestatus").replaceAll("transmit_time", "nexttime")
							.replaceAll("transmit_counts", "transcounts").replaceAll("transmit_max_counts", "maxtranscounts")
							.replaceAll("response_code", "responsecode").replaceAll("response_message", "responsemesage");
					
						list.add(datas);
						datas = JSONArray.fromObject(list).toString();
					
					
					
					dataBeans.addAll( gson.fromJson(datas,new TypeToken<ArrayList<SubMessageBean>>(){}.getType())); 
					}
				
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			}
		}
		if(!"0".equals(total)){
			for( SubMessageBean sbbean : dataBeans){
				
					SubMessageBean model = new SubMessageBean();
					// A null responsemesage is left as it is. The &quot; entities are turned back
					// into quotes so that the detail page shows the raw text.
					if (sbbean.getResponsemesage() != null)
						sbbean.setResponsemesage(sbbean.getResponsemesage().replaceAll("&quot;", "\""));
					model = sbbean;	
				
				
				dataBean.add(model);
			}
		}
		return dataBean;
	}
	
	//重发
	public static String Resend(String subid) {
		
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
        List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp = "";
		for (LoopModel lp : loopList) {
			loopIp = lp.getLoopIp().toString();
			break;
		}
		Gson gson=new Gson();
		JSONObject resultObj =null; 
		String result= "false";
		if (!loopList.isEmpty()) {
				String port = "9526";
				String url = "http://"
						+ loopIp+ ":"
						+ port + "/Sf/RetryService";
				Map<String, Object> header = new HashMap<String, Object>();
				Map<String, Object> body = new HashMap<String, Object>();
			
				
				if(!"".equals(subid)&& subid!=null){
					Map map = new HashMap<String,Object>();
					map.put("key", "MESSAGE_JOURNAL_NO");
					List list1 = new ArrayList<String>();
					Map map1 = new HashMap<String,Object>();
					map1.put("value", subid);
					list1.add(map1);
					map.put("values", list1);
					map.put("optype", "eq");
					
					List list2 = new ArrayList<Map<String,Object>>();
					list2.add(map);
					body.put("condition", list2);
				}
				
				try {
					result = sendMessage(header, body, url);
					resultObj = JSONObject.fromObject(result);
					
				} catch (Exception e) {
					e.printStackTrace();
					logger.debug(e.getMessage());
					return JSONObject.fromObject(Message.buildFieldMessage(e.getMessage())).toString();
				}
			}
		
		return JSONObject.fromObject(result).toString();
	}
	
	//停止转发
	public static String stopForward(String subid) {
		
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
        List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp = "";
		for (LoopModel lp : loopList) {
			loopIp = lp.getLoopIp().toString();
			break;
		}
		Gson gson=new Gson();
		String result= "false";
		if (!loopList.isEmpty()) {
				String port = "9526";
				String url = "http://"
						+ loopIp+ ":"
						+ port + "/Sf/";
				Map<String, Object> header = new HashMap<String, Object>();
				Map<String, Object> body = new HashMap<String, Object>();
			
				
				if(!"".equals(subid)&& subid!=null){
					Map map = new HashMap<String,Object>();
					map.put("key", "MESSAGE_JOURNAL_NO");
					List list1 = new ArrayList<String>();
					list1.add(subid);
					map.put("value", list1);
					map.put("optype", "eq");
					
					List list2 = new ArrayList<Map<String,Object>>();
					list2.add(map);
					body.put("condition", list2);
				}
				
				try {
					result = sendMessage(header, body, url);
					JSONObject resultObj = JSONObject.fromObject(result);
					String ststus = resultObj.getJSONObject("header").get("status").toString();
					
					if("0".equals( ststus)){
						result = "true";
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					logger.debug(e.getMessage());
					return JSONObject.fromObject(Message.buildFieldMessage(e.getMessage())).toString();
				}
			}
		else{
			result = "true";
		}
		
		return JSONObject.fromObject(Message.buildSuccessMessage(result)).get("status").toString();
	}

	//发送消息
		public static String sendMessage(Map<String, Object> header, Map<String, Object> body, String url) throws Exception {
			HTTPConnecter httpConn = new HTTPConnecter(url);
			String resp = null;
			try {
				Map<String, Object> message = new HashMap<String, Object>();
				message.put("header", header);
				message.put("body", body);
				Gson gson=new Gson();
				resp = new String((byte[]) httpConn.sendSyn(gson.toJson(message).getBytes("UTF-8"),3000), "UTF-8");
				return resp;
	        } catch (Exception e) {
	        	throw e;
			}
		}
		
       /**
        * Prints a failure message built by Message, then the JSON of buildSuccessMessage applied
        * to that same text.
        */
       public static void main(String[] args) {
            String res = Message.buildFieldMessage("系只能失败");
            System.out.println(res);
            System.out.println(JSONObject.fromObject(Message.buildSuccessMessage(res)).toString());
		}
	
}
