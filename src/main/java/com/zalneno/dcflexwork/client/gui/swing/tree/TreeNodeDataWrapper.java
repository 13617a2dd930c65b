package com.zalneno.dcflexwork.client.gui.swing.tree;

import com.zalneno.dcflexwork.offline.engineInfo.DataInfo;

import java.util.Vector;

/**
 * 树节点的数据与类型; 显示名称取自数据: DataInfo 的名称, 或 Vector(ID, 名称, ...) 的第二项
 */
public class TreeNodeDataWrapper {
	private Object m_data;
	private int m_nType;

	public TreeNodeDataWrapper(Object data, int type) {
		m_data = data;
		m_nType = type;
	}

	public Object getDataContainer() {
		return m_data;
	}

	public int getType() {
		return m_nType;
	}

	public String toString() {
		if (m_data instanceof DataInfo) {
			return ((DataInfo) m_data).getName();
		}
		// A Vector is read as (ID, name, ...); with fewer than two items its own toString is used.
		if (m_data instanceof Vector && ((Vector) m_data).size() > 1) {
			return String.valueOf(((Vector) m_data).get(1));
		}
		return String.valueOf(m_data);
	}
}
