/*
 * Lets the monitor console query and edit transaction journals, journal classify entries and trans
 * policies on the ESB. It talks to a loop of the current node and turns the JSON replies into
 * beans for the pages. There are two transport paths. The journal query methods build a
 * header/body message, send it through sendMessage over HTTPConnecter to port 9525, and read
 * header.total and body.rows from the reply. The policy, classify and log methods use a JAX-RS
 * client on a base URL built from the loop IP and the "jouranl.rest.port" property of ESBConfig,
 * always sending a nodeId header. Every method uses only the first loop it gets and sends nothing
 * when there is none; exceptions are caught and logged, so callers get an empty list or a message
 * string, never an exception.
 */
package com.dc.esb.monitor.view.monitor.trans.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.components.AppPaginatorList;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassifyBean;
import com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean;
import com.dc.esb.monitor.view.monitor.trans.transquery.ExtParam;
import com.dc.esb.monitor.view.monitor.trans.transquery.OptParam;
import com.dc.esb.monitor.view.monitor.trans.transquery.TransQueryDataBean;
import com.dc.esb.monitor.view.monitor.trans.transquery.TransQueryDetailDataBean;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;

import net.sf.json.JSONObject;

import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * Stateless static helper; the only shared members are the logger and the date formatter, plus the
 * public path constants below.
 */
public class TransUtil {
 
	
	public static String REST_JournalPolicyInfo = "transPolicy/getTransPolicyInfo";
	public static String REST_JournalPolicyInsert = "transPolicy/addTransPolicy";
	public static String REST_JournalPolicyUpdate = "transPolicy/updateTransPolicy";
	public static String REST_JournalPolicyDel = "transPolicy/delTransPolicy";
	public static String REST_JOURANLINFO = "transInfo/getTransnfo";
	public static String REST_JOURANLLOGINFO = "transInfo/getJournallogMsg";
	public static String REST_JOURANLLOGOPT = "transInfo/getJournallogOpt";
	public static String REST_JOURANLEXTENDLOG = "transInfo/getJournalExtendLog";
	public static String REST_JOURANLLOGOPTDel = "transInfo/delTransOpt";
	public static String REST_JOURANLCLASSIFYQuery = "transClassify/getList";
	public static String REST_JOURANLCLASSIFYAdd = "transClassify/add";
	public static String REST_JOURANLCLASSIFYModify = "transClassify/modify";
	public static String REST_JOURANLCLASSIFYDel = "transClassify/delete";
	
