/*
 * Static helpers that a monitoring UI calls to read and change reversal policies and reversal
 * records held by a separate reversal service. Most methods take the first loop that
 * getCurrentLoopsInfo returns for the current node. They wrap a header map and a body map into one
 * JSON envelope and post it through sendMessage to port 9524. The rest take the first loop from
 * getLoops("6") and use a JAX-RS client on the port read from the "reversal.rest.port" setting,
 * sending a nodeId header. Replies are read with json-lib, lower-case keys are renamed to bean
 * field names by text replacement, and Gson fills the beans. Errors are caught, printed and logged
 * at debug: queries then return what they have, and the write methods return the JSON of a failure
 * message.
 */
package com.dc.esb.monitor.view.reversal.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.components.AppPaginatorList;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.reversal.manualreversal.ManualRevDataBean;
import com.dc.esb.monitor.view.reversal.manualreversal.ManualRevLogDataBean;
import com.dc.esb.monitor.view.reversal.reversalconfig.RevConfigCodeDataBean;
import com.dc.esb.monitor.view.reversal.reversalconfig.RevConfigDataBean;
import com.dc.esb.monitor.view.reversal.reversalconfig.RevConfigDetailDataBean;
import com.dc.esb.monitor.view.reversal.reversalconfig.ReversalCodes;
import com.dc.esb.monitor.view.sdoUtil.HTTPConnecter;
import com.dc.esb.monitor.view.sdoUtil.MessageUtil;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.LoopModel;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.ESBConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class ReversalRestUtil {
	public static String REST_ReversalConfigQuery= "revConfig/getReversalConfigInfo";// 冲正配置查询 
	public static String REST_ReversalConfigQueryCondition= "revConfig/getRevByQueryCondition";// 冲正配置查询  
	public static String REST_RevCodeAndPolicyDel = "revConfig/delRevCodeAndPolicy";// 删除冲正码映射以及策略
	public static String REST_RevConfigAdd = "revConfig/addRevConfig";// 冲正配置添加
	public static String REST_RevConfigUpdate = "revConfig/updateRevConfig";// 冲正配置修改
	public static String REST_RevConfigCodeUpdate = "revConfig/updateRevConfigCode";// 冲正码对应关系修改
	public static String REST_ReversalCodesQuery = "revConfig/getReversalCodes";// 冲正码数据  
	public static String REST_GetEsbCode = "revConfig/getEsbCode";// 获取esb码 
	public static String REST_QueryManualRevDataBean= "revQuery/queryManualRevDataBean";// 手工冲正查询  
	public static String REST_QueryManualRevLogDataBean= "revQuery/queryManualRevLogDataBean";// 手工冲正查询  

	/**
	 * Every caught exception in this class is printed and then logged at debug level only.
	 */
	private  static final MyLog logger = MyLogHelper.getFactory().getLog(ReversalRestUtil.class);
	/**
	 * SimpleDateFormat keeps mutable state, so both uses in this class lock on this shared
	 * instance.
	 */
	private static SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	//冲正配置查询
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<?> getReversalConfigInfo(String serviceId, int currentPage) {
		// Pages are counted from 1, so a page of 0 is treated as the first page.
		if(currentPage == 0){
			currentPage = 1;
		}
		List<RevConfigDataBean> dataBeans = new ArrayList<RevConfigDataBean>(); 
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		// Only the first loop's IP is used; with no loops no request is sent, total stays 0 and
		// the list stays empty.
		List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp="";
		int total = 0;
		for(LoopModel lp : loopList){    //循环，Java的增强for循环。循环对象：loopList是刚刚查出来的负载节点的List<LoopModel>列表。
			loopIp=lp.getLoopIp().toString(); //获取IP赋值给loopIP.
			break;  //只要IP，跳出循环。
		}
		if(!loopList.isEmpty()){ //如果不是空值
			String port = "9524";
			String url = "http://"+loopIp+":"+port + "/Reversal/QueryReversalPolicy";
			Gson gson = new Gson();
			// Page size is fixed at 10 rows, so currentPage 3 asks the service for rows 21 to 30.
			Map<String, Object> header =MessageUtil.buildHeader(currentPage, 10);
			Map<String, Object> body = new HashMap<String, Object> ();
			Map<String,Object>  map1 = new HashMap<String,Object> ();
			List<String> list1= new ArrayList<String>();
			List<Map<String,Object> > list = new ArrayList<Map<String,Object>>();
			// A condition is a map of key, a one-element value list and optype "eq"; a null or
			// empty serviceId sends no condition at all, so every policy is queried.
			if(serviceId!=null && !"".equals(serviceId)){
				map1.put("key", "serviceid");
				list1.add(serviceId);
				map1.put("value", list1); 
				map1.put("optype", "eq"); 
				list.add(map1);
			}
			if(list.size()>0){
				body.put("condition", list);
			}
			try{
				String result = sendMessage(header, body, url); 
				JSONObject resultObj = JSONObject.fromObject(result); 
				// A reply without header.total, or with a value that is not an integer, throws
				// here and lands in the catch with no rows read.
				total = Integer.parseInt(resultObj.getJSONObject("header").get("total").toString()); 
				if(!"0".equals(total)){
					String datas = resultObj.getJSONObject("body").get("rows").toString();
					// Plain text replacement over the whole JSON text, values included, so order
					// matters: "serviceid" runs first and turns "reversalserviceid" into
					// "reversalserviceId", which the later replacement then turns into
					// "reversalServiceId".
					datas= datas.replaceAll("serviceid","serviceId").replaceAll("times","times")
							.replaceAll("interval","interval").replaceAll("autoreversal","autoReversal")
							.replaceAll("reversalserviceId","reversalServiceId").replaceAll("reversalchannelid","locationId")
							.replaceAll("timeout","timeOut");
					// The anonymous TypeToken subclass keeps the generic element type, so Gson
					// builds RevConfigDataBean objects instead of maps.
					dataBeans.addAll((List<RevConfigDataBean>)gson.fromJson(datas, new TypeToken<ArrayList<RevConfigDataBean>>(){}.getType()));
				} 
			}catch(Exception e){
				e.printStackTrace(); 
				logger.debug(e.getMessage()); 
			} 
			
		} 
		if(!"0".equals(total)){   
			// The page wraps only the rows fetched for this page, together with the service's
			// total count and the page number.
			AppPaginatorList<RevConfigDataBean> page = new AppPaginatorList<RevConfigDataBean>(dataBeans,total,currentPage);  
			return  page;
		}else{
			return dataBeans;	
		} 
	}
	
	//单条冲正配置查询
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<?> getQueryReversalPolicyDetail(String serviceId) { 
		// Returns a one-element list holding the single policy for serviceId.
		List<RevConfigDataBean> dataBeans = new ArrayList<RevConfigDataBean>(); 
		// The bean is created before any request and is never reassigned, so the list always holds
		// exactly one bean; its fields stay unset when there is no loop or the call fails.
		RevConfigDataBean model = new RevConfigDataBean();
		
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp="";
		for(LoopModel lp : loopList){    //循环，Java的增强for循环。循环对象：loopList是刚刚查出来的负载节点的List<LoopModel>列表。
			loopIp=lp.getLoopIp().toString(); //获取IP赋值给loopIP.
			break;  //只要IP，跳出循环。
		}
		if(!loopList.isEmpty()){ //如果不是空值
			String port = "9524";
			String url = "http://"+loopIp+":"+port + "/Reversal/QueryReversalPolicyDetail";
			Gson gson = new Gson();
			// Page 1 with size 10 is sent only because the envelope needs a header; the reply is a
			// single object.
			Map<String, Object> header =MessageUtil.buildHeader(1, 10);
			Map<String, Object> body = new HashMap<String, Object> ();
			Map<String,Object>  map1 = new HashMap<String,Object> ();
			List<String> list1= new ArrayList<String>();
			List<Map<String,Object> > list = new ArrayList<Map<String,Object>>();
			if(serviceId!=null && !"".equals(serviceId)){
				map1.put("key", "serviceid");
				list1.add(serviceId);
				map1.put("value", list1); 
				map1.put("optype", "eq"); 
				list.add(map1);
			}
			if(list.size()>0){
				body.put("condition", list);
			}
			try{
				String result = sendMessage(header, body, url);   
				// Unlike the list query, the detail is the whole body object, not a "rows" array.
				String datas = JSONObject.fromObject(result).getJSONObject("body").toString();
				
				// The detail bean uses the service's lower-case field names, so the values are
				// copied one by one into the camel-case RevConfigDataBean.
				RevConfigDetailDataBean fromJson = gson.fromJson(datas, new TypeToken<RevConfigDetailDataBean>(){}.getType());
				model.setAutoReversal(fromJson.getAutoreversal());
				model.setInterval(fromJson.getInterval());
				model.setLocationId(fromJson.getLocationid());
				// A reply without reversalcode gives null here, and rev.size() throws; the catch
				// then leaves the model with only autoReversal, interval and locationId set.
				List<ReversalCodes> rev = fromJson.getReversalcode();
				List<RevConfigCodeDataBean> revmodel = new ArrayList<RevConfigCodeDataBean>();
				if(rev.size()>0){
					for(int i = 0 ; i<rev.size(); i++){
						RevConfigCodeDataBean mm = new RevConfigCodeDataBean();
						// Each code keeps its own location id and ESB code.
						mm.setLocationId(rev.get(i).getLocaltionid());
						mm.setEsbCode(rev.get(i).getEsbcode());
						revmodel.add(mm);
					}
				}  
				
				model.setReversalCodes(revmodel);
				model.setReversalServiceId(fromJson.getReversalserviceid());
				// The reversal channel id fills the bean's id, while the detail's locationid fills
				// locationId.
				model.setId(fromJson.getReversalchannelid());
				model.setServiceId(fromJson.getServiceid());
				model.setTimeOut(fromJson.getTimeout());
				model.setTimes(fromJson.getTimes()); 
			}catch(Exception e){
				e.printStackTrace(); 
				logger.debug(e.getMessage());
			} 
			
		} 
		if(model!=null){ 
			dataBeans.add(model);  
		}
		return dataBeans; 
	}
	
	//冲正 查看详情
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<?> getQueryReversalDetail(String esbflowno) {
		// dataBeans takes the raw parsed rows; dataBean receives them after the quote clean-up
		// below and is what the method returns.
		List<ManualRevLogDataBean> dataBeans = new ArrayList<ManualRevLogDataBean>(); 
		List<ManualRevLogDataBean> dataBean = new ArrayList<ManualRevLogDataBean>(); 
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp="";
		for(LoopModel lp : loopList){    //循环，Java的增强for循环。循环对象：loopList是刚刚查出来的负载节点的List<LoopModel>列表。
			loopIp=lp.getLoopIp().toString(); //获取IP赋值给loopIP.
			break;  //只要IP，跳出循环。
		}
		Gson gson = new Gson();
		if(!loopList.isEmpty()){ //如果不是空值
			String port = "9524";
			String url = "http://"+loopIp+":"+port + "/Reversal/QueryReversalDetail";
			Map<String, Object> header =MessageUtil.buildHeader(1, 10);
			Map<String, Object> body = new HashMap<String, Object> ();
			// The flow number is sent under the key "esbserviceflowno".
			body.put("esbserviceflowno", esbflowno);
			try{
				
				String result = sendMessage(header, body, url); 
				// datas is the rows array as text; the renaming and parsing below run only when
				// that array has at least one element.
				String datas = JSONObject.fromObject(result).getJSONObject("body").get("rows").toString();   
				if(JSONArray.fromObject(JSONObject.fromObject(result).getJSONObject("body").get("rows")).size() > 0 ){
					// Renames lower-case keys to bean fields by text replacement, for example
					// "revbindate" becomes "revBinDate" and "reversalserviceid" becomes
					// "revServiceid"; matches inside values are replaced too.
					datas=datas.replaceAll("esbflowno","esbFlowNo").replaceAll("esbserviceflowno","esbServiceFlowNo")
							.replaceAll("RevType","revType").replaceAll("serviceid","serviceid")
							.replaceAll("revbindate","revBinDate").replaceAll("revenddate","revEndDate")
							.replaceAll("status","status").replaceAll("reversalserviceid","revServiceid")
							.replaceAll("postflowno","postFlowNo").replaceAll("respcode","respCode").replaceAll("respmsg","respMsg"); 
					dataBeans.addAll((List<ManualRevLogDataBean>)gson.fromJson(datas, new TypeToken<ArrayList<ManualRevLogDataBean>>(){}.getType()));
				}   
			}catch(Exception e){
				e.printStackTrace(); 
				logger.debug(e.getMessage());
			} 
				
		} 
		for (ManualRevLogDataBean model : dataBeans) {
			// Responses carry the escaped form of double quotes in these two fields, and this
			// turns them back into plain quotes. A row missing respCode or respMsg keeps that
			// field null.
			if(model.getRespCode()!=null){
				model.setRespCode(model.getRespCode().replaceAll("&quot;", "\""));
			}
			if(model.getRespMsg()!=null){
				model.setRespMsg(model.getRespMsg().replaceAll("&quot;", "\""));
			}
			dataBean.add(model);
		}
		// Empty when there is no loop, the call fails or no rows came back.
		return dataBean; 
	}
	/**
	 * 查询表中是否有此条数据 
	 * @param tablename
	 * @param condition
	 * @return
	 */
	public static boolean getRevByQueryCondition(String tablename,String condition){
		// Returns true when the service reports a match for the condition in the named table.
		List<RevConfigCodeDataBean> dataBeans = new ArrayList<RevConfigCodeDataBean>();
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		// Unlike the current-node lookups above, this takes the loops from getLoops("6") and uses
		// the first one.
		List<LoopModel> reversalLoop = nodeSvc.getLoops("6");
		String result = "false";
		boolean res = false;
		if(!reversalLoop.isEmpty()){
			String loopIp = reversalLoop.get(0).getLoopIp();
			// The port comes from configuration here, not from the fixed 9524 used by the envelope
			// calls.
			String port = ESBConfig.getConfig().getProperty("reversal.rest.port");
			String prefixUrl = "http://"+loopIp+":"+port+"/";
			// A new client is built on every call.
			WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			Form forms = new Form();
			Gson gson = new Gson();
			try {
				// GET with the table name and condition as query parameters; the first loop's
				// nodeId is sent as a header.
				result=target.path(REST_ReversalConfigQueryCondition)
						.queryParam("tablename", tablename) 
						.queryParam("condition", condition)  
						.request(MediaType.TEXT_PLAIN_TYPE)
						.header("nodeId", reversalLoop.get(0).getNodeId())
						.get(String.class);
				// Any "message" value other than the text "false" counts as found.
				String datas = JSONObject.fromObject(result).get("message").toString();
				if(!"false".equals(datas)){
					res= true;
				}  
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
				// A failed call also returns true, while an empty loop list returns false.
				res= true;
			}
		}
		
		return res;
	}
	 
	
	/**
	 * 删除冲正码映射以及策略
	 * @param locationId
	 * @param serviceId
	 * @return
	 */
	public static String delRevCodeAndPolicy(String locationId,String serviceId){
		// Deletes the reversal policy of serviceId; locationId is not put into the request.
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp="";
		for(LoopModel lp : loopList){    //循环，Java的增强for循环。循环对象：loopList是刚刚查出来的负载节点的List<LoopModel>列表。
			loopIp=lp.getLoopIp().toString(); //获取IP赋值给loopIP.
			break;  //只要IP，跳出循环。
		}
		String result = "false";
		if(!loopList.isEmpty()){ //如果不是空值
			String port = "9524";
			String url = "http://"+loopIp+":"+port + "/Reversal/DeleteReversalPolicy";
			Gson gson = new Gson();
			Map<String, Object> header =MessageUtil.buildHeader(1, 10);
			Map<String, Object> body = new HashMap<String, Object> ();
			// Only serviceid goes in the body.
			body.put("serviceid", serviceId);
			try{
				String resultObj = sendMessage(header, body, url);    
				// Success means only that sendMessage returned without throwing; the reply text is
				// not inspected.
				result ="true";
				
			}catch(Exception e){
				e.printStackTrace(); 
				logger.debug(e.getMessage());
				// On failure the whole failure-message JSON is returned, whereas the success path
				// returns only a status field.
				return JSONObject.fromObject(Message.buildFieldMessage(e.getMessage())).toString();
			} 
				
		}else{  
			// With no loop there is nothing to delete, and the result is still reported as "true".
			result ="true";
		}
		
		
		// Returns just the "status" field of the message built from result.
		return JSONObject.fromObject(Message.buildSuccessMessage(result)).get("status").toString();
	} 
	
	/**
	 * 添加配置 和 修改配置 
	 * @param bean
	 * @return
	 */
	public static String  saveRevConfig(RevConfigDataBean bean){
		// Sends one request for both adding and changing a policy; the service decides which
		// applies.
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp="";
		for(LoopModel lp : loopList){    //循环，Java的增强for循环。循环对象：loopList是刚刚查出来的负载节点的List<LoopModel>列表。
			loopIp=lp.getLoopIp().toString(); //获取IP赋值给loopIP.
			break;  //只要IP，跳出循环。
		}
		String result = "false";
		if(!loopList.isEmpty()){ //如果不是空值
			String port = "9524";
			String url = "http://"+loopIp+":"+port + "/Reversal/ModifyReversalPolicy";
			Gson gson = new Gson();
			// This call sends an empty header map instead of a paging header.
			Map<String, Object> header = new HashMap<String, Object>();
			Map<String, Object> body = new HashMap<String, Object> ();
			// Body keys use the service's lower-case names, the reverse of the renaming done on
			// replies.
			body.put("serviceid", bean.getServiceId());
			body.put("times", bean.getTimes());
	        body.put("interval", bean.getInterval());  
	        body.put("autoreversal", bean.getAutoReversal());
	        body.put("reversalserviceid", bean.getReversalServiceId());
	        body.put("reversalchannelid", bean.getLocationId());
			body.put("timeout", bean.getTimeOut());  
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			List<RevConfigCodeDataBean> dataList = bean.getReversalCodes();
			// A null code list throws here, outside the try, so that exception reaches the caller.
			for (RevConfigCodeDataBean Revcfg : dataList) {
				Map<String,String> map = new HashMap<String,String>();
				map.put("esbcode", Revcfg.getEsbCode());
				// Every code is sent with the fixed location "local_out", whatever location the
				// code bean holds.
				map.put("localtionid", "local_out");   
				list.add(map);
			}
			body.put("reversalcode", list);
			try{
				String res  = sendMessage(header, body, url);    
				// header.statuscode "0" becomes "true"; any other code is kept as the result text,
				// and a reply without it throws into the catch.
				result = JSONObject.fromObject(res).getJSONObject("header").get("statuscode").toString();
				 
				if("0".equals(result)){
					result ="true";
				} 
			}catch(Exception e){
				e.printStackTrace(); 
				logger.debug(e.getMessage());
				return JSONObject.fromObject(Message.buildFieldMessage(e.getMessage())).toString();
			} 
				
		} 
		// With no loop the result stays "false"; in every case only the status field of the built
		// message is returned.
		return JSONObject.fromObject(Message.buildSuccessMessage(result)).get("status").toString();
	}
	
	/**
	 * 修改 或 添加 冲正码对应
	 * @param bean
	 */
	public static String updateRevConfigCode(RevConfigCodeDataBean bean,String editType){
		// Posts the code mapping as JSON in the form field "data"; editType decides whether
		// anything is sent.
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> reversalLoop = nodeSvc.getLoops("6");
		String result = "false";
		if(!reversalLoop.isEmpty()){
			String loopIp = reversalLoop.get(0).getLoopIp();
			String port = ESBConfig.getConfig().getProperty("reversal.rest.port");
			String prefixUrl = "http://"+loopIp+":"+port+"/";
			WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			Form forms = new Form();
			Gson gson = new Gson(); 
			try {
				// Gson serialises the whole bean into a single form field.
				forms.param("data", new Gson().toJson(bean));
				// For "add" no request is made and the result stays "false"; a null editType
				// throws here and is returned as a failure message.
				if(!editType.equals("add")){ 
					// The result is the raw reply text, passed unchanged to buildSuccessMessage.
					result=target.path(REST_RevConfigCodeUpdate)
							.request("text/plain") 
							.header("nodeId", reversalLoop.get(0).getNodeId())
							.post(Entity.entity(forms, MediaType.APPLICATION_FORM_URLENCODED_TYPE),String.class);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
				return  JSONObject.fromObject(Message.buildFieldMessage(e.getMessage())).toString();
			}
		}
		return JSONObject.fromObject(Message.buildSuccessMessage(result)).get("status").toString();
	}
	
	/**
	 * Fetches the list of reversal codes from the reversal loop's "rows" field.
	 */
	public static List<String> getReversalCodes(){
		List<String> dataBeans = new ArrayList<String>();
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> reversalLoop = nodeSvc.getLoops("6");
		if(!reversalLoop.isEmpty()){
			String loopIp = reversalLoop.get(0).getLoopIp();
			String port = ESBConfig.getConfig().getProperty("reversal.rest.port");
			String prefixUrl = "http://"+loopIp+":"+port+"/";
			WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			Form forms = new Form();
			Gson gson = new Gson();
			try {
				String result=target.path(REST_ReversalCodesQuery)
						.request(MediaType.TEXT_PLAIN_TYPE)
						.header("nodeId", reversalLoop.get(0).getNodeId())
						.get(String.class);
				String datas = JSONObject.fromObject(result).get("rows").toString();
				// With the raw ArrayList type Gson picks element types from the JSON itself, so
				// the list holds strings only if rows holds strings.
				List l = (List<?>)gson.fromJson(datas, new TypeToken<ArrayList>(){}.getType());
				dataBeans.addAll(l);  
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			}
		}
		return dataBeans;
	}
	
	/**
	 * Lists the ESB codes mapped for one service and location; empty when there is no loop or the
	 * call fails.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<?> getEsbCode(String serviceId,String locationId){
		List<RevConfigCodeDataBean> dataBeans = new ArrayList<RevConfigCodeDataBean>();
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> reversalLoop = nodeSvc.getLoops("6");
		if(!reversalLoop.isEmpty()){
			String loopIp = reversalLoop.get(0).getLoopIp();
			String port = ESBConfig.getConfig().getProperty("reversal.rest.port");
			String prefixUrl = "http://"+loopIp+":"+port+"/";
			WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			Form forms = new Form();
			Gson gson = new Gson();
			try {
				// Both ids travel as query parameters on a GET.
				String result=target.path(REST_GetEsbCode)
						.queryParam("locationId", locationId)
						.queryParam("serviceId", serviceId)
						.request(MediaType.TEXT_PLAIN_TYPE)
						.header("nodeId", reversalLoop.get(0).getNodeId())
						.get(String.class);
				String datas = JSONObject.fromObject(result).get("rows").toString();
				dataBeans.addAll((List<RevConfigCodeDataBean>) gson.fromJson(datas, new TypeToken<ArrayList<RevConfigCodeDataBean>>(){}.getType()));
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			}
		}
		return dataBeans;
	}
	
	
	/**
	 * 
	 * @param esbFlowNo   冲正流水
	 * @param serviceId   渠道交易码
	 * @param startDate   冲正开始时间  
	 * @param endDate     冲正结束时间
	 * @param preFlowNo   服务流水
	 * @param revType    冲正类型
	 * @param status    冲正 状态 
	 * @param currentPage 第几页  
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<?> queryManualRevDataBean(String location,String serviceId,Date startDate,Date endDate,
					String esbFlowNo,String revType,String status,String preFlowNo,int currentPage) {
		// Pages are counted from 1, so 0 is treated as the first page.
		if(currentPage == 0){
			currentPage = 1;
		}
		List<ManualRevDataBean> dataBeans = new ArrayList<ManualRevDataBean>(); 
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp="";
		int total = 0;
		for(LoopModel lp : loopList){    //循环，Java的增强for循环。循环对象：loopList是刚刚查出来的负载节点的List<LoopModel>列表。
			loopIp=lp.getLoopIp().toString(); //获取IP赋值给loopIP.
			break;  //只要IP，跳出循环。
		}
		if(!loopList.isEmpty()){ //如果不是空值
			String port = "9524";
			String url = "http://"+loopIp+":"+port + "/Reversal/QueryReversalInfo";
			Gson gson = new Gson();
			Map<String, Object> header =MessageUtil.buildHeader(currentPage, 10);
			Map<String, Object> body = new HashMap<String, Object> ();
			Map<String,Object>  map1 = new HashMap<String,Object> ();
			Map<String,Object>  map2 = new HashMap<String,Object> ();
			Map<String,Object>  map3 = new HashMap<String,Object> ();
			Map<String,Object>  map4 = new HashMap<String,Object> ();
			Map<String,Object>  map5 = new HashMap<String,Object> ();
			Map<String,Object>  map6 = new HashMap<String,Object> ();
			List<String> list1= new ArrayList<String>();
			List<String> list2= new ArrayList<String>();
			List<String> list3= new ArrayList<String>();
			List<String> list4= new ArrayList<String>();
			List<String> list5= new ArrayList<String>();
			List<String> list6= new ArrayList<String>();
			List<Map<String,Object> > list = new ArrayList<Map<String,Object>>();
			// Each filter becomes one map of key, a one-element value list and optype, and the
			// maps are collected in the order of these checks.
			if(esbFlowNo!=null&&!"".equals(esbFlowNo)){
				map1.put("key", "esbflowno");
				list1.add(esbFlowNo);
				map1.put("value", list1); 
				map1.put("optype", "eq"); 
				list.add(map1);
			}
			if(preFlowNo!=null&&!"".equals(preFlowNo)){
				map2.put("key", "preflowno");
				list2.add(preFlowNo);
				map2.put("value", list2); 
				map2.put("optype", "eq"); 
				list.add(map2);
			}
			if(serviceId!=null&&!"".equals(serviceId)){
				map3.put("key", "serviceid");
				list3.add(serviceId);
				map3.put("value", list3); 
				map3.put("optype", "eq"); 
				list.add(map3);
			}
			// Dates go as text in the shared format with optype "bta", unlike the "eq" used by the
			// other filters.
			if(startDate!=null&&!"".equals(startDate)){
				map4.put("key", "startDate");
				// The pattern uses HH, a 24-hour clock. The SimpleDateFormat is shared, so concurrent
				// calls take turns on it.
				synchronized (dateFormater) {
					list4.add(dateFormater.format(startDate));
				}
				map4.put("value", list4); 
				map4.put("optype", "bta"); 
				list.add(map4);
			}
			if(endDate!=null&&!"".equals(endDate)){
				map5.put("key", "endDate");
				synchronized (dateFormater) {
					list5.add(dateFormater.format(endDate));
				}
				map5.put("value", list5); 
				map5.put("optype", "bta"); 
				list.add(map5);
			}
			if(status!=null&&!"".equals(status)){
				map6.put("key", "status");
				list6.add(status);
				map6.put("value", list6); 
				map6.put("optype", "eq"); 
				list.add(map6);
			}
			
			if(list.size()>0){
				body.put("condition", list);
			}
	 
			try{
				String result = sendMessage(header, body, url); 
				JSONObject resultObj = JSONObject.fromObject(result);
				// total is read here, before the row check, so the page gets the service's count
				// even if reading the rows fails later.
				total = Integer.parseInt(resultObj.getJSONObject("header").get("total").toString()); 
				if(!"0".equals(JSONObject.fromObject(result).getJSONObject("header").get("total").toString())){
					String datas = JSONObject.fromObject(result).getJSONObject("body").get("rows").toString();
					// Renames keys to bean fields by text replacement, for example "servicetype"
					// to "serviceType" and "revenddate" to "revEndDate".
					datas= datas.replaceAll("esbflowno","esbFlowNo").replaceAll("servicetype","serviceType")
							.replaceAll("serviceid","serviceId").replaceAll("revbindate","revBinDate")
							.replaceAll("revenddate","revEndDate");
					dataBeans.addAll((List<ManualRevDataBean>)gson.fromJson(datas, new TypeToken<ArrayList<ManualRevDataBean>>(){}.getType()));
				}
			}catch(Exception e){
				e.printStackTrace(); 
				logger.debug(e.getMessage());
			} 
			
		} 
		// A page is returned even when there is no loop or the call fails, holding no rows and a
		// total of 0.
		AppPaginatorList<ManualRevDataBean> page = new AppPaginatorList<ManualRevDataBean>(dataBeans,total,currentPage);  
		return  page;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static ManualRevDataBean queryManualRevLogDataBean(ManualRevDataBean bean) {
		List<ManualRevDataBean> dataBeans = new ArrayList<ManualRevDataBean>();
		// Stays null when there is no loop or the call fails, and also when rows is empty, because
		// get(0) then throws inside the try.
		ManualRevDataBean dataBean = null;
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> reversalLoop = nodeSvc.getLoops("6");
		if(!reversalLoop.isEmpty()){
			String loopIp = reversalLoop.get(0).getLoopIp();
			String port = ESBConfig.getConfig().getProperty("reversal.rest.port");
			String prefixUrl = "http://"+loopIp+":"+port+"/";
			WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			Form forms = new Form();
			Gson gson = new Gson();
		
			try {
				// The query bean is posted as JSON in the form field "data", and only the first
				// returned row is kept.
				forms.param("data", new Gson().toJson(bean));
				String result=target.path(REST_QueryManualRevLogDataBean)
						.request("text/plain") 
						.header("nodeId", reversalLoop.get(0).getNodeId())
						.post(Entity.entity(forms, MediaType.APPLICATION_FORM_URLENCODED_TYPE),String.class);
				String datas = JSONObject.fromObject(result).get("rows").toString();
				dataBeans.addAll((List<ManualRevDataBean>) gson.fromJson(datas, new TypeToken<ArrayList<ManualRevDataBean>>(){}.getType()));
				dataBean = dataBeans.get(0);
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			}
		}
		return dataBean;
	}
	
	
	/**
	 * Wraps header and body as {"header":…,"body":…}, sends it as UTF-8 bytes and decodes the
	 * reply bytes as UTF-8. Any exception is thrown back to the caller, and each caller in this
	 * class catches it.
	 */
	public static String sendMessage(Map<String,Object> header,Map<String,Object> body,String url) throws Exception{
		HTTPConnecter httpConn = new HTTPConnecter(url); 
		String resp = null;
		try { 
			 Map<String,Object> message = new HashMap<String,Object>();
			 message.put("header", header);
			 message.put("body", body);  
			 Gson gson = new Gson();
			 // The value returned by sendSyn is cast to a byte array, so a reply of any other type
			 // throws a ClassCastException.
			 resp = new String((byte[])httpConn.sendSyn(gson.toJson(message).getBytes("UTF-8"), 30), "UTF-8");   
		}catch(Exception e){
			throw e;
		}
		return resp;
	}
	
	/**
	 * Asks the reversal service to run the reversal for one ESB flow number; serviceId and
	 * serviceType are not put into the request.
	 */
	public static String ManualExeReversal(String esbFlowNo ,String serviceId,String serviceType){
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp="";
		for(LoopModel lp : loopList){    //循环，Java的增强for循环。循环对象：loopList是刚刚查出来的负载节点的List<LoopModel>列表。
			loopIp=lp.getLoopIp().toString(); //获取IP赋值给loopIP.
			break;  //只要IP，跳出循环。
		}
		String result = "false";
		if(!loopList.isEmpty()){ //如果不是空值
			String port = "9524";
			String url = "http://"+loopIp+":"+port + "/Reversal/ManualExeReversal";
			Gson gson = new Gson();
			Map<String, Object> header = new HashMap<String, Object>();
			Map<String, Object> body = new HashMap<String, Object> ();
			body.put("esbflowno", esbFlowNo);
			try{
				String res  = sendMessage(header, body, url);
				JSONObject resultObj = JSONObject.fromObject(res);
				// Success is read from header.status here, while saveRevConfig reads
				// header.statuscode.
				String ststus = resultObj.getJSONObject("header").get("status").toString();
				if("0".equals(ststus)){
					result ="true";
				}
			}catch(Exception e){
				e.printStackTrace(); 
				logger.debug(e.getMessage());
				return JSONObject.fromObject(Message.buildFieldMessage(e.getMessage())).toString();
			} 
		}else{
			// With no loop no request is made, and the result is still reported as "true".
			result ="true";
		}
		// "true" yields the status of a success message; any other result yields the status of a
		// failure message.
		return JSONObject.fromObject("true".equals(result) ? Message.buildSuccessMessage(result) : Message.buildFieldMessage(result)).get("status").toString();
	}
	
	/**
	 * Standalone entry point that only prints what the Message builders produce; the first call's
	 * result is discarded.
	 */
	public static void main(String[] args) {
		Message.buildFieldMessage("系只能失败");
		System.out.println(Message.buildFieldMessage("fail"));
		System.out.println(JSONObject.fromObject(Message.buildSuccessMessage(Message.buildSuccessMessage("true"))).get("status").toString());
	}
	
}
