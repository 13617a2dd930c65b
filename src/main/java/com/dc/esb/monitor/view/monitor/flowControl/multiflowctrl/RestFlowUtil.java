/*
 * Fetches flow-control rows over REST from the flow nodes listed by GlobalNodeSvc. query builds a
 * client for each node in turn and returns as soon as one call completes, decoding the rows into
 * MultiFlowCtrlDataBean or MultiTokenAssignDataBean depending on the requested type.
 */
package com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.monitor.flowControl.multiTokenAssign.MultiTokenAssignDataBean;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.ESBConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import net.sf.json.JSONObject;

import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class RestFlowUtil {
	
	/**
	 * Relative paths appended to each node's base URL.
	 */
	public static String REST_DIMQUERYURL = "flowdim/getDim";
	public static String REST_TOKENASSIGNQUERYURL = "flowtoken/getToken";
	public static String REST_LOCALQUERYURL = "localtoken/getToken";
	
	private static final MyLog logger = MyLogHelper.getFactory().getLog(RestFlowUtil.class);

	/**
	 * type 0 asks for dimensions filtered by dimension; type 1 asks for token assignments, sending
	 * the same string as keyword; any other type returns an empty list at the first node. A node
	 * whose call throws has its stack trace printed and the next node is tried. If every node
	 * fails or none are listed, the list comes back empty.
	 */
	public static List<?> query(String dimension,int type){
		List<Object> dataBeans = new ArrayList<Object>();
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> allFlow = nodeSvc.getFlowsName();
		if(allFlow!=null&&allFlow.size()>0){
			for(LoopModel flow:allFlow){
				String loopIp = flow.getLoopIp();
				String port = ESBConfig.getConfig().getProperty("flow.rest.port");
				String flowType = flow.getType();
				if("suber".equals(flowType)){
					port = ESBConfig.getConfig().getProperty("flow.rest.port.sub");
				}
				String prefixUrl = "http://"+loopIp+":"+port+"/";
				WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
				
				Gson gson = new Gson();
				try {
                    String datas = "";
					switch (type) {
					case 0:
						// An empty filter is sent as null instead of an empty value. The nodeId
						// header always carries the first listed node's id, whichever node is
						// being called.
						String result = target.path(REST_DIMQUERYURL)
                                .queryParam("dimension", (dimension.equals("") ? null : dimension))
                                .request(MediaType.TEXT_PLAIN_TYPE)
                                .header("nodeId", allFlow.get(0).getNodeId())
                                .get(String.class);
						// Only the 'rows' array of the JSON reply is decoded into beans.
						datas= JSONObject.fromObject(result).get("rows").toString();
                        dataBeans.addAll(gson.fromJson(datas, new TypeToken<ArrayList<MultiFlowCtrlDataBean>>() {}.getType()));

                        // Returning inside the loop means later nodes are queried only if an
                        // earlier one threw.
                        return dataBeans;

					case 1:
						String tokenResult = target.path(REST_TOKENASSIGNQUERYURL)
                                .queryParam("keyword", (dimension.equals("") ? null : dimension))
                                .request(MediaType.TEXT_PLAIN_TYPE)
                                .header("nodeId", allFlow.get(0).getNodeId())
                                .get(String.class);
                        datas= JSONObject.fromObject(tokenResult).get("rows").toString();
						dataBeans.addAll(gson.fromJson(datas, new TypeToken<ArrayList<MultiTokenAssignDataBean>>() {}.getType()));

						return dataBeans;
						
					default:
						return dataBeans;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
		}
		return dataBeans;
	}

}
