/*
 * Reads and writes the dual-asynchronous node configuration held in the database and pushes a
 * node's settings out to the node itself. Every database call goes through DBProcessHelper with a
 * DBGhost that pairs a statement name with a map of named parameters. Each returned row is a
 * column-name-to-string map copied field by field into a NodeInfo, ParamInfo or DualAsynPAddress
 * bean. The write methods queue several statements on one DBProcessHelper instance, submit them
 * together, attempt a rollback if any step throws and close the helper in a finally block. Write
 * and send methods report failure by returning a message string and success by returning null;
 * read methods print database errors and return whatever they collected, so an error looks like an
 * empty result.
 */
package com.dc.esb.monitor.view.dualAsyn.util.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.interfaces.IPageService;
import com.dc.esb.monitor.view.dualAsyn.util.MessageAction;
import com.dc.esb.monitor.view.dualAsyn.util.MessageUtil;
import com.dc.esb.monitor.view.dualAsyn.util.beans.DualAsynPAddress;
import com.dc.esb.monitor.view.dualAsyn.util.beans.NodeInfo;
import com.dc.esb.monitor.view.dualAsyn.util.beans.ParamInfo;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DualAsynNodeSvc implements IPageService {
	private static final MyLog log =MyLogHelper.getFactory().getLog(DualAsynNodeSvc.class);
	/**
	 * Backs getMessage, which returns the buffer's current content as a string.
	 */
	private StringBuffer msg = new StringBuffer();
	@Override
	public String getMessage() {
		return msg.toString();
	}
	
	/**
	 * Runs the statement named getAllDualAsynNodes with no parameters and maps every row to a
	 * NodeInfo, including the jmxport column. A DBException is printed and the list is returned
	 * empty, because rows are only added after execute has returned.
	 */
	public List<NodeInfo> getAllNodes() {
		List<NodeInfo> rs = new ArrayList<NodeInfo>();
		String sql = "getAllDualAsynNodes";
		try {
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,null));
			if (result.size()>0){
				for(Map<String, String> item:result){
					NodeInfo node = new NodeInfo();
					node.setIp(item.get("ip"));
					node.setLocation(item.get("location"));
					node.setPort(item.get("port"));
					node.setSendType(item.get("sendtype"));
					node.setID(item.get("id"));
					node.setJmxPort(item.get("jmxport"));
					rs.add(node);
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		
		return rs;
	}
	/**
	 * Runs the same parameterless statement as getAllNodes() and maps rows the same way, except
	 * that the jmxport column is not copied, so JmxPort stays at whatever a new NodeInfo holds.
	 */
	public List<NodeInfo> getAllNodes(String location) {
		List<NodeInfo> rs = new ArrayList<NodeInfo>();
		String sql = "getAllDualAsynNodes";
		try {
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,null));
			if (result.size()>0){
				for(Map<String, String> item:result){
					NodeInfo node = new NodeInfo();
					node.setIp(item.get("ip"));
					node.setLocation(item.get("location"));
					node.setPort(item.get("port"));
					node.setSendType(item.get("sendtype"));
					node.setID(item.get("id"));
					rs.add(node);
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		
		return rs;
	}
	
	/**
	 * Fetches parameter rows by passing the node's location under the key location, building one
	 * ParamInfo per row. A null nodeInfo throws NullPointerException, which the DBException
	 * handler does not catch.
	 */
	public List<ParamInfo> getNodeParams(NodeInfo nodeInfo) {
		List<ParamInfo> rs = new ArrayList<ParamInfo>();
		String sql = "getNodeParamsById";
		try {
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("location", nodeInfo.getLocation());
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,params));
			if (result.size()>0){
				for(Map<String, String> item:result){
					ParamInfo param = new ParamInfo();
					param.setID(item.get("id"));
					param.setLocation(item.get("location"));
					param.setParamName(item.get("paramname"));
					param.setParamType(item.get("paramtype"));
					param.setParamValue(item.get("paramvalue"));
					param.setDescription(item.get("description"));
					rs.add(param);
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		
		return rs;
	}
	
	/**
	 * Returns a NodeInfo built from the first row matched by location, or null when no row matches
	 * or the query throws DBException. Later rows are never read because the loop returns on its
	 * first pass.
	 */
	public NodeInfo getDualAsynNodeByLocation(String location){
		NodeInfo node = null;
		String sql = "getDualAsynNodeByLocation";
		try {
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("location", location);
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,params));
			if (result.size()>0){
				for(Map<String, String> item:result){
					node = new NodeInfo();
					node.setIp(item.get("ip"));
					node.setLocation(item.get("location"));
					node.setPort(item.get("port"));
					node.setSendType(item.get("sendtype"));
					node.setID(item.get("id"));
					node.setJmxPort(item.get("jmxport"));
					return node;
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		return node;
	}
	
	/**
	 * Lists queue addresses for the node, passing the node's location under the key dualasynid
	 * together with the queue type. The address id comes from the addressid column and the owner
	 * from dualasynid.
	 */
	public List<DualAsynPAddress> getNodeQueuesByType(NodeInfo nodeInfo ,String queueType) {
		List<DualAsynPAddress> rs = new ArrayList<DualAsynPAddress>();
		String sql = "getQueueByNodeLocationAndType";
		try {
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("dualasynid", nodeInfo.getLocation());
			params.put("queuetype", queueType);
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,params));
			if (result.size()>0){
				for(Map<String, String> item:result){
					DualAsynPAddress address = new DualAsynPAddress(item.get("queuename"),item.get("url"),item.get("locationdepend"));
					address.setID(item.get("addressid"));
					address.setDualAsynId(item.get("dualasynid"));
					// A missing queuetype column becomes the empty string, so callers comparing
					// queue types never see null here.
					address.setQueueType(item.get("queuetype")==null?"":item.get("queuetype"));
					address.setSessionCount(item.get("sessioncount"));
					// Logic is true only when the column is exactly the text true, so values such
					// as TRUE or 1 give false.
					if(item.get("logicaddress")!=null&&"true".equals(item.get("logicaddress"))){
						address.setLogic(true);
					}else{
						address.setLogic(false);
					}
					// Every loaded queue starts checked; addNode and updateNode link only the
					// addresses whose check flag is still set when they run.
					address.setCheck(true);
					rs.add(address);
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		return rs;
	}
	/**
	 * Turns null into the empty string, so each parameter map handed to DBGhost by the write
	 * methods holds non-null strings.
	 */
	private String nullProcess(String val){
		if (val==null) val="";
		return val;
	}
	
	/**
	 * Sends the node's parameters as a dual_properties_update action and, when sendQueue is true,
	 * its configuration XML as a dual_save_queue action, both addressed by the node's location.
	 * Returns null when every response reads success, otherwise the first response that differs;
	 * for example, responses success then timeout give timeout.
	 */
	public String sendConfigToDualAsyn(NodeInfo curObject,boolean sendQueue) {
		String rs = null;
		List<MessageAction> actions =new ArrayList<MessageAction>();
		List<ParamInfo> params = curObject.getDataTableNodeParams().getData();
		StringBuffer paramcd =  new StringBuffer();
		for(ParamInfo p:params){
			// Each pair ends with a newline, so parameters a and b with values 1 and 2 become the
			// lines a=1 and b=2. A null value is appended as the text null by StringBuffer.
			paramcd.append(p.getParamName()).append("=").append(p.getParamValue()).append("\n");
		}
		try {
			actions.add(new MessageAction(paramcd.toString().getBytes("UTF-8"),"dual_properties_update",curObject.getLocation()));
			if (sendQueue)actions.add(new MessageAction(curObject.toConfigXML().getBytes("UTF-8"),"dual_save_queue",curObject.getLocation()));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Responses are read from the list sendToNode returns, not from the actions built above.
		actions = MessageUtil.sendToNode(actions);
		for(MessageAction action:actions){
			try {
				// Responses are decoded as UTF-8; a decoding failure ends the method with the
				// exception message in place of the node's answer.
				String rsstr = new String(action.getResponse(),"UTF-8");
				if (!"success".equals(rsstr)){
					rs=rsstr;
					break;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return e.getMessage();
			}
		}
		return rs;
	}
	/**
	 * Returns true when the dualNoeExists statement yields at least one row for the node's id and
	 * location, with nulls sent as empty strings. No rows, or any exception, gives false.
	 */
	public boolean nodeExists(NodeInfo curObject) { 
		String sql = "dualNoeExists";
		Map<String,Object> paramsnode = new HashMap<String,Object>();
		paramsnode.put("id", nullProcess(curObject.getID()));
		paramsnode.put("location", nullProcess(curObject.getLocation()));
		DBProcessHelper dbhelper  = new DBProcessHelper();
		try {
			List rs = DBProcessHelper.execute(new DBGhost(sql,paramsnode));
			if (rs!=null&&rs.size()>0){
				rs.clear();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				dbhelper.close();
			} catch (DBException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Queues on one helper the node insert, one insert or update per parameter and one
	 * updateQueueLocation per checked in or out queue, then submits them together. Returns null on
	 * success and a fixed failure text when submit returns false. When any step throws, it
	 * attempts a rollback and returns the failure text with the exception message in brackets.
	 */
	public String addNode(NodeInfo curObject) { 
		String nodesql = "addNodeInfo";
		String updatenodeparamsql = "updateNodeParamsInfo";
		String addnodeparamsql = "addNodeParamsInfo";
		String nodequeuesql = "updateQueueLocation";
		
		
		Map<String,Object> paramsnode = new HashMap<String,Object>();
		paramsnode.put("id", nullProcess(curObject.getID()));
		paramsnode.put("location", nullProcess(curObject.getLocation()));
		paramsnode.put("port", nullProcess(curObject.getPort()));
		paramsnode.put("sendtype", nullProcess(curObject.getSendType()));
		paramsnode.put("ip", nullProcess(curObject.getIp()));
		paramsnode.put("jmxport", nullProcess(curObject.getJmxPort()));
		DBProcessHelper dbhelper  = new DBProcessHelper();
		try {
			dbhelper.addBatch(new DBGhost(nodesql,paramsnode));
			List<ParamInfo> params = curObject.getDataTableNodeParams().getData();
			for(ParamInfo param:params){
				// isNewguy picks the statement: new parameters go to addNodeParamsInfo with their
				// id, existing ones to updateNodeParamsInfo, whose map carries no id.
				if (param.isNewguy()){
					Map<String,Object> paramsparam = new HashMap<String,Object>();
					paramsparam.put("id", nullProcess(param.getID()));
					paramsparam.put("location", nullProcess(param.getLocation()));
					paramsparam.put("paramname", nullProcess(param.getParamName()));
					paramsparam.put("paramvalue", nullProcess(param.getParamValue()));
					paramsparam.put("description", nullProcess(param.getDescription()));
					paramsparam.put("paramtype", nullProcess(param.getParamType()));
					dbhelper.addBatch(new DBGhost(addnodeparamsql,paramsparam));
				}else{
					Map<String,Object> paramsparam = new HashMap<String,Object>();
					paramsparam.put("location", nullProcess(param.getLocation()));
					paramsparam.put("paramname", nullProcess(param.getParamName()));
					paramsparam.put("paramvalue", nullProcess(param.getParamValue()));
					paramsparam.put("description", nullProcess(param.getDescription()));
					paramsparam.put("paramtype", nullProcess(param.getParamType()));
					dbhelper.addBatch(new DBGhost(updatenodeparamsql,paramsparam));
				}
			}
			List<DualAsynPAddress> selectin= curObject.getSelectedInQueues().getData();
			List<DualAsynPAddress> selectout= curObject.getSelectedOutQueues().getData();
			// Each checked queue gets the node's location under DUALASYNID and its address id
			// under ADDRESSID. These keys are upper case, unlike the other maps in this class.
			for(DualAsynPAddress queue:selectin){
				if (queue.isCheck()){
					Map<String,Object> paramsqueue = new HashMap<String,Object>();
					paramsqueue.put("DUALASYNID", nullProcess(curObject.getLocation()));
					paramsqueue.put("ADDRESSID", nullProcess(queue.getID()));
					dbhelper.addBatch(new DBGhost(nodequeuesql,paramsqueue));
				}
			}
			for(DualAsynPAddress queue:selectout){
				if (queue.isCheck()){
					Map<String,Object> paramsqueue = new HashMap<String,Object>();
					paramsqueue.put("DUALASYNID", nullProcess(curObject.getLocation()));
					paramsqueue.put("ADDRESSID", nullProcess(queue.getID()));
					dbhelper.addBatch(new DBGhost(nodequeuesql,paramsqueue));
				}
			}
			// Nothing is left to do when submit returns true, so control falls through to the
			// final return null.
			if (dbhelper.submit()){
				
			}else{
				return "添加节点失败";
			}
		} catch (Exception e) {
			try {
				dbhelper.rollback();
			} catch (DBException e1) {
				e1.printStackTrace();
			}
			return "添加节点失败："+"["+e.getMessage()+"]";
		}finally {
			try {
				dbhelper.close();
			} catch (DBException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Follows addNode step for step but runs updateNodeInfo for the node row. Its node map omits
	 * id and jmxport, so only location, port, sendtype and ip reach that statement.
	 */
	public String updateNode(NodeInfo curObject) { 
		String nodesql = "updateNodeInfo";
		String updatenodeparamsql = "updateNodeParamsInfo";
		String addnodeparamsql = "addNodeParamsInfo";
		String nodequeuesql = "updateQueueLocation";
		
		
		Map<String,Object> paramsnode = new HashMap<String,Object>();
		paramsnode.put("location", nullProcess(curObject.getLocation()));
		paramsnode.put("port", nullProcess(curObject.getPort()));
		paramsnode.put("sendtype", nullProcess(curObject.getSendType()));
		paramsnode.put("ip", nullProcess(curObject.getIp()));
		DBProcessHelper dbhelper  = new DBProcessHelper();
		try {
			dbhelper.addBatch(new DBGhost(nodesql,paramsnode));
			List<ParamInfo> params = curObject.getDataTableNodeParams().getData();
			for(ParamInfo param:params){
				if (param.isNewguy()){
					Map<String,Object> paramsparam = new HashMap<String,Object>();
					paramsparam.put("id", nullProcess(param.getID()));
					paramsparam.put("location", nullProcess(param.getLocation()));
					paramsparam.put("paramname", nullProcess(param.getParamName()));
					paramsparam.put("paramvalue", nullProcess(param.getParamValue()));
					paramsparam.put("description", nullProcess(param.getDescription()));
					paramsparam.put("paramtype", nullProcess(param.getParamType()));
					dbhelper.addBatch(new DBGhost(addnodeparamsql,paramsparam));
				}else{
					Map<String,Object> paramsparam = new HashMap<String,Object>();
					paramsparam.put("location", nullProcess(param.getLocation()));
					paramsparam.put("paramname", nullProcess(param.getParamName()));
					paramsparam.put("paramvalue", nullProcess(param.getParamValue()));
					paramsparam.put("description", nullProcess(param.getDescription()));
					paramsparam.put("paramtype", nullProcess(param.getParamType()));
					dbhelper.addBatch(new DBGhost(updatenodeparamsql,paramsparam));
				}
			}
			List<DualAsynPAddress> selectin= curObject.getSelectedInQueues().getData();
			List<DualAsynPAddress> selectout= curObject.getSelectedOutQueues().getData();
			for(DualAsynPAddress queue:selectin){
				if (queue.isCheck()){
					Map<String,Object> paramsqueue = new HashMap<String,Object>();
					paramsqueue.put("DUALASYNID", nullProcess(curObject.getLocation()));
					paramsqueue.put("ADDRESSID", nullProcess(queue.getID()));
					dbhelper.addBatch(new DBGhost(nodequeuesql,paramsqueue));
				}
			}
			for(DualAsynPAddress queue:selectout){
				if (queue.isCheck()){
					Map<String,Object> paramsqueue = new HashMap<String,Object>();
					paramsqueue.put("DUALASYNID", nullProcess(curObject.getLocation()));
					paramsqueue.put("ADDRESSID", nullProcess(queue.getID()));
					dbhelper.addBatch(new DBGhost(nodequeuesql,paramsqueue));
				}
			}
			if (dbhelper.submit()){
				
			}else{
				return "添加节点失败";
			}
		} catch (Exception e) {
			try {
				dbhelper.rollback();
			} catch (DBException e1) {
				e1.printStackTrace();
			}
			return "添加节点失败："+"["+e.getMessage()+"]";
		}finally {
			try {
				dbhelper.close();
			} catch (DBException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * For every location in the list, queues the node delete, the parameter delete and
	 * updatedeleteNodePaddress, with the location passed under ADDRESSID, then submits the batch
	 * once. A null list returns null without touching the database, while an empty list still
	 * reaches submit with nothing queued.
	 */
	public String deleteNodesByIds(List<String> selecteds) {  
		if (selecteds!=null){
			String nodesql = "deleteNodeInfo";
			String deletenodeparamsql = "deleteNodeParamInfo";
			String nodequeuesql = "updatedeleteNodePaddress";
			DBProcessHelper dbhelper  = new DBProcessHelper();
			try {
				for(String location:selecteds){
					Map<String,Object> paramsnode = new HashMap<String,Object>();
					paramsnode.put("location", nullProcess(location));
					dbhelper.addBatch(new DBGhost(nodesql,paramsnode));

					Map<String,Object> paramsparams = new HashMap<String,Object>();
					paramsparams.put("location", nullProcess(location));
					dbhelper.addBatch(new DBGhost(deletenodeparamsql,paramsparams));
						
					Map<String,Object> paramsqueue = new HashMap<String,Object>();
					paramsqueue.put("ADDRESSID", nullProcess(location));
					dbhelper.addBatch(new DBGhost(nodequeuesql,paramsqueue));
				}
				if (dbhelper.submit()){
				
				}else{
					return "添加节点失败";
				}
			} catch (Exception e) {
				try {
					dbhelper.rollback();
				} catch (DBException e1) {
					e1.printStackTrace();
				}
				return "添加节点失败："+"["+e.getMessage()+"]";
			}finally {
				try {
					dbhelper.close();
				} catch (DBException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		return null;
	}
	/**
	 * Queues the same batch as deleteNodesByIds, but the raw list must hold NodeInfo objects,
	 * whose locations are used. Any other element type throws ClassCastException, which is caught,
	 * triggers a rollback and comes back as the delete failure message.
	 */
	public String deleteNodes(List selecteds) {  
		if (selecteds!=null){
			String nodesql = "deleteNodeInfo";
			String deletenodeparamsql = "deleteNodeParamInfo";
			String nodequeuesql = "updatedeleteNodePaddress";
			DBProcessHelper dbhelper  = new DBProcessHelper();
			try {
				for(Object location:selecteds){
					NodeInfo node = (NodeInfo)location;
					Map<String,Object> paramsnode = new HashMap<String,Object>();
					paramsnode.put("location", nullProcess(node.getLocation()));
					dbhelper.addBatch(new DBGhost(nodesql,paramsnode));

					Map<String,Object> paramsparams = new HashMap<String,Object>();
					paramsparams.put("location", nullProcess(node.getLocation()));
					dbhelper.addBatch(new DBGhost(deletenodeparamsql,paramsparams));
						
					Map<String,Object> paramsqueue = new HashMap<String,Object>();
					paramsqueue.put("ADDRESSID", nullProcess(node.getLocation()));
					dbhelper.addBatch(new DBGhost(nodequeuesql,paramsqueue));
				}
				if (dbhelper.submit()){
				
				}else{
					return "删除节点失败";
				}
			} catch (Exception e) {
				try {
					dbhelper.rollback();
				} catch (DBException e1) {
					e1.printStackTrace();
				}
				return "删除节点失败："+"["+e.getMessage()+"]";
			}finally {
				try {
					dbhelper.close();
				} catch (DBException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		return null;
	}
}
