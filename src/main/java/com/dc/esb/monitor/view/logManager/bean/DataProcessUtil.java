/*
 * Helpers that reshape log data for the business-log view: they merge and order record maps from
 * several containers, and interleave platform-log text from several locations by the leading
 * characters of each line. They also build the FlowNode tree whose leaves hold each record as
 * '@'-separated text. conversionData and fillNode feed BusinessLogPool's tree, while
 * plateformLogCompositor serves BusinessControl's multi-location query. No state is kept between
 * calls apart from the logger.
 */
package com.dc.esb.monitor.view.logManager.bean;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataProcessUtil {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			DataProcessUtil.class);

	/**
	 * 合并多个容器的数据
	 * 
	 * @param list
	 * @return
	 */
	public List<Map<String, String>> merge(List<List<Map<String, String>>> list) {
		List<Map<String, String>> newList = new ArrayList<Map<String, String>>();
		boolean isCompositor = false;
		// A single source list keeps its own order, so sorting happens only when two or more lists
		// are joined.
		if (list.size() > 1) {
			isCompositor = true;
		}
		// 合并
		for (List<Map<String, String>> lis : list) {
			for (Map<String, String> map : lis) {
				newList.add(map);
			}
		}
		// 排序
		if (isCompositor) {
			dataCompositor(newList);
		}
		return newList;
	}

	private void dataCompositor(List<Map<String, String>> data) {

		// Records are sorted by their nano_time value compared as strings, so '99' sorts after
		// '100' unless the values have equal length. Each record is found again through a map
		// keyed by that value, so each record needs its own nano_time.
		String[] nanoTimes = new String[data.size()];
		Map<String, Map<String, String>> dataMap = new HashMap();
		for (int i = 0; i < data.size(); i++) {
			String value = data.get(i).get("nano_time");
			nanoTimes[i] = value;
			dataMap.put(value, data.get(i));
		}
		Arrays.sort(nanoTimes);
		List<Map<String, String>> compositorData = new ArrayList();
		for (int n = 0; n < nanoTimes.length; n++) {
			compositorData.add(dataMap.get(nanoTimes[n]));
		}
		// The caller's list is refilled in sorted order.
		data.clear();
		data.addAll(compositorData);
	}

	/**
	 * 对平台日志内容按照时间戳整理
	 * 
	 * @param data
	 * @return
	 */
	public String plateformLogCompositor(List<String> data) {
		// One reply is returned as it is; several are split into lines, pooled and sorted. The
		// list must hold at least one entry, because get(0) is used whenever it has fewer than
		// two.
		if (data.size() > 1) {
			List<String> allLogLines = new ArrayList<String>();
			// 读取每个节点的日志信息
			for (String content : data) {
				merger(read(content), allLogLines);
			}
			String[] allLoagArray = allLogLines.toArray(new String[allLogLines
					.size()]);
			customOrder(allLoagArray);
			StringBuffer buffer = new StringBuffer();
			for (String line : allLoagArray) {
				buffer.append(line + "\n");
			}
			return buffer.toString();
		}
		return data.get(0);
	}

	protected void customOrder(String[] array) {
		// For each i, every earlier element larger than array[i] is swapped with it, which leaves
		// array[0..i] sorted ascending after each pass; e.g. [c, a, b] becomes [a, c, b] and then
		// [a, b, c]. Time grows with the square of the line count.
		for (int i = 0; i < array.length; i++) {
			for (int j = 0; j < i; j++) {
				int compareResult = compare(array[i], array[j]);
				if (compareResult < 0) {
					String tempObj = array[j];
					array[j] = array[i];
					array[i] = tempObj;
				}
			}
		}
	}

	protected int compare(String object, String temp) {
		int result = 0;
		// Only the first 23 characters are compared, as strings; if either line is 23 characters
		// or shorter the two count as equal and no swap happens between them.
		if (object.length() > 23 && temp.length() > 23) {
			String srcStamp = object.substring(0, 23);
			String dstStamp = temp.substring(0, 23);
			result = srcStamp.compareTo(dstStamp);
		}
		return result;
	}

	private void merger(List<String> sourceList, List<String> targetList) {
		Iterator<String> iter = sourceList.iterator();
		while (iter.hasNext()) {
			String line = iter.next();
			targetList.add(line);
		}
	}

	/**
	 * 按行读取日志
	 * 
	 * @param content
	 * @return
	 */
	private List<String> read(String content) {
		List<String> list = new ArrayList<String>();
		// readLine splits on \n, \r or \r\n and drops the terminators.
		BufferedReader reader = new BufferedReader(new StringReader(content));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				list.add(line);
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Read platform log info error!" + e);
			}
		}

		return list;
	}

	/**
	 * 将数据以树状形式展示出来
	 *  map的key值： containertype
	 *              业务流水 UniqueFlowNo
	 *              适配节点名字adaptor_nodename
	 *@param list
	 *@return  
	 */
	public FlowNode conversionData(List<Map<String, String>> list) {
		// E.g. records (F1, type 1, A), (F1, type 2, B) and (F2, type 1, C) give root → F1 → {IN →
		// A, OUT → B} and root → F2 → IN → C; only the adaptor leaves are flagged as flow nodes.
		List<String> flowNoList = new ArrayList<String>();
		FlowNode rootNode = new FlowNode();
		FlowNode pNode = null; 
		FlowNode parent=null;
		for(int i=0;i<list.size();i++){
			String containType=list.get(i).get("containertype");
			String adaptorNodeName=list.get(i).get("adaptor_nodename");
			String uniqueFlowNo=list.get(i).get("UniqueFlowNo");
			if(i>0){
				// flowNoList mirrors the root's children in order, so a flow number's index there
				// is also the index of its node under the root.
				int existFlag = flowNoList.indexOf(uniqueFlowNo);
				if(existFlag!=-1){
					pNode = rootNode.getChilds().get(existFlag);
					List<FlowNode> cNodes=pNode.getChilds();
					boolean isDone=false;
					// An existing IN or OUT node for this flow number is reused; otherwise a new
					// one is added.
					for(FlowNode cNode:cNodes){
						if(cNode.getNodeName().equals(getDesc(containType))){
							parent=cNode;
							isDone=true;
							break;
						}
					}
					if(!isDone){
						parent = new FlowNode();
						parent.setNodeName(getDesc(containType));
						parent.setFlowNode(false);
						pNode.add(parent);
					}
				}else{
					flowNoList.add(uniqueFlowNo);
					pNode = new FlowNode();
					pNode.setNodeName(uniqueFlowNo);
					pNode.setFlowNode(false);
					rootNode.add(pNode);
					parent = new FlowNode();
					parent.setNodeName(getDesc(containType));
					parent.setFlowNode(false);
					pNode.add(parent);
				}
				FlowNode nod = new FlowNode();
				nod.setNodeName(adaptorNodeName);
				nod.setContainType(containType);
				nod.setFlowNode(true);
				fillNode(list.get(i),nod);
				parent.add(nod);
			}else{
				// The first record always opens a new flow-number node, following the same steps
				// as the unseen-flow-number case above.
				flowNoList.add(uniqueFlowNo);
				pNode = new FlowNode();
				pNode.setNodeName(uniqueFlowNo);
				pNode.setFlowNode(false);
				parent = new FlowNode();
				parent.setNodeName(getDesc(containType));
				parent.setFlowNode(false);
				rootNode.add(pNode);
				pNode.add(parent);
				FlowNode nod = new FlowNode();
				nod.setNodeName(adaptorNodeName);
				nod.setContainType(containType);
				nod.setFlowNode(true);
				fillNode(list.get(i),nod);
				parent.add(nod);
			}
		}
		return rootNode;
	}

	public String getDesc(String code) {
		// Code '1' maps to IN and any other code maps to OUT; the code must not be null.
		return code.equals("1") ? "IN" : "OUT";
	}

	public void fillNode(Map<String, String> map,FlowNode node){
		// An empty map leaves the node's content unset. Otherwise, e.g. {containertype=1,
		// adaptor_nodename=A} gives the header '----------[IN] Contain[A] Adapter
		// flow----------@', followed by key=value@ for each entry in the map's own iteration
		// order. The two timestamp keys, matched ignoring case, are also copied onto the node.
		if (!map.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			if (map.containsKey("containertype")) {// 添加IN/OUT容器及适配节点标题
				buffer.append("----------");
				buffer.append("[");
				buffer.append(getDesc(map.get("containertype")));
				buffer.append("]");
				buffer.append(" Contain");
				buffer.append("[");
				buffer.append(map.get("adaptor_nodename"));
				buffer.append("]");
				buffer.append(" Adapter flow");
				buffer.append("----------");
				buffer.append("@");
			}
			for (Iterator<String> iterator = map.keySet().iterator(); iterator
					.hasNext();) {
				String key = iterator.next();
				if(key.equalsIgnoreCase("timestamp_begin")){
					node.setTimestamp_begin(map.get("timestamp_begin"));
				}else if(key.equalsIgnoreCase("timestamp_end")){
					node.setTimestamp_end(map.get("timestamp_end"));
				}
				buffer.append(key);
				buffer.append("=");
				buffer.append(map.get(key) + "@");
			}
			node.setBusinessLogContent(buffer.toString());
		}
	}
	
}
