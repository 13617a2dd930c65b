/*
 * Data container for the log-node management view: a table of node records and the node currently
 * being edited.
 */
package com.dc.esb.monitor.view.monitor.log.logSysNodeMng;

import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.monitor.DataBean;

import java.util.ArrayList;

/**
 *
 * description :日志节点管理Advance数据容器
 */
public class LogSysNodBean extends DataBean {

	private DataTable nodes;
	private NodInfo curNode;
	

	/**
	 * Creates an empty ArrayList-backed table on first access, so callers always receive a table,
	 * even after setNodes(null).
	 */
	public DataTable getNodes() {
		if (this.nodes == null) {
			this.nodes = new DataTable();
			this.nodes.setData(new ArrayList<Object>());
		}
		return this.nodes;
	}

	public void setNodes(DataTable nodes) {
		this.nodes = nodes;
	}

	public NodInfo getCurNode() {
		return curNode;
	}

	public void setCurNode(NodInfo curNode) {
		this.curNode = curNode;
	}


}