	private final static MyLog logger = MyLogHelper.getFactory().getLog(TransUtil.class);
	/**
	 * SimpleDateFormat keeps internal state and is not thread-safe; because this one instance is
	 * static and shared, every use in queryJouranlInfo locks on it.
	 */
	private static SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Builds one condition for each non-empty filter field of the bean, always adds a servicetype
	 * "neq" condition, and sends the message to QueryJournalInfo on the node's first loop. The
	 * rows are mapped into TransQueryDataBean and returned with the server total and page. A page
	 * of 0 is treated as page 1. Example: a bean with only esbFlowNo "A" and a start date gives
	 * three conditions in this order: ESBFLOWNO eq [A], startDate bta [formatted date],
	 * servicetype neq [3].
	 */
	public static List<?> queryJouranlInfo(TransQueryDataBean bean,int currentPage ){
		if(currentPage == 0){
			currentPage = 1;
		}
		List<TransQueryDataBean> dataBeans = new ArrayList<TransQueryDataBean>();
		GlobalNodeSvc nodeSvc  = new GlobalNodeSvc();
		int total = 0;
		// The loops come from the node currently selected in the Faces session; the loop below
		// keeps only the first IP and stops.
		List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp = "";
		for(LoopModel lp:loopList){
			loopIp = lp.getLoopIp().toString();
			break;
		}
		// An empty loop list leaves loopIp as "" and total as 0, so no request is sent and the
		// empty list falls through to the return.
		if(!loopList.isEmpty()){
			String port = "9525";
			// Fixed port and path, unlike the REST methods further down that read their port from
			// ESBConfig.
			String url = "http://"+loopIp+":"+port+"/Journal/QueryJournalInfo";
	    	Gson gson = new Gson();
	    	
	    	// MessageUtil builds the header from the page number and the value 10; sendMessage
	    	// later places it beside the body as one message.
	    	Map<String,Object> header = MessageUtil.buildHeader(currentPage, 10);
	    	
	    	Map<String, Object> body = new HashMap<String, Object>();
	    	//查询条件
	    	Map map1 = new HashMap();
	    	Map map2 = new HashMap();
	    	Map map3 = new HashMap();
	    	Map map4 = new HashMap();
	    	Map map5 = new HashMap();
	    	Map map6 = new HashMap();
	    	
	    	List list1 = new ArrayList();
	    	List list2 = new ArrayList();
	    	List list3 = new ArrayList();
	    	List list4 = new ArrayList();
	    	List list5 = new ArrayList();
	    	List list6 = new ArrayList();
	    	
	    	List list = new ArrayList();  
	    	
	    	// Null and "" both mean no filter for that field; the same test guards each field
	    	// below.
	    	if(bean.getEsbFlowNo()!=null&&!"".equals(bean.getEsbFlowNo())){
	    		map1.put("key", "ESBFLOWNO");
	    		list1.add(bean.getEsbFlowNo());
	    		map1.put("value", list1);
	    		map1.put("optype", "eq");
	    		list.add(map1);
	    	}
	    	
	    	if(bean.getLogicchannel()!=null&&!"".equals(bean.getLogicchannel())){
	    		map2.put("key", "logicchannel");
	    		list2.add(bean.getLogicchannel());
	    		map2.put("value", list2);
	    		map2.put("optype", "eq");
	    		list.add(map2);
	    	}
	    	
	    	if(bean.getServiceId()!=null&&!"".equals(bean.getServiceId())){
	    		map3.put("key", "serviceid");
	    		list3.add(bean.getServiceId());
	    		map3.put("value", list3);
	    		map3.put("optype", "eq");
	    		list.add(map3);
	    	}
	    	
	    	if(bean.getStartDate()!=null&&!"".equals(bean.getStartDate())){
	    		map4.put("key", "startDate");
	    		// Locks the shared formatter so two requests formatting at once cannot corrupt
	    		// each other's output.
	    		synchronized (dateFormater) {
	    			list4.add(dateFormater.format(bean.getStartDate()));
	    		}
	    		map4.put("value", list4);
	    		// Start and end dates share the optype "bta" and are told apart only by their keys
	    		// startDate and endDate.
	    		map4.put("optype", "bta");
	    		list.add(map4);
	    	}
	    	
	    	if(bean.getEndDate()!=null&&!"".equals(bean.getEndDate())){
	    		map5.put("key", "endDate");
	    		synchronized (dateFormater) {
	    			list5.add(dateFormater.format(bean.getEndDate()));
	    		}
	    		map5.put("value", list5);
	    		map5.put("optype", "bta");
	    		list.add(map5);
	    	}
	    	
	    	//排除servicetype为3的记录
	    	map6.put("key", "servicetype");
    		// This condition is added whatever the bean holds, so the list is never empty here and
    		// the body always carries a "condition" entry.
    		list6.add("3");
    		map6.put("value", list6);
    		map6.put("optype", "neq");
    		list.add(map6);
	    	
	    	if(list.size()>0){
	    		body.put("condition", list);
	    	}
			
			try {
				// sendMessage passes any transport failure up to here, where the catch below
				// swallows it.
				String  result = sendMessage(header, body, url);
				JSONObject resultObj = JSONObject.fromObject(result);
				// total arrives as text in header.total; a missing header or a value that is not a
				// number throws before any rows are read, so total stays 0 and no rows are added.
				total = Integer.parseInt(resultObj.getJSONObject("header").get("total").toString());
				if(!"0".equals(total)){
					String datas = JSONObject.fromObject(result).getJSONObject("body").get("rows").toString();
					// Renames the lowercase keys in the raw rows JSON to the bean's field names,
					// because Gson matches JSON keys to field names exactly. replaceAll works on
					// the whole text, so a value that contains one of these words is renamed as
					// well.
					datas = datas.replaceAll("esbflowno", "esbFlowNo").replaceAll("esbserviceflowno", "esbServiceFlowNo")
							 .replaceAll("logicchannel", "logicchannel").replaceAll("serviceid", "ServiceId").replaceAll("operstamp", "operstamp")
							 .replaceAll("respstatus", "RespStatus");
					// The anonymous TypeToken subclass keeps the generic type
					// ArrayList<TransQueryDataBean> so Gson can build typed elements.
					dataBeans.addAll(gson.fromJson(datas,new TypeToken<ArrayList<TransQueryDataBean>>(){}.getType()));
				}
			} catch (Exception e) {
				// The error is printed and logged at debug level only; the method goes on and
				// returns whatever has been collected.
				e.printStackTrace();
				logger.debug(e.getMessage());
			}
		}
		if(!"0".equals(total)){
			// Wraps this page's rows together with the server total and the current page so the
			// paginator can show page counts.
			AppPaginatorList<TransQueryDataBean> page = new AppPaginatorList<TransQueryDataBean>(dataBeans,total,currentPage);
			return page;
		}
		return dataBeans;
	} 
	
