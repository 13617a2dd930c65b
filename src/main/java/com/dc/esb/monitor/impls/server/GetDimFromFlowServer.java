/*
 * Fetches flow-control dimension records (lists of MultiFlowCtrlDataBean) from the REST endpoint
 * flowdim/getDim on the flow servers that GlobalNodeSvc lists, and keeps the latest list in one
 * shared instance. The private constructor, reached through getInstance, runs init, which blocks
 * and retries once a second until some flow server answers or no flows are registered. Each later
 * getDim call queries the servers again through requestDimFromServer and replaces dim with what
 * the first responding server returns. Both fetch paths take the port from ESBConfig, using
 * flow.rest.port.sub for flows of type "suber", and open and close a new Jersey client for each
 * attempt.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlDataBean;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.ESBConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import net.sf.json.JSONObject;

import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class GetDimFromFlowServer {

	private static final MyLog logger = MyLogHelper.getFactory().getLog(GetDimFromFlowServer.class);
	/**
	 * Latest dimension list; it is null until a fetch succeeds, when no flows are registered, or
	 * when a server reports a total of zero.
	 */
	private List<MultiFlowCtrlDataBean> dim;

	/**
	 * Stays true until init gets an answer from some server, and nothing sets it back, so getDim
	 * calls init again only while no server has ever answered.
	 */
	private boolean isRefresh = true;

	/**
	 * Blocks in init while no server has answered yet, then always sends a fresh request, so each
	 * call costs at least one HTTP round trip.
	 */
	public List<MultiFlowCtrlDataBean> getDim() {
        if (dim == null && isRefresh) {
            init();
        }
        requestDimFromServer();
		return dim;
	}

    public void setDim(List<MultiFlowCtrlDataBean> dim) {
        this.dim = dim;
    }

    private GetDimFromFlowServer() {
		init();
	}
    
    private void requestDimFromServer() {
        GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
        List<LoopModel> allFlow = nodeSvc.getFlowsName();
        // With no flows the cached list is cleared rather than kept.
        if (allFlow == null || allFlow.size() <= 0) {
            dim = null;
            return;
        } 
        else {
            // 将更新dim表
            for (LoopModel flow : allFlow) {
                String loopip = flow.getLoopIp();
                String flownodeid = flow.getNodeId();
    
                String port = ESBConfig.getConfig().getProperty("flow.rest.port");
                if ("suber".equals(flow.getType())) {
                    port = ESBConfig.getConfig().getProperty("flow.rest.port.sub");
                }
                String prefixUrl = "http://" + loopip + ":" + port + "/";
                Client client = ClientBuilder.newClient().register(MultiPartFeature.class);
                WebTarget target = client.target(prefixUrl);
                String result = null;
                try {
                    result = target.path("flowdim/getDim")
                            .queryParam("nodeid", flownodeid)
                            .request(MediaType.TEXT_PLAIN_TYPE)
                            .get(String.class);
                    if (result != null) {
                        dim = convertMultiFlowCtrlDataBean(result);
                    }
                    // Stops at the first server that answers and skips a failing one; if every
                    // server fails, dim keeps its previous value.
                    break;
                } catch (Exception e) {
                    continue;
                } finally {
                    client.close();
                }
            }
            // 更新完毕
        }
    }

	public void init() {
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<LoopModel> allFlow = nodeSvc.getFlowsName();
		// With no flows the method returns at once and isRefresh stays true, so the next getDim
		// tries init again.
		if (allFlow == null || allFlow.size() <= 0) {
			return;
		}
		int count = 0;
		// 每秒重试一次，直到从某个流控服务器成功获取维度
		while (isRefresh) {
			boolean isSuccess = false;
			for (LoopModel flow : allFlow) {
				String loopip = flow.getLoopIp();
				String flownodeid = flow.getNodeId();

				String port = ESBConfig.getConfig().getProperty("flow.rest.port");
				if ("suber".equals(flow.getType())) {
					port = ESBConfig.getConfig().getProperty("flow.rest.port.sub");
				}
				String prefixUrl = "http://" + loopip + ":" + port + "/";

				Client client = ClientBuilder.newClient().register(MultiPartFeature.class);
				WebTarget target = client.target(prefixUrl);

				String result = null;
				try {
					result = target.path("flowdim/getDim").queryParam("nodeid", flownodeid)
							.request(MediaType.TEXT_PLAIN_TYPE).get(String.class);
					if (result != null) {
						dim = convertMultiFlowCtrlDataBean(result);
					}
					// An answer counts as success even when the body is null, which ends the
					// retrying without changing dim.
					isSuccess = true;
					break;
				} catch (Exception e) {
					isSuccess = false;
					continue;
				} finally {
					// Runs on both the break and the continue path, so each attempt's client is
					// closed before the next one opens.
					client.close();
				}
			}
			if (isSuccess) {
				isRefresh = false;
			} else {
				if (logger.isErrorEnabled()) {
					logger.error("从流控服务器获取维度失败！");
				}
				count++;
				if (logger.isErrorEnabled()) {
					logger.error("开始1秒后第[ " + count + " ]次从流控服务器获取维度信息！");
				}
				// Waits one second between rounds, and each new round tries all flows again in
				// order.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag and gives up, leaving isRefresh true.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private static GetDimFromFlowServer instance = null;

	/**
	 * Creates the instance at most once under the class lock; the first call blocks inside init.
	 */
	public static GetDimFromFlowServer getInstance() {
		if (instance == null) {
			synchronized (GetDimFromFlowServer.class) {
				if (instance == null) {
					instance = new GetDimFromFlowServer();
				}
			}
		}
		return instance;
	}

	/**
	 * Manual check that fetches from a local endpoint for node id "F" and prints both the raw
	 * reply and the parsed list.
	 */
	public static void main(String[] args) {
		String loopip = "127.0.0.1";
		String port = "8771";
		String prefixUrl = "http://" + loopip + ":" + port + "/";

		Client client = ClientBuilder.newClient().register(MultiPartFeature.class);
		WebTarget target = client.target(prefixUrl);

		String result = null;
		try {
			result = target.path("flowdim/getDim").queryParam("nodeid", "F").request(MediaType.TEXT_PLAIN_TYPE)
					.get(String.class);
		} catch (Exception e) {
			e.printStackTrace();
			if (logger.isErrorEnabled()) {
				logger.error("从流控服务器获取维度失败！");
			}
		}
		System.out.println(result);
		List<MultiFlowCtrlDataBean> list = convertMultiFlowCtrlDataBean(result);
		System.out.println(list);
	}

	/**
	 * Reads "total" from the JSON reply and, only when it is positive, deserialises "rows" into a
	 * list of beans with Gson. For example, {"total":2,"rows":[{...},{...}]} yields a two-element
	 * list, while "total":0 yields null rather than an empty list.
	 */
	private static List<MultiFlowCtrlDataBean> convertMultiFlowCtrlDataBean(String result) {
		String total = JSONObject.fromObject(result).get("total").toString();

		int t = 0;
		if (total != null) {
			t = Integer.parseInt(total);
		}

		List<MultiFlowCtrlDataBean> list = null;

		if (t > 0) {
			String datas = JSONObject.fromObject(result).get("rows").toString();
			Gson gson = new Gson();
			list = gson.fromJson(datas, new TypeToken<ArrayList<MultiFlowCtrlDataBean>>() {
			}.getType());
		}
		return list;
	}
}
