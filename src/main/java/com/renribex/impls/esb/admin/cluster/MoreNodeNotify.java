/*
 * Fans admin messages out to cluster loops through ClusterNotifyClient, using GlobalNodeSvc to
 * turn node ids into lists of loop ids or names. The byte-array notify methods send one body to a
 * loop list chosen by the NODEID header. The CompositeData methods walk every registered center
 * node and build a per-node payload with MoreHubServiceRegist, which registers services or adds or
 * deletes loop routes. Each payload is packed with NewConvertUtil and sent to that node's loops,
 * and each reply is collected in a map keyed by node id. Every call creates its own services and
 * helpers, and no state is kept between calls.
 */
package com.renribex.impls.esb.admin.cluster;

import com.dc.eai.data.CompositeData;
import com.dc.esb.monitor.impls.service.MoreHubServiceRegist;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.hubrouter.HubRouterBean;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MoreNodeNotify {
	 public byte[] notify( byte[] body, Properties headers,
	            long time){
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		ClusterNotifyClient client = ClusterNotifyClient.instance();
		String nodeid = headers.getProperty("NODEID");
		List<String> allloops = null;
		// A non-empty NODEID narrows the targets to that node's current loops, which may be none;
		// otherwise every center loop id is used.
		if( nodeid!=null && !"".equals(nodeid)){
			allloops = new ArrayList<String>();
			List<LoopModel> currentLoopsInfo = nodeSvc.getCurrentLoopsInfo(nodeid);
			if( currentLoopsInfo!=null && currentLoopsInfo.size()>0 ){
				for( LoopModel lm : currentLoopsInfo ){
					allloops.add(lm.getLoopId());
				}
			}
		}else{
			allloops = nodeSvc.getAllCenterLoopId();
		}
		return client.send(allloops, body, headers, time);
	 }
	 public byte[] notify(LoopModel bean, byte[] body, Properties headers,
	            long time){
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		ClusterNotifyClient client = ClusterNotifyClient.instance();
		String nodeid = headers.getProperty("NODEID");
		List<String> allloops = null;
		if( nodeid!=null && !"".equals(nodeid)){
			allloops = new ArrayList<String>();
			List<LoopModel> currentLoopsInfo = nodeSvc.getCurrentLoopsInfo(nodeid);
			if( currentLoopsInfo!=null && currentLoopsInfo.size()>0 ){
				for( LoopModel lm : currentLoopsInfo ){
					allloops.add(lm.getLoopId());
				}
			}
			// The given loop is added after that node's loops, so it may appear twice. A list is
			// built here only when NODEID is set.
			allloops.add(bean.getLoopId());
		}
		return client.send(allloops, body, headers, time);
	 }
		public Map<String, byte[]> serviceNotify(CompositeData body,
				Properties headers,final String currentNode) {
			GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
			ClusterNotifyClient client = ClusterNotifyClient.instance();
			List<LoopModel> currentLoopsInfo = nodeSvc.getCurrentLoopsInfo(currentNode);
			
			List<GlobalNodeModel> allNodeInfo = nodeSvc.getAllCenterNodeInfo();
			
			MoreHubServiceRegist moreHubServiceRegist = new MoreHubServiceRegist();
			Map<String,byte[]> result = new HashMap<String, byte[]>();
			NewConvertUtil util = new NewConvertUtil();
			boolean hasCurrentNode=false;
			for( GlobalNodeModel globalNodeModel : allNodeInfo ){
				CompositeData data = new CompositeData();
				String nodeid = globalNodeModel.getNodeId();
				HubRouterBean addressBean = new HubRouterBean();
				addressBean.setNodeName(nodeid);
				// Node ids are compared ignoring case. The current node gets its loops registered
				// with the flag true, and every other node gets them with false.
				if( isCurrentNode(currentNode,globalNodeModel) ){ // current node
					hasCurrentNode=true;
					data = moreHubServiceRegist.addService(currentLoopsInfo,true,body,addressBean);
				}else{
					// With no loops on the current node, other nodes skip addService and receive
					// the empty CompositeData created above.
					if( currentLoopsInfo.size()>0 ){
						data = moreHubServiceRegist.addService(currentLoopsInfo,false,body,addressBean);
					}
				}
				// The targets are that node's loop names, not ids. Replies are stored under the
				// node id, so a repeated node id keeps only the last reply.
				List<String> loops = nodeSvc.getCurrentLoopsName(nodeid);
				byte[] rs = client.send(loops,util.pack(data),headers,20000);
				result.put(nodeid,rs);
			}
			// the current node is not among the registered nodes and has no loops
			GlobalNodeSvc svc = new GlobalNodeSvc();
			List<LoopModel> cl = svc.getCurrentLoopsInfo(currentNode);
			// Here the result of addService is neither packed nor sent.
			if( !hasCurrentNode && cl.size()==0 ){
				HubRouterBean addressBean = new HubRouterBean();
				addressBean.setNodeName(currentNode);
				moreHubServiceRegist.addService(currentLoopsInfo,true,body,addressBean);
			}
			return result;
		}
		private boolean isCurrentNode(String currentNode, GlobalNodeModel globalNodeModel) {
			return currentNode.equalsIgnoreCase(globalNodeModel.getNodeId());
		}
		/**
		 * notify the other nodes of the given loop
		 */
		public Map<String, byte[]> notifyRouter(LoopModel bean, CompositeData body,
				Properties headers) {
			GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
			NewConvertUtil util = new NewConvertUtil();
			ClusterNotifyClient client = ClusterNotifyClient.instance();
			List<GlobalNodeModel> allNodeInfo = nodeSvc.getAllCenterNodeInfo();
			Map<String,byte[]> result = new HashMap<String, byte[]>();
			MoreHubServiceRegist moreHubServiceRegist = new MoreHubServiceRegist();
			List<LoopModel> host = new ArrayList<LoopModel>();
			host.add(bean);
			for( GlobalNodeModel globalNodeModel : allNodeInfo ){
				CompositeData data = null;
				String nodeid = globalNodeModel.getNodeId();
				HubRouterBean addressBean = new HubRouterBean();
				addressBean.setNodeName(nodeid);			
				// The node that owns the loop is skipped, so its id never appears in the result
				// map.
				if( isCurrentNode(bean.getNodeId(),globalNodeModel) ){ 
					continue;
				}else{
					data = moreHubServiceRegist.addloopService(host,body,addressBean);
				}
				List<String> loops = nodeSvc.getCurrentLoopsName(nodeid);
				byte[] rs = client.send(loops,util.pack(data),headers,20000);
				result.put(nodeid,rs);
			}
			return result;
		}
		/**
		 * Same flow as notifyRouter; the only difference is that addloopService1 builds each
		 * payload.
		 */
		public Map<String, byte[]> notifyRouter1(LoopModel bean, CompositeData body,
				Properties headers) {
			GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
			NewConvertUtil util = new NewConvertUtil();
			ClusterNotifyClient client = ClusterNotifyClient.instance();
			List<GlobalNodeModel> allNodeInfo = nodeSvc.getAllCenterNodeInfo();
			Map<String,byte[]> result = new HashMap<String, byte[]>();
			MoreHubServiceRegist moreHubServiceRegist = new MoreHubServiceRegist();
			List<LoopModel> host = new ArrayList<LoopModel>();
			host.add(bean);
			for( GlobalNodeModel globalNodeModel : allNodeInfo ){
				CompositeData data = null;
				String nodeid = globalNodeModel.getNodeId();
				HubRouterBean addressBean = new HubRouterBean();
				addressBean.setNodeName(nodeid);			
				if( isCurrentNode(bean.getNodeId(),globalNodeModel) ){ 
					continue;
				}else{
					data = moreHubServiceRegist.addloopService1(host,body,addressBean);
				}
				List<String> loops = nodeSvc.getCurrentLoopsName(nodeid);
				byte[] rs = client.send(loops,util.pack(data),headers,20000);
				result.put(nodeid,rs);
			}
			return result;
		}
		public Map<String, byte[]> notifyDelRouter(LoopModel bean, CompositeData body,
				Properties headers) {
			GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
			NewConvertUtil util = new NewConvertUtil();
			ClusterNotifyClient client = ClusterNotifyClient.instance();
			List<GlobalNodeModel> allNodeInfo = nodeSvc.getAllCenterNodeInfo();
			Map<String,byte[]> result = new HashMap<String, byte[]>();
			MoreHubServiceRegist moreHubServiceRegist = new MoreHubServiceRegist();
			List<LoopModel> host = new ArrayList<LoopModel>();
			host.add(bean);
			for( GlobalNodeModel globalNodeModel : allNodeInfo ){
				CompositeData data = null;
				String nodeid = globalNodeModel.getNodeId();
				HubRouterBean addressBean = new HubRouterBean();
				// Here the route is addressed by loop id, not by the node name used in the other
				// methods.
				addressBean.setLoopid(bean.getLoopId());		
				// The owner check is written inline: the bean's node id against each node id,
				// ignoring case.
				if( bean.getNodeId().equalsIgnoreCase(nodeid) ){
					continue;
				}else{
					data = moreHubServiceRegist.deleteloopService(host,body,addressBean);
				}
				List<String> loops = nodeSvc.getCurrentLoopsName(nodeid);
				byte[] rs = client.send(loops,util.pack(data),headers,20000);
				result.put(nodeid,rs);
			}
			return result;
		}
}
