/*
 * Shared base for the processors that isolate or recover a loop. It sends admin messages first to
 * the loop's own container and then to the routers of loops on other center nodes. Each message
 * body is a RouterTableModel written as UTF-8 JSON with Gson, and headers give the admin sub-type
 * and the local destination. The loop's node, IP and addresses are looked up again on every call
 * from the LoopStatus given to the constructor.
 */
package com.renribex.impls.esb.admin.cluster.detector;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.hubrouter.HubRouterBean;
import com.dc.esb.monitor.view.hubrouter.HubRouterSvc;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.admin.cluster.ClusterControlConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.admin.cluster.LoopStatus;
import com.renribex.impls.esb.admin.cluster.RunTask;
import com.renribex.impls.esb.admin.cluster.detector.model.RouterTableModel;
import com.renribex.impls.esb.admin.cluster.detector.model.RouterTableModel.Address;
import com.renribex.impls.esb.admin.cluster.interfaces.IEventProcessor;
import com.google.gson.Gson;

import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ibatis.session.SqlSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractEventProcessor implements IEventProcessor {
	private static final MyLog		log					= MyLogHelper.getFactory()
																.getLog(
																		AbstractEventProcessor.class);

	/**
	 * Admin sub-type header on messages that notifyOtherLoop sends to other loops' routers.
	 */
	public static final String		INVOKER_COMMAND		= "LOOP_CONTROL_COMMAND";

	/**
	 * Admin sub-type header on messages that notifyContainer sends to this loop's own endpoints.
	 */
	public static final String		INVOKER_SELF_COMMAND = "LOOP_SELF_CONTROL_COMMAND";

	protected LoopStatus			loopStatus;

	protected AbstractEventProcessor(LoopStatus loopStatus) {
		this.loopStatus = loopStatus;
	}

	@Override
	public abstract boolean process();

	/**
	 * Tries the own container up to three times, stopping at the first reply ESBNotifyHelper
	 * counts as success, then tries the other loops' routers the same way. The other loops are
	 * notified even when all container attempts fail, and true is returned in every case, so
	 * failures show only in the warning log.
	 */
	protected boolean notifyIsolate() {
		final String opreate = "ISOLATE";
		byte[] result = null;
		for (int i = 0; i < 3; i++) {
			result = notifyContainer(opreate);
			if (ESBNotifyHelper.isSuccess(result)) {
				break;
			} else
				log.warn(opreate + " : 通知本路容器第" + (i + 1) + "次失败！ ["
						+ new String(result) + "]");
		}
		log.debug("开始通知其他路隔离本路,loopId:" + loopStatus.getLoopId());
		// Carries only the command; notifyOtherLoop adds this loop's IP and ID.
		RouterTableModel selectCHandSvc = new RouterTableModel();
		selectCHandSvc.setCommand(opreate);
		for (int i = 0; i < 3; i++) {
			result = notifyOtherLoop(selectCHandSvc);
			if (ESBNotifyHelper.isSuccess(result)) {
				break;
			} else
				log.warn(opreate + " : 通知其他路的Router第" + (i + 1) + "次失败！ ["
						+ new String(result) + "]");
		}
		return true;
	}

	/**
	 * Each side gets one attempt and the method stops at the first failure, so when the container
	 * does not confirm, the other loops are not told to recover.
	 */
	protected boolean notifyRecovery() {
		final String opreate = "RECOVERY";
		byte[] result = notifyContainer(opreate);
		if (!ESBNotifyHelper.isSuccess(result)) {
			log.error(
					opreate + " : 通知本路容器失败！ [" + new String(result) + "]");
			return false;
		}
		// Carries every service and channel address of this loop's node.
		RouterTableModel selectCHandSvc = selectCHandSvc(
				loopStatus.getLoopId(), opreate);
		result = notifyOtherLoop(selectCHandSvc);
		if (!ESBNotifyHelper.isSuccess(result)) {
			log.error(opreate + " : 通知其他路的Router失败！ [" + new String(result)
					+ "]");
			return false;
		}
		return true;
	}

	/**
	 * Builds one task per endpoint (local_in, local_out, local_router), each with the same command
	 * body, runs them in one executeTask call and returns the client's reply bytes.
	 */
	protected byte[] notifyContainer(String opreate) {
		ClusterNotifyClient client = ClusterNotifyClient.instance();

		long timeOut = ClusterControlConfig.getConfig().getTimeOut();
		List<RunTask> taskList = new ArrayList<RunTask>();
		String[] locations = { "local_in", "local_out", "local_router" };
		for (String location : locations) {
			Properties headers = new Properties();
			headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			headers.setProperty("MXSD_ADMIN_SUB_TYPE", INVOKER_SELF_COMMAND);
			headers.setProperty("MXSD_DISTINCT_TO", location);
			RouterTableModel routerTableModel = new RouterTableModel();
			routerTableModel.setCommand(opreate);
			// Only a RECOVERY body carries addresses: the in-addresses of this node's hub routers
			// not marked isolated, plus the loop IP and ID. This lookup repeats for each of the
			// three endpoints.
			if ("RECOVERY".equals(opreate)) {
				GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
				List<String> loops = new ArrayList<String>();
				String curLoop = loopStatus.getLoopId();
				LoopModel loopInfo = nodeSvc.getLoopsInfoByID(curLoop);
				String curNodeId = loopInfo.getNodeId();
				String loopIp = loopInfo.getLoopIp();
				HubRouterBean bean = new HubRouterBean();
				bean.setNodeName(curNodeId);
				List<HubRouterBean> beanlist = new HubRouterSvc()
						.getNoISOLATEHubRouter(bean);
				List<String> serviceList = new ArrayList<String>();
				if(beanlist!=null && !beanlist.isEmpty()){
					for (HubRouterBean hb : beanlist) {
						String inStr = hb.getInAddressStr();
						// Routers without an in-address are skipped rather than parsed.
						if (inStr != null && !inStr.isEmpty()) {
							serviceList.add(inStr);
						}
					}
				}
				
				List<Address> addList = new ArrayList<Address>();
				for (String routerAddress : serviceList) {
					Address addr = parseAddress(routerAddress);
					addList.add(addr);
				}
				routerTableModel.setAddressList(addList);
				routerTableModel.setIsolateIp(loopIp);
				routerTableModel.setLoopId(loopInfo.getLoopId());
			}
			byte bytes[]=null;
			try {
				bytes = (new Gson().toJson(routerTableModel)).getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			RunTask task = new RunTask(loopStatus.getLoopId(), bytes, headers,
					timeOut);
			taskList.add(task);
		}
		return client.executeTask(taskList);
	}

	/**
	 * Sets this loop's IP and ID on the given model and serializes it, then picks targets: every
	 * loop of each center node other than this loop's node, minus loops the database lists as
	 * isolated. For example, with this loop on node A, node B holding b1 and b2, and b2 isolated,
	 * only b1 receives the message.
	 */
	protected byte[] notifyOtherLoop(RouterTableModel selectCHandSvc) {
		ClusterNotifyClient client = ClusterNotifyClient.instance();
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		List<GlobalNodeModel> allNodeInfo = nodeSvc.getAllCenterNodeInfo();
		List<String> loops = new ArrayList<String>();
		String curLoop = loopStatus.getLoopId();
		LoopModel loopInfo = nodeSvc.getLoopsInfoByID(curLoop);
		String curNodeId = loopInfo.getNodeId();
		String loopIp = loopInfo.getLoopIp();
		selectCHandSvc.setIsolateIp(loopIp);
		selectCHandSvc.setLoopId(loopInfo.getLoopId());
		byte bytes[]=null;
		try {
			bytes = (new Gson().toJson(selectCHandSvc)).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		for (GlobalNodeModel nodeModel : allNodeInfo) {
			String nodeId = nodeModel.getNodeId();
			if (!curNodeId.equals(nodeId)) {
				for (LoopModel loop : nodeModel.getLoops()) {
					loops.add(loop.getLoopId());
				}
			}
		}
		List<LoopModel> isolateLoops = getIsolateLoop();
		if (isolateLoops != null && !isolateLoops.isEmpty()) {
			for (LoopModel loop : isolateLoops) {
				loops.remove(loop.getLoopId());
			}
		}
		Properties headers = new Properties();
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		headers.setProperty("MXSD_ADMIN_SUB_TYPE", INVOKER_COMMAND);
		headers.setProperty("MXSD_DISTINCT_TO", "local_router");
		long timeOut=ClusterControlConfig.getConfig().getTimeOut();
		return client.send(loops, bytes, headers,
				timeOut);
	}

	/**
	 * Runs mapped statement getISOLATELoop in its own session; on any exception the empty list is
	 * returned, so no loop is filtered out.
	 */
	private List<LoopModel> getIsolateLoop() {
		List<LoopModel> loopList = new ArrayList<LoopModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			String sql = "getISOLATELoop";
			loopList = session.selectList(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return loopList;
	}

	/**
	 * Fills the address list with each service and channel address of the node that owns the
	 * LoopStatus loop ID, parsed by parseAddress.
	 */
	protected RouterTableModel selectCHandSvc(String loop, String command) {
		String loopId = loopStatus.getLoopId();
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		LoopModel loopModel = nodeSvc.getLoopsInfoByID(loopId);
		RouterTableModel routerTableModel = new RouterTableModel();
		routerTableModel.setCommand(command);
		List<Address> addList = new ArrayList<Address>();

		List<String> serviceList = nodeSvc.selectServiceAndChannelAddressByNodeId(loopModel.getNodeId());
		for (String routerAddress : serviceList) {
			Address addr = parseAddress(routerAddress);
			addList.add(addr);
		}

		routerTableModel.setAddressList(addList);
		return routerTableModel;
	}

	/**
	 * Reads the root element's name and nodeid attributes, then matches direct children by element
	 * name, ignoring case. For example, <svc name="S" nodeid="N"><QueueName>Q</QueueName></svc>
	 * gives service S, node N and queue Q. Other children are ignored, and on a parse error the
	 * Address keeps whatever was set before the failure.
	 */
	private Address parseAddress(String addrStr) {
		Address address = new Address();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no DOCTYPE, so no external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory
					.newDocumentBuilder().parse(new StringBufferInputStream(addrStr));
			Element root = doc.getDocumentElement();
			String serviceName = root.getAttribute("name");
			address.setServiceName(serviceName);
			String nodeid = root.getAttribute("nodeid");
			address.setNodeid(nodeid);
			NodeList childNodes = root.getChildNodes();
			for(int i=0;i<childNodes.getLength();i++){
				Node item = childNodes.item(i);
				String nodeName = item.getNodeName();
				String text = item.getTextContent();
				if(nodeName.equalsIgnoreCase("JNDIContextFactory")){
					address.setJndiContextFactory(text);
				}else if(nodeName.equalsIgnoreCase("ProviderURL")){
					address.setProviderURL(text);
				}else if(nodeName.equalsIgnoreCase("QueueConnectionFactory")){
					address.setQueueConnectionFactory(text);
				}else if(nodeName.equalsIgnoreCase("SessionCount")){
					address.setSessionCount(text);
				}else if(nodeName.equalsIgnoreCase("QueueName")){
					address.setQueueName(text);
				}else if(nodeName.equalsIgnoreCase("DeliveryMode")){
					address.setDeliveryMode(text);
				}else if(nodeName.equalsIgnoreCase("isBatchMessage")){
					address.setIsBatchMessage(text);
				}
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}

		return address;
	}

}
