/*
 * Caches the distinct flow numbers of a query for paged listing, and turns a page of stored
 * business-log rows into a three-level tree (flow number, IN/OUT container, adaptor). That tree is
 * stored back into a SQLite table and also returned as a JSON-like node list with id and pId
 * links. getinfo drives the tree path: it reads and decodes rows, builds the tree through
 * DataProcessUtil.conversionData, keeps it in flowNode and hands it to initPool. getLog depends on
 * the list-based initPool having run first.
 */
package com.dc.esb.monitor.view.logManager.bean;

import com.dc.esb.log.ContentTransfer;
import com.dc.esb.log.collector.sqlite.SQLiteHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BusinessLogPool {

	private static Log log = LogFactory.getLog(BusinessLogPool.class);

	private static final int PAGE_SIZE = 10;

	/**
	 * Count of distinct flow numbers from the last list-based initPool; getLog caps each page at
	 * it.
	 */
	private int page_count = 0;

	private String jsonStr = "";

	public String getJsonStr() {
		return jsonStr;
	}

	public void setJsonStr(String jsonStr) {
		this.jsonStr = jsonStr;
	}

	public String getLog(int pageNo) {
		StringBuffer json = new StringBuffer();
		json.append("[");

		int maxCount = flowNoList.size();
		// maxPage is the ceiling of maxCount / 10 and scop is the page's end index, at most
		// page_count; e.g. 23 flow numbers give 3 pages, and page 3 covers indexes 20 to 22 with
		// no comma after index 22. A page beyond maxPage yields "[]".
		int maxPage = maxCount % PAGE_SIZE == 0 ? maxCount / PAGE_SIZE : maxCount
				/ PAGE_SIZE + 1;

		int scop = (pageNo - 1) * PAGE_SIZE + PAGE_SIZE > page_count ? page_count
				: (pageNo - 1) * PAGE_SIZE + PAGE_SIZE;

		if (pageNo <= maxPage) {
			for (int i = (pageNo - 1) * PAGE_SIZE; i < scop; i++) {
				json.append("{name:'" + flowNoList.get(i) + "',id:'"
						+ flowNoList.get((i)) + "'}");
				if (i < page_count - 1) {
					json.append(",");
				}
			}
		}

		json.append("]");
		return json.toString();
	}

	private List<String> flowNoList = new ArrayList<String>();

	private Map<String, Map<String, List<String>>> flowNoMap = new HashMap<String, Map<String, List<String>>>();

	/**
	 * 初始化对象池，缓存必须的日志信息，如流水号
	 */
	public int initPool(List<Map<String, String>> list) {
		flowNoList.clear();
		for (int i = 0; i < list.size(); i++) {
			String uniqueFlowNo = list.get(i).get("UniqueFlowNo");
			// indexOf keeps the first occurrence, so the list holds each flow number once, in
			// order of first appearance.
			int existFlag = flowNoList.indexOf(uniqueFlowNo);
			if (existFlag == -1) {// 查找list中的UniqueFlowNo，存在则不加
				flowNoList.add(uniqueFlowNo);
			}
		}
		page_count = flowNoList.size();
		return page_count;
	}

	public String initPool(FlowNode flowNode, String _tableName) {
		flowNoMap.clear();
		// The suffix keeps the tree table apart from the table getinfo reads; dropping and
		// recreating it makes every call start from an empty table.
		String tableName = _tableName + "treecontent";
		SQLiteHelp help = SQLiteHelp.getInstance();
		// 先删除表，再建表
		if (StringUtils.isNotEmpty(tableName)) {
			help.dropTable(tableName);
			help.createBusinessTable(tableName);
		} else {
			log.error("create table error ! tableName is " + tableName);
		}
		// 创建List，用来存储插入的行,不要每插入1行，就commit
		List<List> tableData = new ArrayList<List>();

		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for (FlowNode node : flowNode.getChilds()) {// 一级节点，流水号专用
			String flowNo = node.getNodeName();
			String root = node.getParentNode().getNodeName() == null ? "0"
					: node.getParentNode().getNodeName();
			// Ids tie the levels together: a location's id is location$flowNo and a service's id
			// is order$service$location$flowNo, each child's pId matching its parent's id. The
			// root of a tree from conversionData has no name, so pId '0' marks the top level.
			buf.append("{name:'" + flowNo + "',id:'" + flowNo + "',pId:'"
					+ root + "'},");
			// 存放流水号-流水节点
			HashMap location_map = new HashMap();
			for (FlowNode loc : node.getChilds()) {// 二级节点，地点专用
				String location = loc.getNodeName();
				buf.append("{name:'" + location + "',id:'" + location + "$" + loc.getParentNode().getNodeName() + "',pId:'"
						+ loc.getParentNode().getNodeName() + "'},");
				List<String> svcList = new ArrayList();
				// order restarts for each location, so the same service name appearing twice under
				// one location still gets distinct ids and keys.
				int order = 0;
				for (FlowNode bas : loc.getChilds()) {// 三级节点，服务专用
					svcList.add(bas.getNodeName());
					List<String> row = new ArrayList<String>();
					buf.append("{name:'" + bas.getNodeName() + "',id:'"+(++order)+"$" + bas.getNodeName() + "$" + bas.getParentNode().getNodeName() + "$"
							+ bas.getParentNode().getParentNode().getNodeName()
							+ "',pId:'" + bas.getParentNode().getNodeName() + "$"
							+ bas.getParentNode().getParentNode().getNodeName() + "'},");
					String keyStr = flowNo + location + bas.getNodeName()+order;
					// The row key is 'k' plus the hash of the joined names with the minus sign
					// turned into 'A', e.g. a hash of -42 gives kA42.
					String key = "k"
							+ String.valueOf(keyStr.hashCode()).replaceAll("-",
									"A");
					row.add(key);
					row.add(bas.getBusinessLogContent());// 存到数据库的日志为原始信息
					tableData.add(row);
				}
				location_map.put(location, svcList);
			}
			flowNoMap.put(flowNo, location_map);
		}
		// All rows go in one batch call rather than one insert per row.
		help.insertBusinessAll(tableName, tableData);
		// 去掉末尾多余的逗号
		if (buf.charAt(buf.length() - 1) == ',') {
			jsonStr = buf.toString().substring(0, buf.toString().length() - 1);
		} else {
			jsonStr = buf.toString();
		}
		jsonStr += "]";
		return jsonStr;
	}

	public String getinfo(int sPage, int ePage, String _tableName) {
		List<Object> content = SQLiteHelp.getInstance().selectBusiness(
				String.valueOf(_tableName), sPage, ePage);
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Set<String> set = new HashSet<String>();
		for (int i = 0; i < content.size(); i++) {
			// Column 1 of each row holds encoded bytes that ContentTransfer.decode turns into a
			// field map; column 0 is collected into set.
			result.add(ContentTransfer.decode((byte[]) ((List) content.get(i))
					.get(1)));
			set.add((String) ((List) content.get(i)).get(0));
		}

		DataProcessUtil util = new DataProcessUtil();
		flowNode = util.conversionData(result);
		return BusinessLogPool.this.initPool(flowNode, _tableName);
	}

	// the flow tree of the last page read, that a node is selected from
	private FlowNode flowNode = null;

	public FlowNode getFlowNode() {
		return flowNode;
	}

}