	/**
	 * Same request and reply flow as queryJouranlInfo, but against QueryJournalInfoByFlowNo with
	 * at most one condition: ESBFLOWNO "like" the given value. A null or empty flow number sends a
	 * body with no "condition" entry, and no servicetype condition is ever added.
	 */
	public static List<?> queryJournalInfoByFlowNo(String esbflowno,int currentPage ){
		if(currentPage == 0){
			currentPage = 1;
		}
		List<TransQueryDataBean> dataBeans = new ArrayList<TransQueryDataBean>();
		GlobalNodeSvc nodeSvc  = new GlobalNodeSvc();
		int total = 0;
		List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp = "";
		for(LoopModel lp:loopList){
			loopIp = lp.getLoopIp().toString();
			break;
		}
		if(!loopList.isEmpty()){
			String port = "9525";
			String url = "http://"+loopIp+":"+port+"/Journal/QueryJournalInfoByFlowNo";
	    	Gson gson = new Gson();
	    	
	    	Map<String,Object> header = MessageUtil.buildHeader(currentPage, 10);
	    	
	    	Map<String, Object> body = new HashMap<String, Object>();
	    	//查询条件
	    	Map map1 = new HashMap();
	    	
	    	List list1 = new ArrayList();
	    	
	    	List list = new ArrayList();  
	    	
	    	if(esbflowno!=null&&!"".equals(esbflowno)){
	    		map1.put("key", "ESBFLOWNO");
	    		list1.add(esbflowno);
	    		map1.put("value", list1);
	    		map1.put("optype", "like");
	    		list.add(map1);
	    	}
	    	
	    	if(list.size()>0){
	    		body.put("condition", list);
	    	}
			
			try {
				String  result = sendMessage(header, body, url);
				JSONObject resultObj = JSONObject.fromObject(result);
				// Rows are read before total here, so a reply without body.rows throws first and
				// total stays 0.
				String datas = JSONObject.fromObject(result).getJSONObject("body").get("rows").toString();
				total = Integer.parseInt(resultObj.getJSONObject("header").get("total").toString());
				if(!"0".equals(total)){
					// Also renames flowstepid and locationid, which the detail rows of this
					// endpoint carry.
					datas = datas.replaceAll("esbflowno", "esbFlowNo").replaceAll("esbserviceflowno", "esbServiceFlowNo")
							 .replaceAll("logicchannel", "logicchannel").replaceAll("serviceid", "ServiceId").replaceAll("operstamp", "operstamp")
							 .replaceAll("respstatus", "RespStatus").replaceAll("flowstepid", "FlowStepId").replaceAll("locationid", "LocationId");
					dataBeans.addAll(gson.fromJson(datas,new TypeToken<ArrayList<TransQueryDataBean>>(){}.getType()));
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			}
		}
		if(!"0".equals(total)){
			AppPaginatorList<TransQueryDataBean> page = new AppPaginatorList<TransQueryDataBean>(dataBeans,total,currentPage);
			return page;
		}
		return dataBeans;
	} 
	
	/**
	 * Fetches one journal step by flow number and step id from QueryJournalInfoDetail. The whole
	 * reply body is a single object: it is parsed into TransQueryDetailDataBean and copied field
	 * by field into a TransQueryDataBean. The result is returned as a one-element list for the
	 * table.
	 */
	public static List<?> queryJournalInfoDetail(String esbServiceFlowNo,String flowStepId ){
		List<TransQueryDataBean> dataBeans = new ArrayList<TransQueryDataBean>();
		TransQueryDataBean model = new TransQueryDataBean();
		GlobalNodeSvc nodeSvc  = new GlobalNodeSvc();
		List<LoopModel> loopList = nodeSvc.getCurrentLoopsInfo(FacesUtils.getCurrentNode());
		String loopIp = "";
		for(LoopModel lp:loopList){
			loopIp = lp.getLoopIp().toString();
			break;
		}
		if(!loopList.isEmpty()){
			String port = "9525";
			String url = "http://"+loopIp+":"+port+"/Journal/QueryJournalInfoDetail";
	    	Gson gson = new Gson();
	    	
	    	// The detail query asks for page 1 only, since the reply is one record and not a page
	    	// of rows.
	    	Map<String,Object> header = MessageUtil.buildHeader(1, 10);
	    	
	    	Map<String, Object> body = new HashMap<String, Object>();
	    	//查询条件
	    	Map map1 = new HashMap();
	    	Map map2 = new HashMap();
	    	
	    	List list1 = new ArrayList();
	    	List list2 = new ArrayList();
	    	
	    	
	    	List list = new ArrayList();  
	    	
	    	if(esbServiceFlowNo!=null&&!"".equals(esbServiceFlowNo)){
	    		// The key is lowercase here, while the list queries send "ESBFLOWNO".
	    		map1.put("key", "esbflowno");
	    		list1.add(esbServiceFlowNo);
	    		map1.put("value", list1);
	    		map1.put("optype", "eq");
	    		list.add(map1);
	    	}
	    	
	    	if(flowStepId!=null&&!"".equals(flowStepId)){
	    		map2.put("key", "flowstepid");
	    		list2.add(flowStepId);
	    		map2.put("value", list2);
	    		map2.put("optype", "eq");
	    		list.add(map2);
	    	}
	    	
	    	if(list.size()>0){
	    		body.put("condition", list);
	    	}
			
			try {
				String  result = sendMessage(header, body, url);
				// Takes the whole body object, not body.rows as in the list queries.
				String datas = JSONObject.fromObject(result).getJSONObject("body").toString();
				TransQueryDetailDataBean fromJson = gson.fromJson(datas,new TypeToken<TransQueryDetailDataBean>(){}.getType());
				model.setDescription(fromJson.getDescription());
				model.SetEditType(fromJson.getEditType());
				model.setEndDate(fromJson.getEndDate());
				model.setEsbFlowNo(fromJson.getEsbflowno());
				model.setEsbServiceFlowNo(fromJson.getEsbserviceflowno());
				model.setEsbServSequ(fromJson.getEsbServSequ());
				model.setExtendkey(fromJson.getExtendkey());
				model.setExtendvalue(fromJson.getExtendvalue());
				model.setExtMessage(new ArrayList<Param>());
				List<ExtParam> extParam = fromJson.getExtmsg();
				model.setExtmsg(extParam);
				// Turns each ExtParam into a Param, with extendkey as name and extendvalue as
				// value; a null extmsg leaves an empty list. Example: extmsg [{extendkey "k",
				// extendvalue "v"}] gives one Param k/v.
				List<Param> extList = new ArrayList<Param>();
				if(extParam!=null){
					Param p = null;
					for(ExtParam ep : extParam){
						p = new Param();
						p.setName(ep.getExtendkey());
						p.setValue(ep.getExtendvalue());
						extList.add(p);
					}
				}
				model.setExtMessage(extList);
				model.setFinall_RespStatus(fromJson.getFinall_RespStatus());
				model.setFlowStepId(fromJson.getFlowstepid());
				// Both id setters get the serviceid, the same value that setServiceId gets further
				// down.
				model.setId(fromJson.getServiceid());
				model.setID(fromJson.getServiceid());
				model.setLocation(fromJson.getLocation());
				model.setLocationId(fromJson.getLocationid());
				model.setLogicchannel(fromJson.getLogicchannel());
				model.setName(fromJson.getName());
				model.setNewguy(fromJson.getNotNewguy());
				model.setNodeid(fromJson.getNodeid());
				model.setOperstamp(fromJson.getOperstamp());
				// Only the first OptParam is used: preflowno becomes the name, postflowno the
				// value and serviceflow the description. An empty list leaves the Param blank. A
				// null optmsg throws NullPointerException, which is caught, and the model keeps
				// only the fields set up to this point.
				Param pp = new Param();
				List<OptParam> optList = fromJson.getOptmsg();
				if(optList.size()>0){
					pp.setName(optList.get(0).getPreflowno());
					pp.setValue(optList.get(0).getPostflowno());
					pp.setDescription(optList.get(0).getServiceflow());
				}
				model.setOptMessage(pp);
				model.setPkgContent(fromJson.getPkgcontent());
				model.setProjectid(fromJson.getProjectid());
				model.setRespCode(fromJson.getRespcode());
				model.setRespFlowNo(fromJson.getRespFlowNo());
				model.setRespMsg(fromJson.getRespmsg());
				model.setRespResult(fromJson.getRespResult());
				model.setRespStatus(fromJson.getRespstatus());
				model.setRowSelected(fromJson.getRowSelected());
				model.setServiceId(fromJson.getServiceid());
				model.setServiceType(fromJson.getServicetype());
				model.setStartDate(fromJson.getStartDate());
				model.setType(fromJson.getType());
				model.setRespStatus(fromJson.getRespstatus());
				
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			}
		}
		if(model!=null){
			// The model is added even when no loop exists or the request failed, so the list
			// always holds one bean, which may have no fields set.
			dataBeans.add(model);
		};
		return dataBeans;
	}
	
	/**
	 * Reads log data for one flow step from the first loop of getLoops("2"). operation picks the
	 * endpoint: "LogMsg", "LogOpt" or "ExtendLog". Any other value sends no request and leaves
	 * result empty. The reply's top-level "rows" are mapped to TransQueryDataBean.
	 */
	public static List<?> getJournallogMsg(String esbFlowNo,String flowstepid,String operation){
		List<TransQueryDataBean> dataBeans = new ArrayList<TransQueryDataBean>();
		GlobalNodeSvc nodeSvc  = new GlobalNodeSvc();
		List<LoopModel> transInfo = nodeSvc.getLoops("2");
		if(!transInfo.isEmpty()) { 
			   String loopIp = transInfo.get(0).getLoopIp();
			   // The port comes from configuration, so a missing property produces a base URL
			   // containing "null".
			   String port = ESBConfig.getConfig().getProperty("jouranl.rest.port");
				//网关restful
			   String prefixUrl = "http://"+loopIp+":"+port+"/";
			   // A new JAX-RS client with multipart support is built on every call; paths are
			   // added to this base target.
			   WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			   Form forms = new Form();   
			   Gson gson = new Gson();
			   try {
				   String result = "";
				   if("LogMsg".equals(operation)){
					   // GET with esbFlowNo and flowstepid as query parameters, accepting
					   // text/plain and reading the body as a String; the nodeId header comes from
					   // the same first loop.
					   result = target.path(REST_JOURANLLOGINFO).queryParam("esbFlowNo", esbFlowNo)
								  .queryParam("flowstepid", flowstepid).request(MediaType.TEXT_PLAIN_TYPE)
								  .header("nodeId",transInfo.get(0).getNodeId()).get(String.class);
				   }else if("LogOpt".equals(operation)){
					   result = target.path(REST_JOURANLLOGOPT).queryParam("esbFlowNo", esbFlowNo)
								  .queryParam("flowstepid", flowstepid).request(MediaType.TEXT_PLAIN_TYPE)
								  .header("nodeId",transInfo.get(0).getNodeId()).get(String.class);
				   }else if("ExtendLog".equals(operation)){
					   result = target.path(REST_JOURANLEXTENDLOG).queryParam("esbFlowNo", esbFlowNo)
								  .queryParam("flowstepid", flowstepid).request(MediaType.TEXT_PLAIN_TYPE)
								  .header("nodeId",transInfo.get(0).getNodeId()).get(String.class);
				   }
					
					// Unlike the journal queries, these REST replies keep "rows" at the top level,
					// with no header/body wrapper.
					String datas = JSONObject.fromObject(result).get("rows").toString();
					dataBeans.addAll(gson.fromJson(datas,new TypeToken<ArrayList<TransQueryDataBean>>(){}.getType()));
			 } catch (Exception e) {
			   e.printStackTrace();
			   logger.debug(e.getMessage());
			 }
		}
		return dataBeans;
	} 
	
	/**
	 * GETs the trans policies that match channel, service and flow type from the first loop and
	 * maps the top-level rows into TransConfigDataBean; on any failure the list returned is empty.
	 */
	public static List<?> getTransPolicyInfo(String channelId,String serviceId,String flowType){
		List<TransConfigDataBean> dataBeans = new ArrayList<TransConfigDataBean>();
		GlobalNodeSvc nodeSvc  = new GlobalNodeSvc();
		List<LoopModel> allFlow = nodeSvc.getLoops("2");
		if(!allFlow.isEmpty()) { 
			   String loopIp = allFlow.get(0).getLoopIp();
			   String port = ESBConfig.getConfig().getProperty("jouranl.rest.port");
				//网关restful
			   String prefixUrl = "http://"+loopIp+":"+port+"/";
			   WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			   Form forms = new Form();   
			   Gson gson = new Gson();
			   try {
					String result = target.path(REST_JournalPolicyInfo).queryParam("channelId", channelId)
							.queryParam("serviceId", serviceId).queryParam("flowType", flowType).request(MediaType.TEXT_PLAIN_TYPE)
							   .header("nodeId",allFlow.get(0).getNodeId()).get(String.class);
					String datas = JSONObject.fromObject(result).get("rows").toString();
					dataBeans.addAll(gson.fromJson(datas,new TypeToken<ArrayList<TransConfigDataBean>>(){}.getType()));
			 } catch (Exception e) {
			   e.printStackTrace();
			   logger.debug(e.getMessage());
		   }
		}
		return dataBeans;
	} 
	
	/**
	 * Serializes the bean with Gson into the form field "data" and POSTs it form-urlencoded.
	 * editType "add" inserts and any other value updates. A null editType throws inside the try
	 * and leaves result as "false".
	 */
	public static String transPolicySave(TransConfigDataBean bean,String editType){
		GlobalNodeSvc nodeSvc  = new GlobalNodeSvc();
		String result = "false";
		List<LoopModel> transInfo = nodeSvc.getLoops("2");
		if(!transInfo.isEmpty()) { 
			   String loopIp = transInfo.get(0).getLoopIp();
			   String port = ESBConfig.getConfig().getProperty("jouranl.rest.port");
				//网关restful
			   String prefixUrl = "http://"+loopIp+":"+port+"/";
			   WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			   Form forms = new Form();   
			   Gson gson = new Gson();
			   try {
				   forms.param("data", (new Gson()).toJson(bean));
				   if(editType.equals("add")){
					   // The reply text is kept as result; only its comparison with "false" at the
					   // end decides success.
					   result = target.path(REST_JournalPolicyInsert)
							   .request("text/plain")
							   .header("nodeId",transInfo.get(0).getNodeId()).post(Entity.entity(
						                forms,
						                javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED_TYPE),String.class);
				   }else{
					   result = target.path(REST_JournalPolicyUpdate)
							   .request("text/plain")
							   .header("nodeId",transInfo.get(0).getNodeId()).post(Entity.entity(
					                forms,
					                javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED_TYPE),String.class);
				   }
			 } catch (Exception e) {
			   e.printStackTrace();
			   logger.debug(e.getMessage());
			 }
		} 
		// Returns only the "message" field of the success message. Any reply other than the
		// literal "false" counts as success, and no loop or a caught error leaves "false".
		return JSONObject.fromObject(Message.buildSuccessMessage(!"false".equals(result))).get("message").toString();
	}
	
	/**
	 * DELETEs the policy named by channel, service and flow type, passed as query parameters. A
	 * reply returns the full JSON of buildSuccessMessage(reply); an exception returns the full
	 * JSON of buildFieldMessage with its text.
	 */
	public static String delTransPolicy(TransConfigDataBean dataBeans ){
		GlobalNodeSvc nodeSvc  = new GlobalNodeSvc();
		String result = "false";
		List<LoopModel> transInfo = nodeSvc.getLoops("2");
		if(!transInfo.isEmpty()) { 
			   String loopIp = transInfo.get(0).getLoopIp();
			   String port = ESBConfig.getConfig().getProperty("jouranl.rest.port");
				//网关restful
			   String prefixUrl = "http://"+loopIp+":"+port+"/";
			   WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			   Form forms = new Form();   
			   Gson g = new Gson(); 
			   try {
				   result = target.path(REST_JournalPolicyDel).queryParam("channelId", dataBeans.getChannelId())
						   .queryParam("serviceId", dataBeans.getServiceId()).queryParam("channelId", dataBeans.getChannelId())
						   .queryParam("flowType", dataBeans.getFlowType()).request(MediaType.TEXT_PLAIN_TYPE)
							   .header("nodeId",transInfo.get(0).getNodeId()).delete(String.class);
				   return JSONObject.fromObject(Message.buildSuccessMessage(result)).toString();
			 } catch (Exception e) {
			   e.printStackTrace();
			   logger.debug(e.getMessage());
			   return JSONObject.fromObject(Message.buildFieldMessage(e.getMessage())).toString();
			 }
		} 
		// Reached only when no loop exists: result is forced to "true", so only the message field
		// of buildSuccessMessage(true) comes back, not the full JSON of the other branches.
		result = "true";
		return JSONObject.fromObject(Message.buildSuccessMessage(!"false".equals(result))).get("message").toString();
	}
	
	/**
	 * GETs the classify entries that match name and location and maps the top-level rows into
	 * ClassifyBean; failures give an empty list.
	 */
	public static List<?> getJournalClassifyInfo(String name,String location){
		List<ClassifyBean> dataBeans = new ArrayList<ClassifyBean>();
		GlobalNodeSvc nodeSvc  = new GlobalNodeSvc();
		List<LoopModel> transInfo = nodeSvc.getLoops("2");
		if(!transInfo.isEmpty()) { 
			   String loopIp = transInfo.get(0).getLoopIp();
			   String port = ESBConfig.getConfig().getProperty("jouranl.rest.port");
				//网关restful
			   String prefixUrl = "http://"+loopIp+":"+port+"/";
			   WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			   Form forms = new Form();   
			   Gson gson = new Gson();
			   try {
					String result = target.path(REST_JOURANLCLASSIFYQuery).queryParam("name", name)
							.queryParam("location", location).request(MediaType.TEXT_PLAIN_TYPE)
							   .header("nodeId",transInfo.get(0).getNodeId()).get(String.class);
					String datas = JSONObject.fromObject(result).get("rows").toString();
					dataBeans.addAll(gson.fromJson(datas,new TypeToken<ArrayList<ClassifyBean>>(){}.getType()));
			 } catch (Exception e) {
			   e.printStackTrace();
			   logger.debug(e.getMessage());
		   }
		}
		return dataBeans;
	}
	
	/**
	 * Posts the bean as JSON in the form field "data", adding when editType is "add" and modifying
	 * otherwise. Unlike transPolicySave, a caught exception returns the full failure JSON instead
	 * of falling through to the message string.
	 */
	public static String saveJournalClassifyInfo(ClassifyBean bean,String editType){
		GlobalNodeSvc nodeSvc  = new GlobalNodeSvc();
		String result = "false";
		List<LoopModel> transInfo = nodeSvc.getLoops("2");
		if(!transInfo.isEmpty()) { 
			   String loopIp = transInfo.get(0).getLoopIp();
			   String port = ESBConfig.getConfig().getProperty("jouranl.rest.port");
				//网关restful
			   String prefixUrl = "http://"+loopIp+":"+port+"/";
			   WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			   Form forms = new Form();   
			   Gson gson = new Gson();
			   try {
				   forms.param("data", (new Gson()).toJson(bean));
				   if(editType.equals("add")){
					   result = target.path(REST_JOURANLCLASSIFYAdd)
							   .request("text/plain")
							   .header("nodeId",transInfo.get(0).getNodeId()).post(Entity.entity(
						                forms,
						                javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED_TYPE),String.class);
				   }else{
					   result = target.path(REST_JOURANLCLASSIFYModify)
							   .request("text/plain")
							   .header("nodeId",transInfo.get(0).getNodeId()).post(Entity.entity(
					                forms,
					                javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED_TYPE),String.class);
				   }
			 } catch (Exception e) {
			   e.printStackTrace();
			   logger.debug(e.getMessage());
			   return JSONObject.fromObject(Message.buildFieldMessage(e.getMessage())).toString();
			 }
		} 
		return JSONObject.fromObject(Message.buildSuccessMessage(!"false".equals(result))).get("message").toString();
	}
	
	/**
	 * DELETEs the classify entry chosen by the bean's name and location, with the same three
	 * return shapes as delTransPolicy.
	 */
	public static String delJournalClassifyInfo(ClassifyBean dataBeans ){
		GlobalNodeSvc nodeSvc  = new GlobalNodeSvc();
		String result = "false";
		List<LoopModel> transInfo = nodeSvc.getLoops("2");
		if(!transInfo.isEmpty()) { 
			   String loopIp = transInfo.get(0).getLoopIp();
			   String port = ESBConfig.getConfig().getProperty("jouranl.rest.port");
				//网关restful
			   String prefixUrl = "http://"+loopIp+":"+port+"/";
			   WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			   Gson g = new Gson(); 
			   try {
				   result = target.path(REST_JOURANLCLASSIFYDel).queryParam("name", dataBeans.getName())
						   .queryParam("location", dataBeans.getLocation()).request(MediaType.TEXT_PLAIN_TYPE)
							   .header("nodeId",transInfo.get(0).getNodeId()).delete(String.class);
				   return JSONObject.fromObject(Message.buildSuccessMessage(result)).toString();
			 } catch (Exception e) {
			   e.printStackTrace();
			   logger.debug(e.getMessage());
			   return JSONObject.fromObject(Message.buildFieldMessage(e.getMessage())).toString();
			 }
		} 
		result = "true";
		return JSONObject.fromObject(Message.buildSuccessMessage(!"false".equals(result))).get("message").toString();
	}
	
	/**
	 * Sends a DELETE to transInfo/delTransOpt carrying only the nodeId header and no query
	 * parameters; the return shapes match delTransPolicy.
	 */
	public static String delJournalOptInfo(TransQueryDataBean dataBeans ){
		GlobalNodeSvc nodeSvc  = new GlobalNodeSvc();
		String result = "false";
		List<LoopModel> transInfo = nodeSvc.getLoops("2");
		if(!transInfo.isEmpty()) { 
			   String loopIp = transInfo.get(0).getLoopIp();
			   String port = ESBConfig.getConfig().getProperty("jouranl.rest.port");
				//网关restful
			   String prefixUrl = "http://"+loopIp+":"+port+"/";
			   WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
			   Gson g = new Gson(); 
			   try {
				   result = target.path(REST_JOURANLLOGOPTDel).request(MediaType.TEXT_PLAIN_TYPE)
							   .header("nodeId",transInfo.get(0).getNodeId()).delete(String.class);
				   return JSONObject.fromObject(Message.buildSuccessMessage(result)).toString();
			 } catch (Exception e) {
			   e.printStackTrace();
			   logger.debug(e.getMessage());
			   return JSONObject.fromObject(Message.buildFieldMessage(e.getMessage())).toString();
			 }
		} 
		result = "true";
		return JSONObject.fromObject(Message.buildSuccessMessage(!"false".equals(result))).get("message").toString();
	}
	
	
	
	
	/**
	 * Wraps header and body into one {"header","body"} map, sends it as UTF-8 JSON bytes through
	 * HTTPConnecter.sendSyn with the value 30, and decodes the byte[] reply as UTF-8. Errors are
	 * rethrown for the caller to handle.
	 */
	public static String sendMessage(Map<String,Object> header,Map<String, Object> body,String url)throws Exception{
		
		HTTPConnecter httpConn = new HTTPConnecter(url);
		String resp = null;
		try{
			Map<String,Object> message = new HashMap<String,Object>();
			message.put("header", header);
			message.put("body", body);
			Gson gson = new Gson();
			// The cast requires sendSyn to return a byte array; any other result type throws
			// ClassCastException to the caller.
			resp = new String((byte[])httpConn.sendSyn(gson.toJson(message).getBytes("UTF-8"),30),"UTF-8");
		}catch(Exception e){
			throw e;
		}
		return resp;
	}
	
	/**
	 * Checks the detail mapping offline: parses a sample reply, takes its body object and feeds it
	 * to the same Gson TypeToken call as queryJournalInfoDetail, printing both the body and the
	 * resulting bean.
	 */
	public static void main(String[] args) {
		String json = "{\"header\":{\"status\":\"0\",\"message\":\"0\",\"total\":\"4\" }," +
				"\"body\":{\"esbflowno\":\"Node004-Road004-local_in-20160830091451-000014\"," +
				"\"esbserviceflowno\":\"Node004-Road004-local_in-20160830091451-000014\",\"logicchannel\":\"c004\"," +
				"\"serviceid\":\"s004\",\"operstamp\":\"2016-08-30 09:13:53\"," +
				"\"respstatus\":\"1\",\"flowstepid\":\"4\"," +
				"\"locationid\":\"local_in\",\"servicetype\":\"1\"," +
				"\"optmsg\":[{\"preflowno\":\"\",\"postflowno\":\"\",\"serviceflow\":\"\" }," +
				"{\"preflowno\":\"\",\"postflowno\":\"\",\"serviceflow\":\"\" }," +
				"{\"preflowno\":\"\",\"postflowno\":\"\",\"serviceflow\":\"\" }," +
				"{\"preflowno\":\"\",\"postflowno\":\"\",\"serviceflow\":\"\" }]," +
				"\"extmsg\":[{\"extendkey\":\"\",\"extendvalue\":\"\" }," +
				"{\"extendkey\":\"\",\"extendvalue\":\"\" }," +
				"{\"extendkey\":\"\",\"extendvalue\":\"\" }," +
				"{\"extendkey\":\"\",\"extendvalue\":\"\" }]," +
				"\"respcode\":\"\",\"respmsg\":\"\",\"pkgcontent\":\"success\" } }";
		// Takes the body object alone, as queryJournalInfoDetail does, so the header's total plays
		// no part in this mapping.
		String body = JSONObject.fromObject(json).getJSONObject("body").toString();
		System.out.println(body);
		Gson gson = new Gson();
		Object fromJson = gson.fromJson(body,new TypeToken<TransQueryDetailDataBean>(){}.getType());
		System.out.println(fromJson);
	}

}
