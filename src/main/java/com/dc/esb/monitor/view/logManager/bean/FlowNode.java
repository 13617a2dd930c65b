/*
 * A tree node for the log view, holding per-node log text, identifiers, timestamps and free-form
 * extension properties. Children are attached through add, which also sets the parent link that
 * getPath relies on. getPath and getNode turn a node into an indexed path string and back, which
 * is how a node chosen on the page is found again. getAllChildrenBusinessLogContent collects leaf
 * log text from up to two levels below.
 */
package com.dc.esb.monitor.view.logManager.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 数据对象模型，树状结构，树节点
 *
 */
public class FlowNode {
	private static final long serialVersionUID = 1L;
	// 容器类型
	private String containType = null;
	// 服务ID
	private String serviceId = null;
	// 流水号
	private String serialNo = null;
	//内容
	private String businessLogContent = null;
	private String platformLogContent = null;
	// 通道ID
	private String channelId = null;
	// 是否是流向节点
	private boolean isFlowNode = false;
	// 节点名称
	private String nodeName = null;
	// 为节点预留的扩展属性
	private Properties pro = new Properties();
	
	private String timestamp_begin=null;

	private String timestamp_end=null;
	
	public FlowNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(FlowNode parentNode) {
		this.parentNode = parentNode;
	}

	public String getTimestamp_begin() {
		return timestamp_begin;
	}

	public void setTimestamp_begin(String timestampBegin) {
		timestamp_begin = timestampBegin;
	}

	public String getTimestamp_end() {
		return timestamp_end;
	}

	public void setTimestamp_end(String timestampEnd) {
		timestamp_end = timestampEnd;
	}

	public String getPath() {
		// The root contributes an empty prefix and each level appends /name[index], e.g. root → F1
		// (index 0) → IN (0) → A (1) yields '/F1[0]/IN[0]/A[1]'. indexOf matches by identity here,
		// as FlowNode does not override equals.
		if(parentNode==null){
			return "";
		}
		return parentNode.getPath()+"/"+nodeName+"["+parentNode.getChilds().indexOf(this)+"]";
	}
	
	public FlowNode getNode(FlowNode rootNode,String xpath){
		// Drops the leading '/' and follows each segment's index from rootNode. A segment whose
		// name does not match the node at that index leaves the search where it is, and the next
		// segment is read from there. An index past the end of the children list throws.
		xpath=xpath.substring(1);
		String[] paths=xpath.split("/");
		FlowNode searchNode=rootNode;
		for(String path:paths){
			List<FlowNode> list=searchNode.getChilds();
			String name=path.substring(0,path.indexOf("["));
			String index=path.substring(path.indexOf("[")+1,path.indexOf("]"));
			FlowNode node=list.get(Integer.valueOf(index));
			if(node.getNodeName().equals(name)){
				searchNode=node;
			}
		}
		return searchNode;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	private FlowNode parentNode=null;
	
	private String path=null;
	
	
	
	private String tradedate=null;
	
	public String getTradedate() {
		return tradedate;
	}

	public void setTradedate(String tradedate) {
		this.tradedate = tradedate;
	}



	// 子节点列表
	private List<FlowNode> childList = new ArrayList<FlowNode>();

	// 获取扩展属性
	public  String getExtendPro(String key){
		// Returns null for an absent key rather than a default value.
		return pro.containsKey(key)?(String) pro.get(key):null;
	}
	// 设置扩展属性
	public void setExtendPro(String key,String value){
		pro.setProperty(key, value);
	}
	// 是否含有扩展属性，
	public boolean hasExtendPro(){
		return !pro.isEmpty();
	}
	// 是否含有包含关键字
	public boolean hasExtendPro(String key){
		return pro.containsKey(key);
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getContainType() {
		return containType;
	}

	public void setContainType(String containType) {
		this.containType = containType;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceid) {
		this.serviceId = serviceid;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNO) {
		this.serialNo = serialNO;
	}

	public String getBusinessLogContent() {
		return businessLogContent;
	}

	public void setBusinessLogContent(String businessLogContent) {
		this.businessLogContent = businessLogContent;
	}

	public String getPlatformLogContent() {
		return platformLogContent;
	}

	public void setPlatformLogContent(String platformLogContent) {
		this.platformLogContent = platformLogContent;
	}
	
	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelid) {
		this.channelId = channelid;
	}

	public boolean isFlowNode() {
		return isFlowNode;
	}

	public void setFlowNode(boolean isFlowNode) {
		this.isFlowNode = isFlowNode;
	}

	public void add(FlowNode node) {
		// Setting the parent here is what lets getPath and BusinessLogPool's parent lookups work;
		// children added straight to the list from getChilds() get no parent.
		node.setParentNode(this);
		childList.add(node);
	}

	public List<FlowNode> getChilds() {
		return childList;
	}

	public boolean hasChindren() {
		return !childList.isEmpty();
	}

	public int getChildCount() {
		return childList.size();
	}

	public FlowNode getChildNode(String containType) {
		for (FlowNode cNode : childList) {
			// Matches on containType ignoring case and returns the first hit, or null when none
			// match.
			if (cNode.getContainType().equalsIgnoreCase(containType)) {
				return cNode;
			}
		}
		return null;
	}

	public boolean hasChildNode(String nodeName) {
		for (FlowNode cNode : childList) {
			if (cNode.getNodeName().equalsIgnoreCase(nodeName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Each node's name goes on its own line, and each child's text is prefixed with two
		// spaces.
		buf.append(this.nodeName + "\n");
		if (hasChindren()) {
			for (FlowNode node : childList) {
				buf.append("  " + node.toString());
			}
		}
		return buf.toString();
	}
	
	private String allChildrenBusinessLogContent=null;
	
	public void setAllChildrenBusinessLogContent(String allChildrenBusinessLogContent) {
		this.allChildrenBusinessLogContent = allChildrenBusinessLogContent;
	}

	public String getAllChildrenBusinessLogContent() {
		StringBuffer buf=new StringBuffer();
		List<FlowNode> list=this.getChilds();
		// A leaf returns its own text. Otherwise flow-node children add their own text and other
		// children add the text of their own children, e.g. for a flow-number node, the adaptor
		// leaves under IN and OUT.
		if(list==null||list.size()==0){
			buf.append(this.getBusinessLogContent());
		}else{
			for(FlowNode node:list){
				if(node.isFlowNode){
					buf.append(node.getBusinessLogContent());
				}else{
					List<FlowNode> list1=node.getChilds();
					for(FlowNode node1:list1){
						buf.append(node1.getBusinessLogContent());
					}
				}
			}
		}
		return buf.toString();
	}
	
}
